package com.tallarix.common.lnf.rice.util;

import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

import org.eclipse.swt.widgets.Display;

public class SafeSwingInvokeAndWait
{
	public static void dispatch(Runnable runnable)
	{
		new SafeSwingInvokeAndWait(runnable);
	}
	
	/**
	 * A static count, not a flag, so nested calls pumping the display are all tracked; it is
	 * updated only from the SWT thread.
	 */
	private static int safeInvokeCount = 0;
	private boolean continueWaiting = true;
	
	public SafeSwingInvokeAndWait(final Runnable runnable) {
		final Display current = Display.getCurrent(); 
		if (current == null) {
			// Running directly on the EDT avoids the error invokeAndWait throws when called from
			// that thread.
			if (SwingUtilities.isEventDispatchThread()) {
				runnable.run();
			}
			else {
				try {	
					// Exceptions are swallowed, so the caller cannot tell whether the runnable
					// failed.
					SwingUtilities.invokeAndWait(runnable);
				}
				catch (InterruptedException e) {
					// ignore
				}
				catch (InvocationTargetException e) {
					// ignore
				}
			}
		} else {
			try {
				// on the SWT thread: run on the EDT and keep pumping SWT events until it has finished
				safeInvokeCount++;
				// The SWT thread cannot block on the EDT, because Swing work may need the SWT
				// thread in turn, so it queues the runnable and keeps dispatching SWT events.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						try {
							runnable.run();
						}
						finally {
							// Cleared in finally so the loop ends even if the runnable throws;
							// wake() releases a sleep() that would otherwise wait for the next SWT
							// event.
							continueWaiting = false;
							current.wake();
						}
					}
				});

				while(continueWaiting) {
					if (!Display.getCurrent().readAndDispatch()) {
						Display.getCurrent().sleep();
					}
				}
			}
			finally {
				safeInvokeCount--;
			}
		}
	}
	
	/**
	 * Indicates whether a call that pumps the SWT display while waiting for the EDT is currently running.
	 * 
	 * @return <code>true</code> if at least one such call is in progress
	 */
	public static boolean isSafeInvokeAndWaitRunning() {
		if (safeInvokeCount > 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns <code>true</code> while the runnable dispatched through the SWT path has not yet finished.
	 * 
	 * @return <code>true</code> if still waiting for the runnable to complete
	 */
	public boolean isWaiting() {
		return this.continueWaiting;
	}
}
