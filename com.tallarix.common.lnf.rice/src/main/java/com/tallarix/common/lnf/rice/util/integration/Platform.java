package com.tallarix.common.lnf.rice.util.integration;

/**
 * Operating system checks for the look-and-feel helpers.
 */
public class Platform {

	/**
	 * Reads {@code os.name} at each call, so a changed property takes effect at once.
	 *
	 * @return true when running on macOS
	 */
	public static boolean isOSX() {
		// The empty default makes a missing property answer false. For example, "Mac OS X"
		// lowercases to "mac os x".
		return System.getProperty("os.name", "").toLowerCase().startsWith("mac");
	}
}
