/*
 * JNA mapping for the native disable_gestures call, loaded by DisableGesturesDLL.
 */
package com.tallarix.common.lnf.rice.internal.touchfix;

import com.sun.jna.Library;

public interface IDisableGestures extends Library {
	boolean disable_gestures(int handle);
}
