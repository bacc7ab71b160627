/*
 * Checks DBThemeManager against the workbench theme engine. The tests cover the deferred switch
 * made by applyTheme, applying the persisted theme at start-up, the fallback when nothing is
 * saved, and restyling single controls. Each test ends by persisting Light, so every test starts
 * from the same saved state.
 */
package com.tallarix.common.lnf.rice.theme;

import static com.tallarix.common.lnf.rice.UiWait.DARK;
import static com.tallarix.common.lnf.rice.UiWait.LIGHT;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.common.lnf.rice.UiWait;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DBThemeManagerTest {

	/**
	 * The shared singleton, so the theme state each test leaves behind carries into the next;
	 * tearDown resets it.
	 */
	private final DBThemeManager manager = DBThemeManager.getInstance();

	@AfterEach
	void tearDown() {
		UiWait.setTheme(LIGHT);
	}

	@Test
	void applyThemeSwitchesLaterAndTheQueriesFollow() {
		UiWait.setTheme(LIGHT);
		manager.applyTheme(DARK);
		// applyTheme switches later, not at once, so right after the call the engine still shows
		// Light and the test has to run the event loop until the switch happens.
		assertEquals(LIGHT, UiWait.activeThemeId());
		assertTrue(UiWait.until(manager::isDarkMode));
		// The manager's queries answer with short names, "dark" or "light", not with theme ids.
		assertEquals("dark", manager.getActiveTheme());
		assertEquals("dark", DBThemeManager.getIconThemeFolder());

		manager.applyTheme(LIGHT);
		assertTrue(UiWait.until(() -> !manager.isDarkMode()));
		assertEquals("light", manager.getActiveTheme());
		assertEquals("light", DBThemeManager.getIconThemeFolder());
	}

	@Test
	void startupAppliesThePersistedTheme() {
		UiWait.setTheme(DARK);
		// Passing false shows Light without persisting it, so Dark stays saved; start-up must pick
		// up Dark, and it does so without any waiting.
		UiWait.engine().setTheme(LIGHT, false);
		DBThemeManager.applySavedThemeAtStartup();
		assertEquals(DARK, UiWait.activeThemeId());
	}

	@Test
	void savedThemeDefaultsToLight() throws Exception {
		UiWait.setTheme(DARK);
		// Deleting the engine's saved "themeid" leaves no saved theme, so loading falls back to
		// Light even though Dark is active.
		InstanceScope.INSTANCE.getNode("org.eclipse.e4.ui.css.swt.theme").remove("themeid");
		assertEquals(LIGHT, DBThemeManager.loadSavedThemeId());
		assertEquals("light", DBThemeManager.getIconThemeFolder());
	}

	@Test
	void reapplyThemeRestylesLiveControlsAndSkipsNullOrDisposedOnes() {
		UiWait.setTheme(DARK);
		Shell shell = new Shell();
		Label label = new Label(shell, SWT.NONE);
		label.setBackground(shell.getDisplay().getSystemColor(SWT.COLOR_RED));
		manager.reapplyTheme(label);
		// The restyle happens at once: the red background is replaced by the dark theme's colour
		// with no event loop in between.
		assertEquals(new RGB(0x28, 0x28, 0x28), label.getBackground().getRGB());
		shell.dispose();
		// A null control and a disposed one must both be ignored without throwing.
		assertDoesNotThrow(() -> {
			manager.reapplyTheme(null);
			manager.reapplyTheme(label);
		});
	}
}
