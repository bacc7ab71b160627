/*
 * Hosts ThemePreferences in a two-column grid on the workbench's preference dialog page. The page
 * builds the section's controls and then loads the saved values into them. It saves when OK is
 * pressed and hands Restore Defaults to the section.
 */
package com.tallarix.common.lnf.rice.example;

import com.tallarix.common.lnf.rice.theme.ThemePreferences;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Hosts the plug-in's theme preference section in the workbench's preference dialog.
 */
public class ThemePreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

	private final ThemePreferences themePreferences = new ThemePreferences();

	@Override
	public void init(IWorkbench workbench) {
		// nothing to initialise
	}

	@Override
	protected Control createContents(Composite parent) {
		Composite content = new Composite(parent, SWT.NONE);
		content.setLayout(new GridLayout(2, false));
		themePreferences.createContents(content);
		// Must follow createContents, because loading fills the controls that call has just made.
		themePreferences.loadThemePrefs();
		return content;
	}

	@Override
	public boolean performOk() {
		themePreferences.saveThemePrefs();
		// Returning true lets the dialog close.
		return true;
	}

	@Override
	protected void performDefaults() {
		themePreferences.performDefault();
		super.performDefaults();
	}
}
