/*
 * Pairs Swing's Metal look and feel with the Eclipse workbench so the two toolkits use matching
 * colours. After UISetup.loadSwingUI, and only when Metal is the active look and feel, colours
 * from the Metal theme and UIConsts go into the workbench theme's colour registry for tab
 * gradients and text. Tooltip colours from the SWT display go into UIManager. Three SWT colours
 * are kept in the public static fields. A display-wide Paint filter then recolours CTabFolders
 * that still use the system widget background; needsToFix and fixBackground read those static
 * fields, so they depend on estaplishLookAndFeel having run first.
 */
package com.tallarix.common.lnf.rice;

import com.tallarix.common.lnf.UIConsts;
import com.tallarix.common.lnf.UISetup;

import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.metal.MetalLookAndFeel;
import javax.swing.plaf.metal.MetalTheme;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.IWorkbench;

public class LookAndFeelSetup {
	public static Color controlBackground;
	public static Color controlForeground;
	public static Color controlHighlight;

	/**
	 * Clamps a channel into 0..255 after arithmetic, e.g. 250 + 20 = 270 becomes 255 and -5
	 * becomes 0.
	 */
	private static int correctColor(int color) {
		if (color > 0xFF)
			return 0xFF;
		if (color < 0)
			return 0;
		return color;
	}

