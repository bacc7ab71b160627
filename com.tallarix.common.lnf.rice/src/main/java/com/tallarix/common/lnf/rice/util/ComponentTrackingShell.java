/*
 * Keeps a trimless SWT shell laid over a Swing component, so SWT content can be shown in place of
 * that component. Swing component, hierarchy and viewport events call updateShell on the event
 * dispatch thread. There it records displayability and bounds in volatile fields and queues run()
 * on the SWT display. run() creates the shell lazily, positions it, and then shows or hides it.
 * Subclasses fill the shell through shellCreated, which is called once, after the shell is first
 * created and sized.
 */
package com.tallarix.common.lnf.rice.util;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.util.Collection;
import java.util.LinkedList;

import javax.swing.JComponent;
import javax.swing.JRootPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

public abstract class ComponentTrackingShell implements ComponentListener, HierarchyListener, Runnable, ChangeListener {
	private Composite top;
	private Shell shell;
	private Component comp;
	/**
	 * Written on the Swing thread in updateComponentBounds and read on the SWT thread in run(),
	 * hence volatile.
	 */
	private volatile Rectangle unifiedScreenBounds;
	private volatile Rectangle componentBounds;
	private volatile boolean displayable = false;
	/**
	 * Set when the shell is held back because an SWT ancestor is hidden; on the next showing pass,
	 * bounds are recomputed before placement.
	 */
	private boolean checkLocationOnShow = false;
	/**
	 * Coalesces requests: while a run() is queued, further updateShell calls queue nothing more.
	 */
	private volatile boolean awaitingExecution;
	private Listener ctrlListen = null;
	/**
	 * SWT control hosting this Swing window, found through the root pane's "SWT.Component" client
	 * property; null when the window isn't embedded in SWT.
	 */
	private Control swtWindowContainer;
	private volatile Rectangle relativeToEmbeddedFrame;

	private Collection<JViewport> registeredViewportsListeners = new LinkedList<JViewport>();

	protected ComponentTrackingShell(java.awt.Component comp) {
		this.comp = comp;
		comp.addHierarchyListener(this);
		comp.addComponentListener(this);
		updateShell();
	}

	/**
	 * Viewport listeners are cleared through invokeLater so the listener list is touched on the
	 * Swing thread. The Show/Hide walk up the SWT parents stops at the first disposed control.
	 */
	public void dispose() {
		comp.removeHierarchyListener(this);
		comp.removeComponentListener(this);
		SwingUtilities.invokeLater(this::clearRegisteredListeners);
		if(shell != null && !shell.isDisposed())
			shell.dispose();
		if (swtWindowContainer != null && ctrlListen != null) {
			for (Control ctrl = swtWindowContainer; ctrl != null && !ctrl
					.isDisposed(); ctrl = ctrl.getParent()) {
				ctrl.removeListener(SWT.Show, ctrlListen);
				ctrl.removeListener(SWT.Hide, ctrlListen);
			}
		}
	}

	public Composite getContainer() {
		return top;
	}

