/*
 * On macOS only, this keeps the column headers of SWT tables and trees in step with the theme: a
 * fixed dark gray and white in dark mode, and platform default colors otherwise. onStart runs once
 * on the UI thread. It processes every open shell and adds display-wide Show and Activate filters,
 * so that each later shell is processed too. Processing a shell queues repeated timed passes that
 * walk its control tree and color each table or tree header. Each control also gets its own Show,
 * Resize and column-selection listeners that re-apply the colors. Controls carry a setData marker
 * so these listeners are added only once. The two dark colors are cached in static fields and
 * shared by all controls.
 */
package com.tallarix.common.lnf.rice.theme;

import com.tallarix.common.lnf.rice.util.integration.Platform;

import jakarta.annotation.PostConstruct;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Tree;

public class ThemedColumnHeadersAddon {

	/**
	 * Read on every debug call, and debug output is enabled only when the property parses as true,
	 * ignoring case.
	 */
	private static final String DEBUG_PROPERTY = "dash.theme.debug";
	// Headers are re-applied several times after a shell appears, since native header colors can be reset late
	private static final int[] APPLY_DELAYS_MS = { 0, 50, 150, 300, 500, 1000, 2000, 3000, 4000, 5000 };
	/**
	 * Extra passes for shells whose title contains "Command Configuration"; these passes touch
	 * tables only, not trees.
	 */
	private static final int[] WIZARD_EXTRA_DELAYS_MS = { 100, 250, 750, 1500, 3000, 5000 };
	/**
	 * Marks controls that already have header listeners; the ".column" suffix is a separate marker
	 * for each TableColumn.
	 */
	private static final String HEADER_LISTENER_KEY = "com.tallarix.lnf.rice.tableHeaderListener";
	private static final RGB DARK_HEADER_BACKGROUND = new RGB(45, 45, 45);
	private static final RGB DARK_HEADER_FOREGROUND = new RGB(255, 255, 255);

	/**
	 * Created lazily with the first display passed in, and re-created only once the cached color
	 * is disposed.
	 */
	private static Color cachedHeaderBackground;
	private static Color cachedHeaderForeground;

	/**
	 * Returns at once on other platforms, so no filters are installed and no shell is ever
	 * processed.
	 */
	@PostConstruct
	public void onStart() {
		if (!Platform.isOSX()) {
			return;
		}

		debug("ThemedColumnHeadersAddon started on macOS");
		Display display = Display.getDefault();
		display.asyncExec(() -> {
			applyToAllShells(display);
			// Display filters receive Show and Activate from every widget, which covers shells
			// created after startup.
			display.addFilter(SWT.Show, ThemedColumnHeadersAddon::handleShow);
			display.addFilter(SWT.Activate, ThemedColumnHeadersAddon::handleActivate);
		});
	}

	/**
	 * Each live shell gets the full timed schedule rather than a single immediate pass.
	 */
	public static void applyToAllShells(Display display) {
		if (!Platform.isOSX() || display == null || display.isDisposed()) {
			return;
		}

		for (Shell shell : display.getShells()) {
			if (shell != null && !shell.isDisposed()) {
				scheduleApplyToShell(shell);
			}
		}
	}

	/**
	 * Makes no shell-wide passes; only the retry and follow-up timers inside
	 * applyTableHeaderColors run.
	 */
	public static void applyMacTableHeaderTheme(Table table) {
		if (!Platform.isOSX() || table == null || table.isDisposed()) {
			return;
		}

		applyTableHeaderColors(table);
	}

	/**
	 * A Show on any control is mapped to its shell, and that whole shell is processed again.
	 */
	private static void handleShow(Event event) {
		if (!(event.widget instanceof Control control)) {
			return;
		}

		if (control.isDisposed()) {
			return;
		}

		Shell shell = control.getShell();
		if (shell != null && !shell.isDisposed()) {
			scheduleApplyToShell(shell);
		}
	}

	private static void handleActivate(Event event) {
		if (!(event.widget instanceof Shell shell)) {
			return;
		}

		scheduleApplyToShell(shell);
	}

