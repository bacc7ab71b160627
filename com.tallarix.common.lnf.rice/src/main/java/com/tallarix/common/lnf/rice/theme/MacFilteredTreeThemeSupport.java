package com.tallarix.common.lnf.rice.theme;

import com.tallarix.common.lnf.rice.util.integration.Platform;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;

/**
 * Local macOS theme support for FilteredTree using dark mode.
 *
 * <p>Uses collapsed spacing, neutral filter seams, and overlapped tree layering.
 */
final class MacFilteredTreeThemeSupport {

    /** Runtime system property used to enable diagnostic output. */
    private static final String DEBUG_PROPERTY = "dash.theme.debug";
    /** Marker stored on the FilteredTree root to prevent duplicate setup. */
    private static final String APPLIED_KEY = "com.tallarix.lnf.rice.macFilteredTreeFix";
    /** Delays at which the fix is applied, to catch FilteredTree widgets added asynchronously. */
    private static final int[] APPLY_DELAYS_MS = { 0, 50, 150, 300, 500, 1000, 2000 };
    /** Dark background used across filter composite, tree composite, filter text, and tree. */
    private static final RGB DARK_BACKGROUND = new RGB(51, 51, 51);
    /** Foreground colour for filter text and tree items in dark mode. */
    private static final RGB DARK_FOREGROUND = new RGB(230, 230, 230);
    /** Top band height, in pixels, covered by an explicit tree background cover. */
    private static final int TREE_TOP_COVER_HEIGHT = 4;
    /** Tree-composite overlap distance, in pixels. */
    private static final int TREE_OVERLAP_PIXELS = 3;

    /** Cached dark colour objects for the FilteredTree seam. */
    private static Color cachedBackground;
    /**
     * Both colours are shared by every FilteredTree and are bound to the display of the first
     * call. Nothing here disposes them.
     */
    private static Color cachedForeground;

    private MacFilteredTreeThemeSupport() {
    }

    /**
     * Schedules FilteredTree macOS dark-mode layout adjustments for a shell.
     *
     * @param shell shell containing the FilteredTree
     */
    static void scheduleApply(final Shell shell) {
        // On platforms other than macOS nothing is scheduled at all.
        if (!Platform.isOSX() || shell == null || shell.isDisposed()) {
            return;
        }

        final Display display = shell.getDisplay();
        // Seven full control-tree walks spread over about 2 s. After the first successful pass,
        // APPLIED_KEY skips setup, but header colours are applied again on each pass.
        for (final int delay : APPLY_DELAYS_MS) {
            // The shell may close before a timer fires. apply checks for disposal again, so a late
            // timer does nothing.
            display.timerExec(delay, () -> apply(shell));
        }
    }

    /**
     * Applies the FilteredTree dark-mode layout if the shell contains a matching layout.
     *
     * @param shell shell containing the FilteredTree
     */
    static void apply(final Shell shell) {
        // Dark mode is checked when each delayed pass runs, so a pass made while the theme is
        // light changes nothing. Nothing in this class reverts changes made earlier.
        if (!Platform.isOSX() || shell == null || shell.isDisposed() || !DBThemeManager.getInstance().isDarkMode()) {
            return;
        }

        applyInControlTree(shell);
    }

    /**
     * Walks the control tree and fixes any matching FilteredTree layout.
     *
     * @param control control to inspect
     */
    private static void applyInControlTree(final Control control) {
        if (control == null || control.isDisposed()) {
            return;
        }

        // Keeps walking below a match, so nested FilteredTrees inside the matched root are handled
        // as well.
        if (control instanceof Composite composite) {
            final FilteredTreeLayout layout = detectFilteredTreeLayout(composite);
            if (layout != null) {
                applyFilteredTreeLayout(layout);
            }
            for (final Control child : composite.getChildren()) {
                applyInControlTree(child);
            }
        }
    }

