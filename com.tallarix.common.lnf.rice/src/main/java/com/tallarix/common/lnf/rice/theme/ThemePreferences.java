package com.tallarix.common.lnf.rice.theme;

import com.tallarix.common.lnf.rice.DBTheme;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Dashboard Studio preference section for managing theme settings.
 *
 * <p>Allows users to select and apply themes to the Dash interface.</p>
 *
 * <p>Features:
 * <ul>
 *   <li>Theme mode selection (Light/Dark)</li>
 *   <li>Default theme restoration</li>
 * </ul>
 * </p>
 */
public class ThemePreferences {

	/** Display names of supported theme modes, populated dynamically from {@link DBTheme}. */
	private static final String[] THEME_MODE_CHOICES = DBTheme.getAllDisplayNames();

	/** Index of the previously applied theme. */
	private int previousThemeValue;

	/** Dropdown combo box for selecting the theme mode. */
	private Combo themeModeDropdown;

	/**
	 * Gets the index of the previously applied theme mode.
	 *
	 * @return The previous theme value index
	 */
	public int getPreviousThemeValue() {
		return previousThemeValue;
	}

	/**
	 * Returns the theme mode dropdown widget.
	 *
	 * @return The combo box used to select theme modes
	 */
	public Combo getThemeModeDropdown() {
		return themeModeDropdown;
	}

	/**
	 * Sets the previous theme value index.
	 *
	 * @param previousThemeValue The index to store
	 */
	public void setPreviousThemeValue(final int previousThemeValue) {
		this.previousThemeValue = previousThemeValue;
	}

	/**
	 * Restores default preferences for all widgets.
	 */
	public void performDefault() {
		if (themeModeDropdown != null) {
			// Only resets the dropdown to the first DBTheme constant. No theme changes until
			// saveThemePrefs runs.
			themeModeDropdown.setItems(THEME_MODE_CHOICES);
			themeModeDropdown.select(0);
		}
	}

	/**
	 * Creates preference page content.
	 *
	 * @param content parent composite receiving the theme controls
	 */
	public void createContents(final Composite content) {
		final Label themeModeTextLabel = new Label(content, SWT.NONE);
		themeModeTextLabel.setText("Dashboard Theme");
		themeModeTextLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, false, 1, 1));

		// The combo is editable. Typed text that matches no item can leave the selection index at
		// -1, which saveThemePrefs ignores.
		themeModeDropdown = new Combo(content, SWT.DROP_DOWN);
		themeModeDropdown.setItems(THEME_MODE_CHOICES);
		themeModeDropdown.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, true, false, 1, 1));

		Label tempLabel = new Label(content, SWT.NONE);
		tempLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, false, 1, 1));

		tempLabel = new Label(content, SWT.NONE);
		tempLabel.setText("(Requies restart)");
		tempLabel.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, false, 1, 1));

	}

	/**
	 * Loads the saved theme id and selects the matching theme in the dropdown.
	 */
	public void loadThemePrefs() {
		String themeId = DBThemeManager.loadSavedThemeId();
		if (themeId == null || themeId.isEmpty()) {
			return;
		}
		DBTheme[] themes = DBTheme.values();
		// Position i in values() equals the dropdown position because the items come from
		// getAllDisplayNames in the same order.
		for (int i = 0; i < themes.length; i++) {
			if (themeId.equals(themes[i].getThemeId())) {
				// A saved id that matches no DBTheme leaves both previousThemeValue and the
				// dropdown selection unchanged.
				previousThemeValue = i;
				if (themeModeDropdown != null && !themeModeDropdown.isDisposed()) {
					themeModeDropdown.select(i);
				}
				break;
			}
		}
	}

	/**
	 * Applies the theme selected in the dropdown if it differs from the saved theme.
	 */
	public void saveThemePrefs() {
		if (themeModeDropdown == null || themeModeDropdown.isDisposed()) {
			return;
		}
		int selection = themeModeDropdown.getSelectionIndex();
		if (selection < 0) {
			return;
		}
		// Depends on the dropdown items keeping DBTheme declaration order. A reordered list would
		// apply the wrong theme.
		DBTheme selectedTheme = DBTheme.values()[selection];
		String newThemeId = selectedTheme.getThemeId();

		// Compared with the persisted id, not the engine's active theme. Reselecting the saved
		// theme does nothing.
		if (newThemeId.equals(DBThemeManager.loadSavedThemeId())) {
			return;
		}

		// The switch happens asynchronously on the display thread and is persisted by the engine.
		DBThemeManager.getInstance().applyTheme(newThemeId);
	}
}
