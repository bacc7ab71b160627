/*
 * Builds a view showing the widgets the look-and-feel helpers act on, in a two-column grid: a
 * table and a tree, each with two headed columns, a FilteredTree, and an embedded Swing panel. The
 * Swing part is built inside a runnable passed to SafeSwingInvokeAndWait.dispatch. That runnable
 * also creates the ComponentTrackingShell that keeps an SWT button over one Swing panel. dispose
 * releases that tracker before the view itself.
 */
package com.tallarix.common.lnf.rice.example;

import com.tallarix.common.lnf.rice.util.ComponentTrackingShell;
import com.tallarix.common.lnf.rice.util.SafeSwingInvokeAndWait;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeNode;
import org.eclipse.jface.viewers.TreeNodeContentProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.dialogs.FilteredTree;
import org.eclipse.ui.dialogs.PatternFilter;
import org.eclipse.ui.part.ViewPart;

/**
 * Shows what the look-and-feel helpers work on: a Table and a Tree with column headers, a
 * FilteredTree, and a Swing panel embedded with SWT_AWT with an SWT button kept over one of its
 * components.
 */
public class ThemingView extends ViewPart {

	public static final String ID = "com.tallarix.common.lnf.rice.example.view";

	/**
	 * Assigned inside the dispatched runnable, so it stays null until that runnable has run.
	 */
	private ComponentTrackingShell tracker;

	@Override
	public void createPartControl(Composite parent) {
		// With two equal columns, the four controls fill a two-by-two grid: table and tree on top,
		// filtered tree and Swing panel below.
		parent.setLayout(new GridLayout(2, true));

		Table table = new Table(parent, SWT.BORDER | SWT.FULL_SELECTION);
		table.setHeaderVisible(true);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		Tree tree = new Tree(parent, SWT.BORDER);
		tree.setHeaderVisible(true);
		tree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Each header text makes one table column and one tree column, so each item's two strings
		// below fill the Name and Value cells.
		for (String header : new String[] { "Name", "Value" }) {
			new TableColumn(table, SWT.NONE).setText(header);
			new TreeColumn(tree, SWT.NONE).setText(header);
		}
		for (int i = 1; i <= 3; i++) {
			new TableItem(table, SWT.NONE).setText(new String[] { "Row " + i, String.valueOf(i) });
			new TreeItem(tree, SWT.NONE).setText(new String[] { "Node " + i, String.valueOf(i) });
		}
		// SWT columns start with no width, so without this the headers and cells would not show.
		for (int i = 0; i < 2; i++) {
			table.getColumn(i).setWidth(120);
			tree.getColumn(i).setWidth(120);
		}

		FilteredTree filteredTree = new FilteredTree(parent, SWT.BORDER, new PatternFilter(), true, true);
		filteredTree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		filteredTree.getViewer().setContentProvider(new TreeNodeContentProvider());
		// The input array becomes the roots through TreeNodeContentProvider, and each node is
		// labelled with its value, giving "Light" and "Dark".
		filteredTree.getViewer().setLabelProvider(LabelProvider.createTextProvider(node -> String.valueOf(((TreeNode) node).getValue())));
		filteredTree.getViewer().setInput(new TreeNode[] { new TreeNode("Light"), new TreeNode("Dark") });

		// SWT.EMBEDDED is what SWT_AWT.new_Frame needs; NO_BACKGROUND keeps SWT from painting a
		// background under the AWT frame.
		Composite embedded = new Composite(parent, SWT.EMBEDDED | SWT.NO_BACKGROUND);
		embedded.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		Frame frame = SWT_AWT.new_Frame(embedded);
		SafeSwingInvokeAndWait.dispatch(() -> {
			JRootPane rootPane = new JRootPane();
			// This property links the root pane to the embedding composite;
			// ComponentTrackingShellTest expects the tracking shell to become a child of that
			// composite's shell, clipped to it.
			rootPane.putClientProperty("SWT.Component", embedded);
			JPanel slot = new JPanel();
			// The slot is the area the SWT button covers; the holder's default FlowLayout keeps it
			// at 160 by 32 instead of letting BorderLayout.CENTER stretch it.
			slot.setPreferredSize(new Dimension(160, 32));
			JPanel holder = new JPanel();
			holder.add(slot);
			rootPane.getContentPane().add(new JLabel("Swing panel"), BorderLayout.NORTH);
			rootPane.getContentPane().add(holder, BorderLayout.CENTER);
			frame.add(rootPane);
			// Lays out the frame so the slot has its bounds before tracking starts.
			frame.validate();
			tracker = new ComponentTrackingShell(slot) {
				@Override
				protected void shellCreated(Composite container) {
					new Button(container, SWT.PUSH).setText("SWT over Swing");
				}
			};
		});
	}

	@Override
	public void setFocus() {
		// nothing takes the focus
	}

	@Override
	public void dispose() {
		// Guards against the dispatched runnable never having run.
		if (tracker != null) {
			tracker.dispose();
		}
		super.dispose();
	}
}