    /**
     * Applies the filter seam, tree overlap, and optional column-header colours.
     *
     * @param layout FilteredTree layout parts
     */
    private static void applyFilteredTreeLayout(final FilteredTreeLayout layout) {
        final Display display = layout.root.getDisplay();
        final Color darkBackground = getDarkBackground(display);
        final Color darkForeground = getDarkForeground(display);
        final Tree tree = layout.tree;
        final boolean headeredTree = tree.getHeaderVisible() && tree.getColumnCount() > 0;

        // The marker makes the structural changes one-time per root, so the repeated scheduled
        // passes relayout and redraw it only once.
        if (!Boolean.TRUE.equals(layout.root.getData(APPLIED_KEY))) {
            collapseVerticalSpacing(layout.root);
            collapseVerticalSpacing(layout.filterComposite);

            setBackground(layout.root, darkBackground);
            setBackground(layout.filterComposite, darkBackground);
            setBackground(layout.treeComposite, darkBackground);
            setBackground(layout.filterText, darkBackground);
            layout.filterText.setForeground(darkForeground);
            tree.setBackground(darkBackground);
            tree.setForeground(darkForeground);

            // The tree composite is pulled 3 px upward over the seam left after vertical spacing
            // is collapsed.
            overlapTreeComposite(layout.treeComposite);

            installTreeTopCover(layout.treeComposite, darkBackground);
            installFilterBorderCover(layout.filterComposite, darkBackground);
            installFilterBorderCover(layout.filterText, darkBackground);
            // Only a tree with no columns and no visible header gets its own top cover and hides
            // its lines.
            if (!headeredTree && tree.getColumnCount() == 0 && !tree.getHeaderVisible()) {
                tree.setLinesVisible(false);
                installTreeTopCover(tree, darkBackground);
            }

            // Set only after every change above. If one of them throws, a later pass tries the
            // setup again.
            layout.root.setData(APPLIED_KEY, Boolean.TRUE);
            // Both flags flush cached sizes, so the new margins and the negative indent take
            // effect.
            layout.root.layout(true, true);
            layout.root.redraw();
            debug("Applied FilteredTree macOS dark fix on " + describe(layout));
        }

        // Outside the guard, so headers shown or recoloured after setup still get themed on later
        // passes.
        if (headeredTree) {
            ThemedColumnHeadersAddon.applyTreeHeaderColors(tree);
        }
    }

    /**
     * Attempts to detect the standard FilteredTree control structure inside a root composite.
     *
     * @param root FilteredTree root composite
     * @return layout description, or {@code null} if the pattern does not match
     */
    private static FilteredTreeLayout detectFilteredTreeLayout(final Composite root) {
        final Control[] children = root.getChildren();
        // The filter composite and the tree composite must both be direct children, so fewer than
        // two children cannot match.
        if (children.length < 2) {
            return null;
        }

        Composite filterComposite = null;
        Text filterText = null;
        Composite treeComposite = null;
        Tree tree = null;

        // For each role, the last matching composite wins. A composite holding a SEARCH text is
        // never also taken as the tree composite.
        for (final Control child : children) {
            if (!(child instanceof Composite composite)) {
                continue;
            }
            final Text text = findSearchText(composite);
            if (text != null) {
                filterComposite = composite;
                filterText = text;
                continue;
            }

            final Tree foundTree = findTree(composite);
            if (foundTree != null) {
                treeComposite = composite;
                tree = foundTree;
            }
        }

        if (filterComposite == null || filterText == null || treeComposite == null || tree == null) {
            return null;
        }

        return new FilteredTreeLayout(root, filterComposite, filterText, treeComposite, tree);
    }

    /**
     * Finds the FilteredTree search text widget.
     *
     * @param composite possible filter composite
     * @return search text widget, or {@code null}
     */
    private static Text findSearchText(final Composite composite) {
        for (final Control child : composite.getChildren()) {
            if (child instanceof Text text) {
                // Only SEARCH-style Text widgets count, so ordinary text fields do not make a
                // composite look like a filter.
                if ((text.getStyle() & SWT.SEARCH) != 0) {
                    return text;
                }
            }
        }
        return null;
    }

    /**
     * Finds the tree owned by a FilteredTree tree composite.
     *
     * @param composite possible tree composite
     * @return tree, or {@code null}
     */
    private static Tree findTree(final Composite composite) {
        // Depth-first search, and the first Tree found wins, even one nested several levels deep.
        for (final Control child : composite.getChildren()) {
            if (child instanceof Tree) {
                return (Tree) child;
            }
            if (child instanceof Composite) {
                final Tree nested = findTree((Composite) child);
                if (nested != null) {
                    return nested;
                }
            }
        }
        return null;
    }

    /**
     * Collapses vertical spacing for a grid composite.
     *
     * @param composite composite using a {@link GridLayout}
     */
    private static void collapseVerticalSpacing(final Composite composite) {
        final Layout layout = composite.getLayout();
        // A composite using any other layout is left unchanged.
        if (layout instanceof GridLayout gridLayout) {
            gridLayout.verticalSpacing = 0;
            gridLayout.marginHeight = 0;
        }
    }

    /**
     * Sets a control background if it is not disposed.
     *
     * @param control target control
     * @param background target background
     */
    private static void setBackground(final Control control, final Color background) {
        if (control != null && !control.isDisposed()) {
            control.setBackground(background);
        }
    }

    /**
     * Overlaps the tree composite upward against the filter seam.
     *
     * @param treeComposite composite containing the tree
     */
    private static void overlapTreeComposite(final Composite treeComposite) {
        final Object layoutData = treeComposite.getLayoutData();
        if (layoutData instanceof GridData gridData) {
            // Assigned, not subtracted, so repeated calls keep the indent at -3 rather than
            // accumulating it.
            gridData.verticalIndent = -TREE_OVERLAP_PIXELS;
            treeComposite.setLayoutData(gridData);
        }
    }

