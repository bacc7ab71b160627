package com.tallarix.common.lnf.rice.theme;

import com.tallarix.common.lnf.rice.util.integration.Platform;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.css.swt.theme.IThemeEngine;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.osgi.service.prefs.Preferences;

/**
 * Singleton manager for Dash theme operations.
 * <p>
 * Centralizes theme switching logic used by the preference page
 * ({@link ThemePreferences}).
 * </p>
 * <p>
 * Key features:
 * <ul>
 *   <li>Singleton pattern for consistent theme state</li>
 *   <li>Automatic theme engine resolution</li>
 *   <li>Startup theme application logic</li>
 *   <li>Table column header re-rendering after theme change (macOS)</li>
 *   <li>Active theme detection for icon switching</li>
 * </ul>
 * </p>
 * <p>
 * Usage example:
 * <pre>
 * DBThemeManager manager = DBThemeManager.getInstance();
 * manager.applyTheme("com.tallarix.common.lnf.rice.dark");
 * </pre>
 * </p>
 */
public class DBThemeManager {

	// Theme IDs
	private static final String LIGHT_MODE_ID = "com.tallarix.common.lnf.rice.light";
	/**
	 * Must equal DBTheme.DARK's theme id. isDarkMode and getIconThemeFolder compare against this
	 * string, so the two must change together.
	 */
	private static final String DARK_MODE_ID = "com.tallarix.common.lnf.rice.dark";
	/**
	 * Preference key used by Eclipse's theme engine to store the persisted theme id
	 * under {@code InstanceScope.INSTANCE.getNode("org.eclipse.e4.ui.css.swt.theme")}.
	 */
	private static final String PREFERENCE_KEY = "themeid";
	// Singleton instance
	private static DBThemeManager instance;
	// E4 theme engine; re-resolved on each use via getThemeEngine().
	private IThemeEngine themeEngine;

	/**
	 * Private constructor for singleton pattern.
	 */
	private DBThemeManager() {
		// This may be null when no workbench is running yet. Every public method resolves the
		// engine again before use, so a null here is not kept.
		this.themeEngine = resolveThemeEngine();
	}

	/**
	 * Gets the singleton instance of the theme manager.
	 * <p>
	 * Creates the instance on first call and reuses it thereafter.
	 * </p>
	 *
	 * @return the singleton {@link DBThemeManager} instance
	 */
	public static DBThemeManager getInstance() {
		if (instance == null) {
			instance = new DBThemeManager();
		}
		return instance;
	}

	/**
	 * Applies the specified theme by its theme ID.
	 * <p>
	 * This method, run asynchronously on the display thread:
	 * <ol>
	 *   <li>Sets the active theme using the theme engine</li>
	 *   <li>Re-renders native SWT table headers on macOS</li>
	 * </ol>
	 * </p>
	 *
	 * @param themeId the theme ID to apply
	 */
	public void applyTheme(String themeId) {
		final Display display = Display.getDefault();
		// Runs later on the display thread, so this method returns before the theme changes.
		// Reading the active theme straight after the call still gives the old one.
		display.asyncExec(() -> {
			// Refreshes the themeEngine field. The check below reads that field, not a return
			// value.
			getThemeEngine();
			if (themeEngine != null && themeId != null) {
				// The true flag makes the engine persist the id, so loadSavedThemeId returns it
				// afterwards.
				themeEngine.setTheme(themeId, true);
				// Runs after setTheme so that native headers are redrawn with the new theme's
				// colours.
				applyNativeTableHeaders();
			}
		});
	}

	/**
	 * Re-applies CSS styling to a control tree.
	 *
	 * @param root the root control of the UI to restyle; no-op if null or disposed
	 */
	public void reapplyTheme(Control root) {
		getThemeEngine();
		if (themeEngine != null && root != null && !root.isDisposed()) {
			themeEngine.applyStyles(root, true);
		}
	}

	/**
	 * Gets the currently active theme name. The theme id is "com.tallarix.common.lnf.rice.light" but label
	 * is "light". We return the label.
	 *
	 * @return the current theme label, defaults to "light"
	 */
	public String getActiveTheme() {
		getThemeEngine();
		// Falls back to "light" when there is no engine or no active theme, for example before the
		// workbench starts.
		if (themeEngine != null && themeEngine.getActiveTheme() != null) {
			return themeEngine.getActiveTheme().getLabel();
		}
		// This is a label, not a theme id, so comparing it with LIGHT_MODE_ID or DARK_MODE_ID
		// never matches.
		return "light";
	}

