package com.tallarix.common.lnf.rice;

import java.util.function.BooleanSupplier;

import org.eclipse.e4.ui.css.swt.theme.IThemeEngine;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * Runs the display's queued and timed work on the UI thread while a test waits.
 */
public final class UiWait {

	/**
	 * Tests use the real theme ids from DBTheme, not the short names the manager reports.
	 */
	public static final String LIGHT = DBTheme.LIGHT.getThemeId();
	public static final String DARK = DBTheme.DARK.getThemeId();

	private UiWait() {
	}

	/** Dispatches events until the condition holds or ten seconds pass; returns the condition. */
	public static boolean until(BooleanSupplier condition) {
		// The limit is ten seconds; returning the final state lets the caller's assert fail
		// instead of waiting forever.
		long end = System.currentTimeMillis() + 10_000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			dispatch();
		}
		return condition.getAsBoolean();
	}

	/** Dispatches events for the given time. */
	public static void pump(long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			dispatch();
		}
	}

	private static void dispatch() {
		// Must run on the UI thread: Display.getCurrent() is null anywhere else. When nothing is
		// queued, a 5 ms sleep keeps the loop from spinning, and due timed work still runs on the
		// next pass.
		if (!Display.getCurrent().readAndDispatch()) {
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				// The interrupt flag is restored; the loop still runs to its deadline.
				Thread.currentThread().interrupt();
			}
		}
	}

	public static IThemeEngine engine() {
		return PlatformUI.getWorkbench().getService(IThemeEngine.class);
	}

	public static String activeThemeId() {
		return engine().getActiveTheme().getId();
	}

	/** Switches and persists the workbench theme at once. */
	public static void setTheme(String themeId) {
		// Passing false instead shows a theme without persisting it, which several tests use to
		// make the shown and saved themes differ.
		engine().setTheme(themeId, true);
	}
}
