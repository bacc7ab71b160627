/*
 * Runs an Eclipse workbench whose first window opens on the example perspective, is 900 by 600
 * pixels and has a Window menu holding only Preferences. start blocks on the UI thread while the
 * workbench runs and disposes the display afterwards. stop may be called from another thread and
 * closes the workbench on the display's thread. Advisor applies the saved theme through
 * DBThemeManager after start-up, and its window advisor creates MenuAdvisor, which builds the
 * Preferences action before placing it in the menu.
 */
package com.tallarix.common.lnf.rice.example;

import com.tallarix.common.lnf.rice.theme.DBThemeManager;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

/**
 * Stands in for the dashboard application that loads the look-and-feel plug-in: it runs the
 * workbench, applies the saved theme once it has started and offers Window > Preferences.
 */
public class Application implements IApplication {

	@Override
	public Object start(IApplicationContext context) {
		Display display = PlatformUI.createDisplay();
		try {
			// Returns only after the workbench has closed, with a code saying whether it should
			// restart.
			int code = PlatformUI.createAndRunWorkbench(display, new Advisor());
			// Maps the workbench's restart code to EXIT_RESTART; every other code, including a
			// normal close, ends with EXIT_OK.
			return code == PlatformUI.RETURN_RESTART ? EXIT_RESTART : EXIT_OK;
		} finally {
			// Runs even when the workbench throws, so the display is always released.
			display.dispose();
		}
	}

	@Override
	public void stop() {
		// Nothing to close if the workbench never started or has already ended.
		if (!PlatformUI.isWorkbenchRunning()) {
			return;
		}
		IWorkbench workbench = PlatformUI.getWorkbench();
		Display display = workbench.getDisplay();
		// syncExec runs the close on the display's thread and waits for it, because stop need not
		// be called from that thread.
		display.syncExec(() -> {
			if (!display.isDisposed()) {
				workbench.close();
			}
		});
	}

	private static class Advisor extends WorkbenchAdvisor {

		@Override
		public String getInitialWindowPerspectiveId() {
			return Perspective.ID;
		}

		@Override
		public void postStartup() {
			// Called once the workbench has started, so the theme is applied after the workbench's
			// own start-up has finished.
			DBThemeManager.applySavedThemeAtStartup();
		}

		@Override
		public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
			return new WorkbenchWindowAdvisor(configurer) {
				@Override
				public void preWindowOpen() {
					getWindowConfigurer().setInitialSize(new Point(900, 600));
					getWindowConfigurer().setTitle("Dashboard Look and Feel Example");
				}

				@Override
				public ActionBarAdvisor createActionBarAdvisor(IActionBarConfigurer actionBarConfigurer) {
					return new MenuAdvisor(actionBarConfigurer);
				}
			};
		}
	}

	private static class MenuAdvisor extends ActionBarAdvisor {

		private IAction preferences;

		MenuAdvisor(IActionBarConfigurer configurer) {
			super(configurer);
		}

		@Override
		protected void makeActions(IWorkbenchWindow window) {
			// The workbench calls makeActions before fillMenuBar, so this field is set by the time
			// the menu is filled.
			preferences = ActionFactory.PREFERENCES.create(window);
			register(preferences);
		}

		@Override
		protected void fillMenuBar(IMenuManager menuBar) {
			MenuManager windowMenu = new MenuManager("&Window", IWorkbenchActionConstants.M_WINDOW);
			windowMenu.add(preferences);
			menuBar.add(windowMenu);
		}
	}
}