	/**
	 * Queues one timer per entry, ten in all, from 0 to 5000 ms; each timer checks for disposal
	 * again when it fires.
	 */
	private static void scheduleApplyToShell(Shell shell) {
		if (shell == null || shell.isDisposed()) {
			return;
		}

		Display display = shell.getDisplay();
		for (int delay : APPLY_DELAYS_MS) {
			display.timerExec(delay, () -> applyToShell(shell));
		}
	}

	/**
	 * The title is read on each pass. For a matching shell, each of the ten passes queues six
	 * wizard passes, so one schedule yields 60 extra timers.
	 */
	private static void applyToShell(Shell shell) {
		if (shell == null || shell.isDisposed()) {
			return;
		}

		if (DBThemeManager.getInstance().isDarkMode()) {
			MacFilteredTreeThemeSupport.scheduleApply(shell);
		}
		applyNativeHeadersInControlTree(shell);

		if (isCommandConfigurationWizardShell(shell.getText())) {
			scheduleWizardTableHeaderApply(shell);
		}
	}

	private static boolean isCommandConfigurationWizardShell(String title) {
		return title != null && title.contains("Command Configuration");
	}

	private static void scheduleWizardTableHeaderApply(Shell shell) {
		if (shell == null || shell.isDisposed()) {
			return;
		}

		Display display = shell.getDisplay();
		for (int delay : WIZARD_EXTRA_DELAYS_MS) {
			display.timerExec(delay, () -> applyWizardTableHeaders(shell));
		}
	}

	private static void applyWizardTableHeaders(Shell shell) {
		if (shell == null || shell.isDisposed()) {
			return;
		}

		applyHeaderedTablesInControlTree(shell);
	}

	private static void applyHeaderedTablesInControlTree(Control control) {
		if (control == null || control.isDisposed()) {
			return;
		}

		if (control instanceof Table table) {
			applyTableHeaderColors(table);
		}

		if (control instanceof Composite composite) {
			for (Control child : composite.getChildren()) {
				applyHeaderedTablesInControlTree(child);
			}
		}
	}

	/**
	 * Depth-first walk; a Table or Tree is also a Composite, so its own children are visited too.
	 */
	private static void applyNativeHeadersInControlTree(Control control) {
		if (control == null || control.isDisposed()) {
			return;
		}

		if (control instanceof Table table) {
			applyTableHeaderColors(table);
		} else if (control instanceof Tree tree) {
			applyTreeHeaderColors(tree);
		}

		if (control instanceof Composite composite) {
			for (Control child : composite.getChildren()) {
				applyNativeHeadersInControlTree(child);
			}
		}
	}

	/**
	 * With no columns yet, the table is retried every 50 ms until it gets columns, hides its
	 * header or is disposed. Dark mode colors the header now and again at 0 and 100 ms. Light mode
	 * sets null to restore the default colors.
	 */
	static void applyTableHeaderColors(Table table) {
		if (table == null || table.isDisposed() || !table.getHeaderVisible()) {
			return;
		}

		if (table.getColumnCount() == 0) {
			table.getDisplay().timerExec(50, () -> applyTableHeaderColors(table));
			return;
		}

		installHeaderRefreshListeners(table);
		installTableColumnHeaderListeners(table);
		debug("Applying table header colors columnCount=" + table.getColumnCount());

		if (DBThemeManager.getInstance().isDarkMode()) {
			Display display = table.getDisplay();
			Color background = getDarkHeaderBackground(display);
			Color foreground = getDarkHeaderForeground(display);
			applyNativeTableHeaderColors(table, background, foreground);
			display.timerExec(0, () -> applyNativeTableHeaderColors(table, background, foreground));
			display.timerExec(100, () -> applyNativeTableHeaderColors(table, background, foreground));
		} else {
			table.setHeaderBackground(null);
			table.setHeaderForeground(null);
			table.redraw();
		}
	}

	/**
	 * Rechecks every condition because it also runs from timers, after the table may have changed.
	 */
	private static void applyNativeTableHeaderColors(Table table, Color background, Color foreground) {
		if (table == null || table.isDisposed() || !table.getHeaderVisible() || table.getColumnCount() == 0) {
			return;
		}

		table.setHeaderBackground(background);
		table.setHeaderForeground(foreground);
		refreshNativeTableHeader(table);
	}

