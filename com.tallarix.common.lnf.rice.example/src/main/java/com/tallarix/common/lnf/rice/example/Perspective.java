package com.tallarix.common.lnf.rice.example;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * The example's only perspective: the theming view, without an editor area.
 */
public class Perspective implements IPerspectiveFactory {

	public static final String ID = "com.tallarix.common.lnf.rice.example.perspective";

	@Override
	public void createInitialLayout(IPageLayout layout) {
		layout.setEditorAreaVisible(false);
		// A ratio of 1.0 against the hidden editor area gives the view the whole page; false drops
		// its title.
		layout.addStandaloneView(ThemingView.ID, false, IPageLayout.LEFT, 1.0f, layout.getEditorArea());
	}
}