	/**
	 * Calls Display.getCurrent(), which returns null on a thread with no SWT display, so this must
	 * run on the SWT UI thread.
	 */
	public static void estaplishLookAndFeel(IWorkbench workbench) {
		// UnsupportedLookAndFeelException is caught and ignored below; when loadSwingUI throws it,
		// none of the colour settings are applied.
		try {
			UISetup.loadSwingUI();

			// Under any other look and feel, nothing beyond loadSwingUI happens: no registry
			// entries, fields or paint filter.
			if (UIManager.getLookAndFeel() instanceof MetalLookAndFeel) {

				MetalTheme theme = MetalLookAndFeel.getCurrentTheme();

				// The active tab gradient ends on the theme's dark shadow colour unchanged.
				workbench.getThemeManager().getCurrentTheme().getColorRegistry().put("org.eclipse.ui.workbench.ACTIVE_TAB_BG_END",
						new RGB(theme.getPrimaryControlDarkShadow().getRed(), theme.getPrimaryControlDarkShadow().getGreen(), theme.getPrimaryControlDarkShadow().getBlue()));
				// The gradient start is the primary shadow brightened by 20 per channel and
				// clamped, e.g. (240, 100, 50) gives (255, 120, 70).
				workbench.getThemeManager().getCurrentTheme().getColorRegistry().put("org.eclipse.ui.workbench.ACTIVE_TAB_BG_START",
						new RGB(correctColor(theme.getPrimaryControlShadow().getRed() + 20), correctColor(theme.getPrimaryControlShadow().getGreen() + 20),
								correctColor(theme.getPrimaryControlShadow().getBlue() + 20)));
				workbench.getThemeManager().getCurrentTheme().getColorRegistry().put("org.eclipse.ui.workbench.ACTIVE_TAB_TEXT_COLOR",
						new RGB(UIConsts.getLightTextColor().getRed(), UIConsts.getLightTextColor().getGreen(), UIConsts.getLightTextColor().getBlue()));

				// Unfocused active tabs and inactive tabs share the panel gradient and light text
				// colour, so only the focused active tab differs.
				workbench.getThemeManager().getCurrentTheme().getColorRegistry().put("org.eclipse.ui.workbench.ACTIVE_NOFOCUS_TAB_BG_END",
						new RGB(UIConsts.panelEndGradientColor.getRed(), UIConsts.panelEndGradientColor.getGreen(), UIConsts.panelEndGradientColor.getBlue()));
				workbench.getThemeManager().getCurrentTheme().getColorRegistry().put("org.eclipse.ui.workbench.ACTIVE_NOFOCUS_TAB_BG_START",
						new RGB(UIConsts.panelStartGradientColor.getRed(), UIConsts.panelStartGradientColor.getGreen(), UIConsts.panelStartGradientColor.getBlue()));
				workbench.getThemeManager().getCurrentTheme().getColorRegistry().put("org.eclipse.ui.workbench.ACTIVE_NOFOCUS_TAB_TEXT_COLOR",
						new RGB(UIConsts.getLightTextColor().getRed(), UIConsts.getLightTextColor().getGreen(), UIConsts.getLightTextColor().getBlue()));

				workbench.getThemeManager().getCurrentTheme().getColorRegistry().put("org.eclipse.ui.workbench.INACTIVE_TAB_BG_END",
						new RGB(UIConsts.panelEndGradientColor.getRed(), UIConsts.panelEndGradientColor.getGreen(), UIConsts.panelEndGradientColor.getBlue()));
				workbench.getThemeManager().getCurrentTheme().getColorRegistry().put("org.eclipse.ui.workbench.INACTIVE_TAB_BG_START",
						new RGB(UIConsts.panelStartGradientColor.getRed(), UIConsts.panelStartGradientColor.getGreen(), UIConsts.panelStartGradientColor.getBlue()));
				workbench.getThemeManager().getCurrentTheme().getColorRegistry().put("org.eclipse.ui.workbench.INACTIVE_TAB_TEXT_COLOR",
						new RGB(UIConsts.getLightTextColor().getRed(), UIConsts.getLightTextColor().getGreen(), UIConsts.getLightTextColor().getBlue()));

				// The native info colours are copied channel by channel into ColorUIResource
				// values, so Swing tooltips match SWT tooltips.
				Color ttbg = Display.getCurrent().getSystemColor(SWT.COLOR_INFO_BACKGROUND);
				Color ttfg = Display.getCurrent().getSystemColor(SWT.COLOR_INFO_FOREGROUND);
				UIManager.put("ToolTip.background", new ColorUIResource(ttbg.getRed(), ttbg.getGreen(), ttbg.getBlue()));
				UIManager.put("ToolTip.backgroundInactive", new ColorUIResource(ttbg.getRed(), ttbg.getGreen(), ttbg.getBlue()));
				UIManager.put("ToolTip.foreground", new ColorUIResource(ttfg.getRed(), ttfg.getGreen(), ttfg.getBlue()));
				UIManager.put("ToolTip.foregroundInactive", new ColorUIResource(ttfg.getRed(), ttfg.getGreen(), ttfg.getBlue()));

				// These colours are what fixBackground applies and what needsToFix compares
				// against, so they must be set before the filter is added.
				LookAndFeelSetup.controlBackground = new Color(Display.getCurrent(), new RGB(UIConsts.tabInactiveColor.getRed(), UIConsts.tabInactiveColor.getGreen(), UIConsts.tabInactiveColor.getBlue()));
				LookAndFeelSetup.controlHighlight = new Color(Display.getCurrent(), new RGB(UIConsts.panelEndGradientColor.getRed(), UIConsts.panelEndGradientColor.getGreen(), UIConsts.panelEndGradientColor.getBlue()));
				LookAndFeelSetup.controlForeground = new Color(Display.getCurrent(), new RGB(UIConsts.getLightTextColor().getRed(), UIConsts.getLightTextColor().getGreen(), UIConsts.getLightTextColor().getBlue()));

				Listener listenerRecursive = new Listener() {
					@Override
					public void handleEvent(Event e) {
						// Paint events from widgets that are not Controls are ignored.
						if (e.widget == null || !(e.widget instanceof Control))
							return;
						recursiveFix((Control) e.widget, true);
					}
					// With start true and a parent present, it walks upward, fixing each control
					// while it still needs fixing, and stops at the first one that doesn't.
					// Example: a painted CTabFolder in a plain Composite is recoloured, and the
					// walk ends at the Composite. With start true on a parentless control, or
					// start false, the control and all its descendants are visited, and
					// fixBackground changes only qualifying CTabFolders.
					private void recursiveFix(Control control, boolean start) {
						if (start && control.getParent() != null) {
							if (needsToFix(control)) {
								fixBackground(control);
								recursiveFix(control.getParent(), true);
							}
							return;
						}
						fixBackground(control);
						if (control instanceof Composite) {
							Control controls[] = ((Composite) control).getChildren();
							for (int i = 0; i < controls.length; i++) {
								recursiveFix(controls[i], false);
							}
						}
					}
				};

				// A display filter sees the Paint event of every widget on this display, not only
				// the workbench's own controls.
				Display.getCurrent().addFilter(SWT.Paint, listenerRecursive);
			}
		} catch (UnsupportedLookAndFeelException e) {
		}
	}

	private static boolean needsToFix(Control control) {
		// If the system widget background already equals controlBackground, recolouring would
		// change nothing, so no control is fixed.
		if (Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND).equals(controlBackground)) 
			return false;
		// Only CTabFolders still showing the system default background qualify; one already
		// recoloured fails this test, so repeated paints leave it alone.
		if (control instanceof CTabFolder && Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND).equals(control.getBackground())) {
			return true;
		}
		return false;
	}

	/**
	 * Rechecks needsToFix, so the downward walk in the paint filter can pass every control here
	 * and still change only qualifying CTabFolders.
	 */
	private static void fixBackground(Control control) {
		if(needsToFix(control)) {
			if (control instanceof CTabFolder) {
				control.setBackground(controlBackground);
				control.setForeground(controlForeground);
			}
		}
	}
}