	private static void refreshNativeTableHeader(Table table) {
		if (!Platform.isOSX() || table == null || table.isDisposed() || !table.getHeaderVisible()) {
			return;
		}

		// Re-setting the sort column and column widths forces the native header to repaint
		TableColumn sortColumn = table.getSortColumn();
		// The direction is saved before the sort column is cleared, and restored afterwards unless
		// it was NONE.
		int sortDirection = table.getSortDirection();
		if (sortColumn != null && !sortColumn.isDisposed()) {
			table.setSortColumn(null);
			table.setSortColumn(sortColumn);
			if (sortDirection != SWT.NONE) {
				table.setSortDirection(sortDirection);
			}
		}

		for (TableColumn column : table.getColumns()) {
			if (column == null || column.isDisposed()) {
				continue;
			}

			// Only positive widths are set again; columns with zero width are left untouched.
			int width = column.getWidth();
			if (width > 0) {
				column.setWidth(width);
			}
		}

		// redraw queues a repaint, and update paints it at once instead of waiting for the event
		// loop.
		table.redraw();
		table.update();
	}

	/**
	 * Unlike tables, a tree with no columns gets no retry and no column listeners. In dark mode
	 * the theme manager is asked to reapply its theme to the tree after its header colors are set.
	 */
	static void applyTreeHeaderColors(Tree tree) {
		if (tree == null || tree.isDisposed() || !tree.getHeaderVisible() || tree.getColumnCount() == 0) {
			return;
		}

		installHeaderRefreshListeners(tree);
		debug("Applying tree header colors columnCount=" + tree.getColumnCount());

		if (DBThemeManager.getInstance().isDarkMode()) {
			Display display = tree.getDisplay();
			tree.setHeaderBackground(getDarkHeaderBackground(display));
			tree.setHeaderForeground(getDarkHeaderForeground(display));
			tree.redraw();
			DBThemeManager.getInstance().reapplyTheme(tree);
		} else {
			tree.setHeaderBackground(null);
			tree.setHeaderForeground(null);
			tree.redraw();
		}
	}

	/**
	 * Selecting a column header re-runs the whole apply, which includes the sort-column repaint.
	 */
	private static void installTableColumnHeaderListeners(Table table) {
		for (TableColumn column : table.getColumns()) {
			if (column == null || column.isDisposed()
					|| Boolean.TRUE.equals(column.getData(HEADER_LISTENER_KEY + ".column"))) {
				continue;
			}

			column.setData(HEADER_LISTENER_KEY + ".column", Boolean.TRUE);
			column.addListener(SWT.Selection, event -> applyTableHeaderColors(table));
		}
	}

	/**
	 * The marker is set before the listeners are added, so later calls for the same control return
	 * at the first check.
	 */
	private static void installHeaderRefreshListeners(Control control) {
		if (Boolean.TRUE.equals(control.getData(HEADER_LISTENER_KEY))) {
			return;
		}

		control.setData(HEADER_LISTENER_KEY, Boolean.TRUE);
		control.addListener(SWT.Show, event -> {
			if (control instanceof Table table) {
				applyTableHeaderColors(table);
			} else if (control instanceof Tree tree) {
				applyTreeHeaderColors(tree);
			}
		});
		control.addListener(SWT.Resize, event -> {
			if (control instanceof Table table) {
				applyTableHeaderColors(table);
			} else if (control instanceof Tree tree) {
				applyTreeHeaderColors(tree);
			}
		});
	}

	/**
	 * Every later call returns the same color, even when it passes a different display.
	 */
	private static Color getDarkHeaderBackground(Display display) {
		if (cachedHeaderBackground == null || cachedHeaderBackground.isDisposed()) {
			cachedHeaderBackground = new Color(display, DARK_HEADER_BACKGROUND);
		}

		return cachedHeaderBackground;
	}

	private static Color getDarkHeaderForeground(Display display) {
		if (cachedHeaderForeground == null || cachedHeaderForeground.isDisposed()) {
			cachedHeaderForeground = new Color(display, DARK_HEADER_FOREGROUND);
		}

		return cachedHeaderForeground;
	}

	private static boolean isDebugEnabled() {
		return Boolean.parseBoolean(System.getProperty(DEBUG_PROPERTY, "false"));
	}

	private static void debug(String message) {
		if (isDebugEnabled()) {
			System.out.println("[" + ThemedColumnHeadersAddon.class.getSimpleName() + "] " + message);
		}
	}
}
