// Stand-in for the app framework's KrollModule: the events a module fires to the app's
// JavaScript. The app (or the example playing its part) listens with addEventListener.
package org.appcelerator.kroll;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KrollModule {
	public interface EventListener {
		void onEvent(String name, Object data);
	}

	private final Map<String, List<EventListener>> listeners = new HashMap<>();

	public synchronized void addEventListener(String name, EventListener listener) {
		if (!listeners.containsKey(name)) {
			listeners.put(name, new ArrayList<EventListener>());
		}
		listeners.get(name).add(listener);
	}

	public synchronized boolean hasListeners(String name) {
		return listeners.containsKey(name);
	}

	/**
	 * Listeners run at once on the caller's thread, whereas the real framework posts off-thread
	 * events to its JavaScript runtime thread.
	 */
	public boolean fireEvent(String name, Object data) {
		List<EventListener> list;
		synchronized (this) {
			list = listeners.containsKey(name) ? new ArrayList<>(listeners.get(name)) : new ArrayList<EventListener>();
		}
		for (EventListener l : list) {
			l.onEvent(name, data);
		}
		return !list.isEmpty();
	}

	public void onDestroy(Activity activity) {
	}
}