    /**
     * Installs one guarded top cover for the tree viewport.
     *
     * @param treeComposite composite containing the tree
     * @param background replacement background colour
     */
    private static void installTreeTopCover(final Control treeComposite, final Color background) {
        // A per-control ".cover" marker stops a second Paint listener from being added to the same
        // control.
        if (treeComposite == null || treeComposite.isDisposed() || Boolean.TRUE.equals(treeComposite.getData(APPLIED_KEY + ".cover"))) {
            return;
        }

        treeComposite.setData(APPLIED_KEY + ".cover", Boolean.TRUE);
        // Repaints the top 4 px on every paint. For a width of 200 it fills a 200x4 band at the
        // origin.
        treeComposite.addListener(SWT.Paint, event -> {
            final GC gc = event.gc;
            final int width = treeComposite.getSize().x;
            // The width is zero before the first layout, and then nothing is drawn.
            if (width > 0) {
                gc.setBackground(background);
                gc.fillRectangle(0, 0, width, TREE_TOP_COVER_HEIGHT);
            }
        });
    }

    /**
     * Installs top and bottom covers to hide native rectangular borders drawn by SEARCH
     * text widgets on macOS dark mode, by painting over the edges.
     *
     * @param control target control whose top and bottom edges should be covered
     * @param background replacement background colour
     */
    private static void installFilterBorderCover(final Control control, final Color background) {
        if (control == null || control.isDisposed() || Boolean.TRUE.equals(control.getData(APPLIED_KEY + ".filterCover"))) {
            return;
        }

        control.setData(APPLIED_KEY + ".filterCover", Boolean.TRUE);
        control.addListener(SWT.Paint, event -> {
            final GC gc = event.gc;
            final int width = control.getSize().x;
            final int height = control.getSize().y;
            if (width <= 0 || height <= 0) {
                return;
            }

            gc.setBackground(background);
            // Two 2 px bands are painted. For a height of 24, these are rows 0–1 and 22–23.
            gc.fillRectangle(0, 0, width, 2);
            gc.fillRectangle(0, height - 2, width, 2);
        });
    }

    /**
     * Describes a layout for diagnostics.
     *
     * @param layout FilteredTree layout parts
     * @return readable layout description
     */
    private static String describe(final FilteredTreeLayout layout) {
        final Shell shell = layout.root.getShell();
        String shellTitle = "";
        if (shell != null) {
            shellTitle = shell.getText();
        }
        return "shell='" + shellTitle + "' filterTextStyle=0x" + Integer.toHexString(layout.filterText.getStyle());
    }

    /**
     * Returns a lazily-created dark background colour.
     *
     * @param display display owning the colour
     * @return dark background colour
     */
    private static Color getDarkBackground(final Display display) {
        // Recreated when disposed; otherwise the same instance is returned whatever display is
        // passed.
        if (cachedBackground == null || cachedBackground.isDisposed()) {
            cachedBackground = new Color(display, DARK_BACKGROUND);
        }
        return cachedBackground;
    }

    /**
     * Returns a lazily-created dark foreground colour.
     *
     * @param display display owning the colour
     * @return dark foreground colour
     */
    private static Color getDarkForeground(final Display display) {
        if (cachedForeground == null || cachedForeground.isDisposed()) {
            cachedForeground = new Color(display, DARK_FOREGROUND);
        }
        return cachedForeground;
    }

    /**
     * Returns whether targeted theme diagnostics are enabled.
     *
     * @return {@code true} when debug logging is enabled
     */
    private static boolean isDebugEnabled() {
        // Enabled by starting the JVM with -Ddash.theme.debug=true. Any other value leaves it off.
        return Boolean.parseBoolean(System.getProperty(DEBUG_PROPERTY, "false"));
    }

    /**
     * Prints a diagnostic message when enabled.
     *
     * @param message text to print
     */
    private static void debug(final String message) {
        if (isDebugEnabled()) {
            System.out.println("[MacFilteredTreeThemeSupport] " + message);
        }
    }

    /** Parts of a standard SWT FilteredTree layout. */
    private static final class FilteredTreeLayout {

        /** FilteredTree root composite. */
        private final Composite root;

        /** Composite hosting the search controls. */
        private final Composite filterComposite;

        /** FilteredTree search text widget. */
        private final Text filterText;

        /** Composite hosting the tree widget. */
        private final Composite treeComposite;

        /** FilteredTree tree widget. */
        private final Tree tree;

        /**
         * Creates a FilteredTree layout description.
         *
         * @param root root composite
         * @param filterComposite search composite
         * @param filterText search text widget
         * @param treeComposite tree composite
         * @param tree tree widget
         */
        private FilteredTreeLayout(final Composite root,
                final Composite filterComposite,
                final Text filterText,
                final Composite treeComposite,
                final Tree tree) {
            this.root = root;
            this.filterComposite = filterComposite;
            this.filterText = filterText;
            this.treeComposite = treeComposite;
            this.tree = tree;
        }
    }
}
