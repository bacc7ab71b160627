/*
 * Checks ThemedColumnHeadersAddon by faking macOS through the os.name property. On a faked macOS
 * in the dark theme, table and tree headers get the dark header colours, and a table whose columns
 * arrive later is still themed. Switching back to light restores the original header colours, and
 * a dark FilteredTree gets new colours and a tighter layout. Off macOS the addon changes nothing.
 * Each test runs the addon's passes by pumping the event loop, then restores os.name and the Light
 * theme.
 */
package com.tallarix.common.lnf.rice.theme;

import static com.tallarix.common.lnf.rice.UiWait.DARK;
import static com.tallarix.common.lnf.rice.UiWait.LIGHT;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tallarix.common.lnf.rice.UiWait;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.ui.dialogs.FilteredTree;
import org.eclipse.ui.dialogs.PatternFilter;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** macOS is stood in for by os.name, which Platform.isOSX reads at each call. */
class ThemedColumnHeadersAddonTest {

	/**
	 * Header colours the addon is expected to set in the dark theme on macOS.
	 */
	private static final RGB HEADER_BACKGROUND = new RGB(45, 45, 45);
	private static final RGB HEADER_FOREGROUND = new RGB(255, 255, 255);

	/**
	 * Read when the test instance is made, so tearDown can restore the real value for later tests.
	 */
	private final String osName = System.getProperty("os.name");
	private final Shell shell = new Shell();

	@AfterEach
	void tearDown() {
		System.setProperty("os.name", osName);
		shell.dispose();
		UiWait.setTheme(LIGHT);
	}

	/**
	 * A count of 0 gives a headed table with no columns, which a test fills in later.
	 */
	private Table table(Shell parent, int columns) {
		Table table = new Table(parent, SWT.BORDER);
		table.setHeaderVisible(true);
		for (int i = 0; i < columns; i++) {
			new TableColumn(table, SWT.NONE).setWidth(60);
		}
		return table;
	}

	private Tree tree() {
		Tree tree = new Tree(shell, SWT.BORDER);
		tree.setHeaderVisible(true);
		new TreeColumn(tree, SWT.NONE).setWidth(60);
		return tree;
	}

	/**
	 * The addon's work runs in later passes on the display, so the event loop runs for 400 ms
	 * before anything is checked.
	 */
	private void applyAndRunPasses() {
		ThemedColumnHeadersAddon.applyToAllShells(shell.getDisplay());
		UiWait.pump(400);
	}

	@Test
	void headersFollowTheThemeOnMac() {
		shell.setLayout(new FillLayout());
		Table table = table(shell, 2);
		Tree tree = tree();
		// Taken before any theming, so the switch back to light can be checked to restore exactly
		// these colours.
		RGB tableDefault = table.getHeaderBackground().getRGB();
		RGB treeDefault = tree.getHeaderBackground().getRGB();
		shell.open();
		// Set after the widgets exist; the addon reads it at each call.
		System.setProperty("os.name", "Mac OS X");
		UiWait.setTheme(DARK);

		applyAndRunPasses();
		for (RGB[] colours : new RGB[][] { { table.getHeaderBackground().getRGB(), table.getHeaderForeground().getRGB() },
				{ tree.getHeaderBackground().getRGB(), tree.getHeaderForeground().getRGB() } }) {
			assertEquals(HEADER_BACKGROUND, colours[0]);
			assertEquals(HEADER_FOREGROUND, colours[1]);
		}

		// a table of a newer shell, whose columns come later, is polled until they do
		Shell newer = new Shell(shell);
		newer.setLayout(new FillLayout());
		Table columnsLater = table(newer, 0);
		newer.open();
		// The table has no columns yet; pumping 100 ms before adding one and 200 ms after shows
		// the addon keeps polling until the column exists and then themes the header.
		ThemedColumnHeadersAddon.applyMacTableHeaderTheme(columnsLater);
		UiWait.pump(100);
		new TableColumn(columnsLater, SWT.NONE).setWidth(60);
		UiWait.pump(200);
		assertEquals(HEADER_BACKGROUND, columnsLater.getHeaderBackground().getRGB());

		// applyTheme runs the header pass itself on macOS
		DBThemeManager.getInstance().applyTheme(LIGHT);
		UiWait.pump(100);
		// The light switch, with no separate applyToAllShells call, puts back the colours read
		// before any theming.
		assertEquals(tableDefault, table.getHeaderBackground().getRGB());
		assertEquals(treeDefault, tree.getHeaderBackground().getRGB());
	}

	@Test
	void filteredTreeInDarkShellGetsItsSeamsFixedOnMac() {
		shell.setLayout(new FillLayout());
		FilteredTree filteredTree = new FilteredTree(shell, SWT.BORDER, new PatternFilter(), true, true);
		Tree tree = filteredTree.getViewer().getTree();
		shell.open();
		System.setProperty("os.name", "Mac OS X");
		UiWait.setTheme(DARK);

		applyAndRunPasses();
		// Colours the addon is expected to give the filtered tree, its tree and its filter field
		// in the dark theme.
		RGB background = new RGB(51, 51, 51);
		RGB foreground = new RGB(230, 230, 230);
		assertEquals(background, filteredTree.getBackground().getRGB());
		assertEquals(background, tree.getBackground().getRGB());
		assertEquals(foreground, tree.getForeground().getRGB());
		assertEquals(foreground, filteredTree.getFilterControl().getForeground().getRGB());
		// The addon also changes the layout: no vertical gap between the filter field and the
		// tree, and a -3 vertical indent that moves the tree's parent up 3 pixels.
		assertEquals(0, ((GridLayout) filteredTree.getLayout()).verticalSpacing);
		assertEquals(-3, ((GridData) tree.getParent().getLayoutData()).verticalIndent);
	}

	@Test
	void nothingChangesOffMac() {
		shell.setLayout(new FillLayout());
		Table table = table(shell, 2);
		FilteredTree filteredTree = new FilteredTree(shell, SWT.BORDER, new PatternFilter(), true, true);
		shell.open();
		UiWait.setTheme(DARK);
		// Read after the dark switch, so the comparison sees only what the addon itself changes.
		RGB header = table.getHeaderBackground().getRGB();
		int spacing = ((GridLayout) filteredTree.getLayout()).verticalSpacing;

		applyAndRunPasses();
		assertEquals(header, table.getHeaderBackground().getRGB());
		assertEquals(spacing, ((GridLayout) filteredTree.getLayout()).verticalSpacing);
	}
}
