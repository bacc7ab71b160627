/*
 * Tests that SafeSwingInvokeAndWait runs a task on the Swing event thread and blocks the caller
 * until the task ends, while the SWT thread can still serve syncExec calls from the task; flags
 * set inside the task are read after the call returns.
 */
package com.tallarix.common.lnf.rice.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;

import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;

class SafeSwingInvokeAndWaitTest {

	@Test
	void fromTheSwtThreadItRunsOnTheEdtAndWaitsWhileSwtWorkGoesOn() {
		// Null unless the test thread owns an SWT Display, which the syncExec below needs.
		Display display = Display.getCurrent();
		AtomicBoolean onEdt = new AtomicBoolean();
		AtomicBoolean runningFlag = new AtomicBoolean();
		AtomicBoolean swtWorkRan = new AtomicBoolean();
		AtomicBoolean finished = new AtomicBoolean();
		SafeSwingInvokeAndWait.dispatch(() -> {
			onEdt.set(SwingUtilities.isEventDispatchThread());
			runningFlag.set(SafeSwingInvokeAndWait.isSafeInvokeAndWaitRunning());
			// The EDT blocks here until the SWT thread runs this, so the dispatch wait must keep
			// serving SWT work or the test deadlocks.
			display.syncExec(() -> swtWorkRan.set(true));
			finished.set(true);
		});
		assertTrue(finished.get());
		assertTrue(onEdt.get());
		assertTrue(runningFlag.get());
		assertTrue(swtWorkRan.get());
		assertFalse(SafeSwingInvokeAndWait.isSafeInvokeAndWaitRunning());
	}

	@Test
	void aThrowingRunnableStillEndsTheWait() {
		// The constructor makes the call; the test expects the exception not to escape and the
		// wait state cleared.
		SafeSwingInvokeAndWait call = new SafeSwingInvokeAndWait(() -> {
			throw new IllegalStateException("thrown on purpose by the test");
		});
		assertFalse(call.isWaiting());
		assertFalse(SafeSwingInvokeAndWait.isSafeInvokeAndWaitRunning());
	}

	@Test
	void onTheEdtItRunsAtOnce() throws Exception {
		AtomicBoolean ranBeforeReturn = new AtomicBoolean();
		SwingUtilities.invokeAndWait(() -> {
			AtomicBoolean ran = new AtomicBoolean();
			// Already on the EDT, so dispatch must run the task inline, or ran would still be
			// false on the next line.
			SafeSwingInvokeAndWait.dispatch(() -> ran.set(SwingUtilities.isEventDispatchThread()));
			ranBeforeReturn.set(ran.get());
		});
		assertTrue(ranBeforeReturn.get());
	}
}
