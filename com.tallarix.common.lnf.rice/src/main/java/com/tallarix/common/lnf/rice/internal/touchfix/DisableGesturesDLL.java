/*
 * Loads, on Windows, a native gesture-disabling library through JNA, picking the x86 or x64 build
 * by JVM bitness, and caches it in shared. Any load failure sets failed, so later calls return
 * null without retrying. On other platforms it returns null.
 */
package com.tallarix.common.lnf.rice.internal.touchfix;

import com.sun.jna.Native;
import com.sun.jna.Platform;

public class DisableGesturesDLL {
	private static boolean failed = false;

	private static IDisableGestures shared = null;

	public static IDisableGestures getInterface() {
		if (failed)
			return null;

		if (shared == null) {
			try {
				if (Platform.isWindows()) {
					if (Platform.is64Bit() == false) {
						System.loadLibrary("DisableGestures.x86");
						shared = Native.loadLibrary("DisableGestures.x86.dll", IDisableGestures.class);
					} else {
						System.loadLibrary("DisableGestures.x64");
						shared = Native.loadLibrary("DisableGestures.x64.dll", IDisableGestures.class);
					}
				}
			} catch (Throwable e) {
				failed = true;
				e.printStackTrace();
			}
		}
		return shared;
	}
}
