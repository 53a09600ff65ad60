// Stand-in for the app framework's activity: starts an activity for a result and hands the
// result, or the failure to start it, to the handler given for that request code.
package org.appcelerator.titanium;

import android.app.Activity;
import android.content.Intent;
import android.util.SparseArray;

import org.appcelerator.titanium.util.TiActivityResultHandler;
import org.appcelerator.titanium.util.TiActivitySupport;

public class TiBaseActivity extends Activity implements TiActivitySupport {
	private final SparseArray<TiActivityResultHandler> handlers = new SparseArray<>();

	@Override
	public void launchActivityForResult(Intent intent, int code, TiActivityResultHandler handler) {
		handlers.put(code, handler);
		try {
			startActivityForResult(intent, code);
		} catch (Exception e) {
			handlers.remove(code);
			handler.onError(this, code, e);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		TiActivityResultHandler handler = handlers.get(requestCode);
		handlers.remove(requestCode);
		if (handler != null) {
			handler.onResult(this, requestCode, resultCode, data);
		}
	}
}