	/**
	 * Checks if dark mode is currently active.
	 *
	 * @return true if dark mode is active, false otherwise
	 */
	public boolean isDarkMode() {
		getThemeEngine();
		if (themeEngine != null && themeEngine.getActiveTheme() != null) {
			// Compares the id, not the label, so only the exact DARK_MODE_ID counts as dark.
			return DARK_MODE_ID.equals(themeEngine.getActiveTheme().getId());
		}
		return false;
	}

	/**
	 * Reads the persisted theme id from {@code InstanceScope} preferences. If
	 * nothing has been persisted yet, returns the {@link #LIGHT_MODE_ID} default.
	 *
	 * @return the persisted theme id
	 */
	public static String loadSavedThemeId() {
		Preferences prefs = InstanceScope.INSTANCE
				.getNode("org.eclipse.e4.ui.css.swt.theme");
		// The default applies only when the key is absent. Any other stored id is returned as is,
		// including ids that no DBTheme constant has.
		return prefs.get(PREFERENCE_KEY, LIGHT_MODE_ID);
	}

	/**
	 * Returns the icon folder name that matches the currently-persisted theme.
	 * Returns {@code "dark"} when the saved theme is {@link #DARK_MODE_ID},
	 * otherwise {@code "light"}.
	 *
	 * @return "light" or "dark" depending on the persisted theme
	 */
	public static String getIconThemeFolder() {
		// Uses the persisted id rather than the engine, so it also works when no workbench is
		// running.
		return DARK_MODE_ID.equals(loadSavedThemeId()) ? "dark" : "light";
	}

	/**
	 * Applies the user's persisted theme at startup. If the theme engine is not
	 * available yet, retries after 100 ms on the default display.
	 */
	public static void applySavedThemeAtStartup() {
		DBThemeManager manager = getInstance();
		manager.getThemeEngine();
		if (manager.themeEngine == null) {
			// Display.timerExec must be called on the display thread, so this method must be too.
			// There is no retry cap; it reschedules every 100 ms until an engine resolves.
			Display.getDefault().timerExec(100, DBThemeManager::applySavedThemeAtStartup);
			return;
		}
		// Unlike applyTheme, this runs synchronously on the caller's thread.
		manager.themeEngine.setTheme(loadSavedThemeId(), true);
		applyNativeTableHeaders();
	}

	// =========================================================================
	// INTERNAL HELPERS
	// =========================================================================

	/**
	 * Re-renders native SWT table column headers after a theme change (macOS only).
	 */
	private static void applyNativeTableHeaders() {
		if (Platform.isOSX()) {
			ThemedColumnHeadersAddon.applyToAllShells(Display.getDefault());
		}
	}

	/**
	 * Resolves the theme engine again and stores it.
	 *
	 * @return the theme engine, or null if unavailable
	 */
	private IThemeEngine getThemeEngine() {
		// Resolved again on every call because the workbench can start after construction. The
		// field is overwritten even when the result is null.
		themeEngine = resolveThemeEngine();
		return themeEngine;
	}

	/**
	 * Resolves the theme engine from the active workbench, falling back to the
	 * application context and then the selected (or first) window context.
	 * Returns null if no theme engine is reachable (e.g. no running workbench).
	 */
	private static IThemeEngine resolveThemeEngine() {
		// PlatformUI.getWorkbench throws IllegalStateException when no workbench has been created,
		// so this check must come first.
		if (!PlatformUI.isWorkbenchRunning()) {
			return null;
		}
		IWorkbench workbench = PlatformUI.getWorkbench();
		if (workbench == null) {
			return null;
		}
		IThemeEngine engine = workbench.getService(IThemeEngine.class);
		if (engine != null) {
			return engine;
		}
		MApplication app = workbench.getService(MApplication.class);
		if (app == null) {
			return null;
		}
		IEclipseContext appCtx = app.getContext();
		if (appCtx != null) {
			engine = appCtx.get(IThemeEngine.class);
		}
		if (engine != null) {
			return engine;
		}
		// Prefers the selected window, and otherwise takes the first child window.
		MWindow window = (app.getSelectedElement() instanceof MWindow mw) ? mw : null;
		if (window == null && !app.getChildren().isEmpty()) {
			window = app.getChildren().get(0);
		}
		if (window != null && window.getContext() != null) {
			engine = window.getContext().get(IThemeEngine.class);
		}
		return engine;
	}
}
