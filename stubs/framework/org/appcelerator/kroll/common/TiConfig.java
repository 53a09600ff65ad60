// Stand-in for the app framework's TiConfig: only the debug-log switch the module reads.
package org.appcelerator.kroll.common;

public class TiConfig {
	public static boolean LOGD = true;
}