	/**
	 * True only when the component is displayable, inside a window, and currently showing.
	 */
	protected boolean updateDisplayableInAWT() {
		if (this.comp.isDisplayable() && SwingUtilities.getWindowAncestor(this.comp) != null && this.comp.isShowing()){
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Reposts itself onto the event dispatch thread when needed. When the component isn't
	 * displayable and no shell exists yet, there is nothing to hide, so no SWT work is queued.
	 */
	public void updateShell() {
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(this::updateShell);
			return;
		}

		displayable = updateDisplayableInAWT();
		
		if (displayable) {
			updateSWTWindowContainer();
			updateComponentBounds();
		} else if (shell == null) {
			return;
		}
		
		if (awaitingExecution || Display.getDefault() == null || Display.getDefault().isDisposed()) {
			// A call to Run is already outstanding or the display has been disposed of.
			return;
		}

		awaitingExecution = true;
		Display.getDefault().asyncExec(this);
	}
	

	@Override
	public void hierarchyChanged(HierarchyEvent e) {
		updateShell();
		updateViewportListeners();
	}

	@Override
	public void componentResized(ComponentEvent e) {
		updateShell();

	}

	@Override
	public void componentMoved(ComponentEvent e) {
		updateShell();
	}

	@Override
	public void componentShown(ComponentEvent e) {
		updateShell();
	}

	@Override
	public void componentHidden(ComponentEvent e) {
		updateShell();
	}

	@Override
	public void stateChanged(ChangeEvent e) {
		updateShell();
	}

	protected abstract void shellCreated(Composite c);

	@Override
	public void run() {
		// Cleared first, so an update arriving while this pass runs queues another pass.
		awaitingExecution = false;
		if (Display.getCurrent().isDisposed() || (shell != null && shell.isDisposed()))
			return;
		boolean isDisplayable = displayable;

		//Don't show the shell if some ancestor in the Widget Hierarchy is not visible
		if (isDisplayable && swtWindowContainer !=null && (swtWindowContainer.isDisposed() || !swtWindowContainer.isVisible())) {
			isDisplayable = false;
			checkLocationOnShow = true;
		}

		// Called on every pass but registers its listener only once, after the container is known.
		addListenerToParentComponents();

		if (isDisplayable == false) {
			repaintWindow();
			return;
		}

		// shellCreated runs only for a newly built shell, after its bounds are set, so subclass
		// content is laid out at the right size.
		boolean wasNull = shell == null;
		if (wasNull) {
			reconstructShell();
		}
		if (shell == null) {
			return;
		}
		updateShellBounds();
		if (wasNull) {
			shellCreated(top);
			top.layout(true);
		}
		shell.layout(true);
	}

	/**
	 * Re-registers on each hierarchy change because ancestors may change; e.g. moving the
	 * component into a scroll pane adds that JViewport, so scrolling moves the shell.
	 */
	public void updateViewportListeners() {
		boolean isDisplayable = updateDisplayableInAWT();
		if (isDisplayable == false && this.registeredViewportsListeners.isEmpty() ) {
			return;
		}
		this.clearRegisteredListeners();
		if (isDisplayable == false) {
			return;
		}
		this.addRegisteredListeners();
	}

	private void clearRegisteredListeners() {
		for (JViewport vp : this.registeredViewportsListeners) {
			vp.removeChangeListener(this);
		}
		this.registeredViewportsListeners.clear();
	}

	/**
	 * Walks every ancestor, so nested scroll panes each get a listener.
	 */
	private void addRegisteredListeners() {
		Component componentToCheck = comp;
		while (componentToCheck != null) {
			if (componentToCheck instanceof JViewport) {
				this.addChangeListener((JViewport) componentToCheck);
			}
			componentToCheck = componentToCheck.getParent();
		}
	}

	/**
	 * Looks up the container only while it is still null; the first one found is kept.
	 */
	private void updateSWTWindowContainer() {
		if (swtWindowContainer == null) {
			JRootPane rootPane = SwingUtilities.getRootPane(comp);

			if (rootPane != null) {
				Object swtComponent = rootPane.getClientProperty("SWT.Component");

				if (swtComponent instanceof Control) {
					swtWindowContainer = (Control) swtComponent;
				}
			}
		}
	}

	private void updateComponentBounds() {
		// Built in a local and published once complete, so run() never reads half-updated bounds.
		Rectangle componentBounds = comp.getBounds();
		if (comp instanceof JComponent) {
			// Find any viewport clipping on the component and adjust the bounds appropriately
			Rectangle visRect = ((JComponent) comp).getVisibleRect();
			// The visible rectangle is in the component's own coordinates. Example: bounds (10,
			// 20, 200, 100) with visible rect (0, 30, 200, 70) give (10, 50, 200, 70), so a
			// clipped part is not covered.
			componentBounds.x = visRect.x + componentBounds.x;
			componentBounds.y = visRect.y + componentBounds.y;
			componentBounds.height = visRect.height;
			componentBounds.width = visRect.width;
		}
		Point myPoint = new Point(componentBounds.x, componentBounds.y);
		SwingUtilities.convertPointToScreen(myPoint, comp.getParent());
		Window ancestor = SwingUtilities.getWindowAncestor(comp);
		// Bounds in the window's coordinates; intersectShellBounds adds these to the SWT
		// container's display location.
		this.relativeToEmbeddedFrame  = SwingUtilities.convertRectangle(comp.getParent(), componentBounds, ancestor);
		Rectangle gcBounds = ancestor.getGraphicsConfiguration().getBounds();
		unifiedScreenBounds = gcBounds;
		componentBounds.x = myPoint.x;
		componentBounds.y = myPoint.y;
		this.componentBounds = componentBounds;
	}

	private void addListenerToParentComponents() {
		if(ctrlListen != null || swtWindowContainer == null || swtWindowContainer.isDisposed()) {
			return;
		}

		// Runs run() directly, since SWT Show/Hide events already arrive on the SWT thread.
		ctrlListen = new Listener() {
			public void handleEvent(Event event) {
					run();
			}
		};

		for (Control ctrl = swtWindowContainer; ctrl != null; ctrl = ctrl.getParent()) {
			ctrl.addListener(SWT.Show, ctrlListen);
			ctrl.addListener(SWT.Hide, ctrlListen);
		}
	}

	
	/*
	 Hides the shell and, shortly after, revalidates and repaints the Swing window
	 so that no artifacts are left behind where the shell was shown.
	 */
	private void repaintWindow() {
		if (shell != null && shell.isVisible()) {
			shell.setVisible(false);
			Display.getCurrent().timerExec(100, () -> SwingUtilities.invokeLater(() -> {
				Window window = SwingUtilities.getWindowAncestor(comp);
				if(window != null && comp.isDisplayable()) {
					comp.invalidate();
					comp.getParent().validate();
					window.repaint();
				}
			}));
		}
	}

	/**
	 * The shell is parented to the container's shell, so it follows that shell's window stacking.
	 * The "ComponentTracker" marker lets updateShellBounds tell tracking shells from other
	 * siblings. Moving or resizing the parent shell triggers a fresh updateShell on the Swing
	 * thread. The parent listener is removed when this shell is disposed.
	 */
	private void reconstructShell() {
		Shell parentShell = null;
		
		if (swtWindowContainer != null) {
			parentShell = swtWindowContainer.getShell();
		}
		shell = new Shell(parentShell, SWT.NO_TRIM);
		
		shell.setData("ComponentTracker", Boolean.TRUE);
		
		if (parentShell != null) {
			ControlListener cl = new ControlListener() {

				@Override
				public void controlMoved(ControlEvent e) {
					SwingUtilities.invokeLater(() -> updateShell());
				}

				@Override
				public void controlResized(ControlEvent e) {
					SwingUtilities.invokeLater(() -> updateShell());
				}
			};
			parentShell.addControlListener(cl);
			final Shell fParent = parentShell;
			shell.addDisposeListener(e -> {
				if(!fParent.isDisposed())
					fParent.removeControlListener(cl);
			});
		}
		
		
		shell.setLayout(new FillLayout());
		top = new Composite(shell, SWT.NO_TRIM);
		top.setLayout(new FillLayout());
	}

	private void updateShellBounds() {
		if (swtWindowContainer != null) {

			// After an ancestor was hidden, the stored bounds may be stale, so a fresh Swing-side
			// update is requested and this placement is skipped.
			if (checkLocationOnShow) {
				checkLocationOnShow = false;
				updateShell();
				return;
			}
			
			intersectShellBounds();
		} else {
			// Example: monitor height 1080 and graphics-configuration height 1040 give heightDiff
			// 40, so the shell is placed 40 pixels above the converted y.
			int heightDiff = shell.getMonitor().getBounds().height - unifiedScreenBounds.height;
			//TODO what if monitors do not have the same height or width. Need to adjust for that
			shell.setBounds(componentBounds.x, componentBounds.y - heightDiff, componentBounds.width, componentBounds.height);
		}
		
		// When the shell becomes visible, each other visible, undisposed sibling shell not marked
		// as a tracker is hidden and shown again.
		if (!shell.isVisible()) {
			shell.setVisible(true);
			if (shell.getParent() instanceof Shell) {
				for (Shell sibling : ((Shell) shell.getParent()).getShells()) {
					if (!sibling.isDisposed() && sibling.isVisible() && !Boolean.TRUE
							.equals(sibling.getData("ComponentTracker"))) {
						sibling.setVisible(false);
						sibling.setVisible(true);
					}
				}
			}
		}
	}
	
	/**
	 * Example: a container at display point (100, 200) and relative bounds (10, 50, 200, 70) give
	 * (110, 250, 200, 70). If the parent shell ends at x = 250, the intersection trims the width
	 * to 140.
	 */
	private void intersectShellBounds() {
		org.eclipse.swt.graphics.Point point = swtWindowContainer.getLocation();
		point = Display.getCurrent().map(swtWindowContainer.getParent(), null, point);
		Rectangle shellBounds = new Rectangle(point.x + this.relativeToEmbeddedFrame.x, point.y + this.relativeToEmbeddedFrame.y, this.relativeToEmbeddedFrame.width, this.relativeToEmbeddedFrame.height);

		Shell parentShell = swtWindowContainer.getShell();
		if (parentShell != null) {
			org.eclipse.swt.graphics.Rectangle parentShellBounds = parentShell.getBounds();
			shellBounds = shellBounds.intersection(new Rectangle(parentShellBounds.x, parentShellBounds.y, parentShellBounds.width, parentShellBounds.height));
		}

		shell.setBounds(shellBounds.x, shellBounds.y, shellBounds.width, shellBounds.height);
	}

	private void addChangeListener(JViewport viewportToTrack) {
		viewportToTrack.addChangeListener(this);
		registeredViewportsListeners.add(viewportToTrack);
	}
}
