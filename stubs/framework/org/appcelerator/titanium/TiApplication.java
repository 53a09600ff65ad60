// Stand-in for the app framework's TiApplication: the app keeps track of its own activity
// (TiBaseActivity) in front, which modules start their screens from.
package org.appcelerator.titanium;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class TiApplication extends Application {
	private static Activity currentActivity;

	@Override
	public void onCreate() {
		super.onCreate();
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity a, Bundle b) {}
			public void onActivityStarted(Activity a) {}
			public void onActivityResumed(Activity a) {
				if (a instanceof TiBaseActivity) {
					currentActivity = a;
				}
			}
			public void onActivityPaused(Activity a) {}
			public void onActivityStopped(Activity a) {}
			public void onActivitySaveInstanceState(Activity a, Bundle b) {}
			public void onActivityDestroyed(Activity a) {
				if (currentActivity == a) {
					currentActivity = null;
				}
			}
		});
	}

	/**
	 * Gives null here once no TiBaseActivity is tracked, whereas the framework's falls back to its
	 * root activity.
	 */
	public static Activity getAppRootOrCurrentActivity() {
		return currentActivity;
	}
}
