package com.tallarix.common.lnf.rice.internal.touchfix;

import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/** The gesture DLL is Windows-only: elsewhere no library is loaded and the answer stays null. */
class DisableGesturesDLLTest {

	@Test
	void offWindowsThereIsNoInterface() {
		assertNull(DisableGesturesDLL.getInterface());
		assertNull(DisableGesturesDLL.getInterface());
	}
}
