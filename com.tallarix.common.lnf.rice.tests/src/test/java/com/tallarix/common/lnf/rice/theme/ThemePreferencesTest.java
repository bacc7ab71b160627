/*
 * Drives the ThemePreferences section the way ThemePreferencePage does: it builds the controls on
 * a shell and then loads the saved values. The tests check the dropdown's entries and selection,
 * that saving a new choice switches and persists the theme, and that reopening shows it. They also
 * check that saving with no selection, or with the already persisted theme, leaves the engine
 * alone.
 */
package com.tallarix.common.lnf.rice.theme;

import static com.tallarix.common.lnf.rice.UiWait.DARK;
import static com.tallarix.common.lnf.rice.UiWait.LIGHT;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.common.lnf.rice.UiWait;

import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ThemePreferencesTest {

	/**
	 * JUnit makes a new instance for each test, so each test gets a fresh shell; tearDown disposes
	 * it.
	 */
	private final Shell shell = new Shell();

	@AfterEach
	void tearDown() {
		shell.dispose();
		UiWait.setTheme(LIGHT);
	}

	/**
	 * Builds first and loads second, the same order as the preference page; loading selects the
	 * entry of the saved theme.
	 */
	private ThemePreferences open() {
		ThemePreferences section = new ThemePreferences();
		section.createContents(shell);
		section.loadThemePrefs();
		return section;
	}

	@Test
	void savingDarkSwitchesThePersistedThemeAndReopeningSelectsIt() {
		UiWait.setTheme(LIGHT);
		shell.setLayout(new GridLayout(2, false));
		ThemePreferences section = open();
		// The section puts its label first on the parent, so it is the shell's first child.
		assertEquals("Dashboard Theme", ((Label) shell.getChildren()[0]).getText());
		assertArrayEquals(new String[] { "Light", "Dark" }, section.getThemeModeDropdown().getItems());
		// Index 0 is Light, matching the theme persisted just before.
		assertEquals(0, section.getThemeModeDropdown().getSelectionIndex());

		section.getThemeModeDropdown().select(1);
		section.saveThemePrefs();
		// Saving switches the theme later, so the test runs the event loop until the engine shows
		// Dark.
		assertTrue(UiWait.until(() -> DARK.equals(UiWait.activeThemeId())));
		assertEquals(DARK, DBThemeManager.loadSavedThemeId());

		ThemePreferences reopened = open();
		assertEquals(1, reopened.getThemeModeDropdown().getSelectionIndex());
		// The loaded index is kept as the previous value: 1 for Dark.
		assertEquals(1, reopened.getPreviousThemeValue());
		reopened.performDefault();
		// Restore Defaults selects Light, index 0.
		assertEquals(0, reopened.getThemeModeDropdown().getSelectionIndex());
	}

	@Test
	void noSelectionOrTheSavedThemeChangesNothing() {
		UiWait.setTheme(DARK);
		ThemePreferences section = open();
		section.getThemeModeDropdown().deselectAll();
		section.saveThemePrefs();
		// Running the event loop for 200 ms gives any deferred switch time to happen before the
		// check.
		UiWait.pump(200);
		assertEquals(DARK, UiWait.activeThemeId());

		// the engine shows light, but dark is persisted: choosing dark again does nothing
		UiWait.engine().setTheme(LIGHT, false);
		section.getThemeModeDropdown().select(1);
		section.saveThemePrefs();
		UiWait.pump(200);
		// Choosing Dark matches the persisted Dark, so saving starts no switch and the engine
		// keeps showing Light.
		assertEquals(LIGHT, UiWait.activeThemeId());
	}
}
