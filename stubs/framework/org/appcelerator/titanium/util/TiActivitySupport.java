// Stand-in for the app framework's activity-result support, implemented by its activities.
package org.appcelerator.titanium.util;

import android.content.Intent;

public interface TiActivitySupport {
	void launchActivityForResult(Intent intent, int code, TiActivityResultHandler handler);
}
