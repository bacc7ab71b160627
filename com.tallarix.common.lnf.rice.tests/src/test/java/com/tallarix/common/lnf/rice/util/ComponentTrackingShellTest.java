/*
 * Checks that ComponentTrackingShell keeps an SWT shell exactly over the visible part of an AWT or
 * Swing component, in screen coordinates. The shell follows the component's moves, size,
 * visibility and the scrolling of an ancestor viewport, and shellCreated runs only once. Swing
 * work runs on the event dispatch thread through onEdt, while the SWT thread waits with
 * UiWait.until and compares bounds. In the last test the component sits in an SWT_AWT frame whose
 * composite is wider than its shell, and the tracking shell must be a child of that shell and
 * clipped to it.
 */
package com.tallarix.common.lnf.rice.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.common.lnf.rice.UiWait;

import java.awt.Canvas;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.eclipse.swt.SWT;
import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ComponentTrackingShellTest {

	/**
	 * Set by each test and released in tearDown; swtShell is set only by the SWT container test.
	 */
	private Tracker tracker;
	private Frame frame;
	private Shell swtShell;
	/**
	 * A null layout so the bounds the tests give the target stay as set.
	 */
	private final JPanel target = new JPanel(null);

	private static class Tracker extends ComponentTrackingShell {
		int created;

		Tracker(Component component) {
			super(component);
		}

		@Override
		protected void shellCreated(Composite container) {
			created++;
		}

		Shell shell() {
			// Null until the tracker has made its container.
			return getContainer() == null ? null : getContainer().getShell();
		}
	}

	@AfterEach
	void tearDown() throws Exception {
		// The tracker goes first, then the AWT frame on the dispatch thread, then the SWT shell if
		// one was made.
		tracker.dispose();
		SwingUtilities.invokeAndWait(frame::dispose);
		if (swtShell != null) {
			swtShell.dispose();
		}
	}

	/**
	 * Runs the work on the event dispatch thread and blocks the calling thread until it returns.
	 * Exceptions from the work, and from invokeAndWait itself, come back wrapped in
	 * IllegalStateException.
	 */
	private static <T> T onEdt(Callable<T> work) {
		AtomicReference<T> result = new AtomicReference<>();
		try {
			SwingUtilities.invokeAndWait(() -> {
				try {
					result.set(work.call());
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			});
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return result.get();
	}

	/** The part of the target that shows, in screen coordinates. */
	private Rectangle targetOnScreen() {
		return onEdt(() -> {
			java.awt.Rectangle visible = target.getVisibleRect();
			Point origin = target.getLocationOnScreen();
			// Adds the visible rectangle's offset to the target's screen origin; when scrolled,
			// only the part that shows is covered.
			return new Rectangle(origin.x + visible.x, origin.y + visible.y, visible.width, visible.height);
		});
	}

	private boolean shellCovers(Rectangle expected) {
		// The shell must exist, be visible and have exactly the expected bounds.
		return tracker.shell() != null && tracker.shell().isVisible() && expected.equals(tracker.shell().getBounds());
	}

	private void showInFrame(Component content, Component tracked) {
		onEdt(() -> {
			JFrame jFrame = new JFrame();
			frame = jFrame;
			jFrame.setContentPane(new JPanel(null));
			content.setBounds(0, 0, 300, 200);
			jFrame.getContentPane().add(content);
			jFrame.setBounds(50, 60, 300, 200);
			// The tracker is made before the frame is shown, so it starts on a component that is
			// not yet on screen.
			tracker = new Tracker(tracked);
			jFrame.setVisible(true);
			return null;
		});
	}

	@Test
	void shellCoversTheComponentAndFollowsItsMovesSizeAndVisibility() {
		JPanel content = new JPanel(null);
		target.setBounds(20, 30, 100, 40);
		content.add(target);
		showInFrame(content, target);
		assertTrue(UiWait.until(() -> shellCovers(targetOnScreen())));
		// Showing the component made the container once.
		assertEquals(1, tracker.created);

		onEdt(() -> {
			target.setBounds(40, 50, 120, 30);
			return null;
		});
		assertTrue(UiWait.until(() -> shellCovers(targetOnScreen())));
		Rectangle moved = tracker.shell().getBounds();
		// The shell took the new width, 120.
		assertEquals(120, moved.width);

		onEdt(() -> {
			target.setVisible(false);
			return null;
		});
		assertTrue(UiWait.until(() -> !tracker.shell().isVisible()));
		// Hiding the component hides the shell but does not make a new container.
		assertEquals(1, tracker.created);
	}

	@Test
	void scrollingAnAncestorViewportMovesTheShell() {
		JPanel view = new JPanel(null);
		// A view 600 high in a frame 200 high makes the viewport scroll; the target starts at y
		// 100.
		view.setPreferredSize(new Dimension(200, 600));
		target.setBounds(10, 100, 80, 40);
		view.add(target);
		JScrollPane scrollPane = new JScrollPane(view);
		showInFrame(scrollPane, target);
		assertTrue(UiWait.until(() -> shellCovers(targetOnScreen())));
		int top = tracker.shell().getBounds().y;

		onEdt(() -> {
			// Scrolling the view down 30 pixels must move the shell up 30 on screen.
			scrollPane.getViewport().setViewPosition(new Point(0, 30));
			return null;
		});
		assertTrue(UiWait.until(() -> tracker.shell().getBounds().y == top - 30), () -> tracker.shell().getBounds().toString());
	}

	@Test
	void aPlainAwtComponentIsTrackedToo() {
		JPanel content = new JPanel(null);
		Canvas canvas = new Canvas();
		canvas.setBounds(20, 30, 100, 40);
		content.add(canvas);
		showInFrame(content, canvas);
		assertTrue(UiWait.until(() -> shellCovers(onEdt(() -> {
			// A plain Canvas has no visible rectangle, so the expected bounds are its screen
			// origin and its full 100 by 40 size.
			Point origin = canvas.getLocationOnScreen();
			return new Rectangle(origin.x, origin.y, 100, 40);
		}))));
	}

	@Test
	void onAnSwtContainerTheShellIsPlacedOnItAndClippedToItsShell() {
		Display display = Display.getCurrent();
		swtShell = new Shell(display, SWT.NO_TRIM);
		swtShell.setBounds(100, 100, 300, 200);
		Composite embedded = new Composite(swtShell, SWT.EMBEDDED);
		// The composite, 400 wide at x 20, runs past the right edge of its 300-wide shell.
		embedded.setBounds(20, 30, 400, 150);
		swtShell.open();
		frame = SWT_AWT.new_Frame(embedded);
		target.setBounds(10, 10, 400, 40);
		onEdt(() -> {
			JRootPane rootPane = new JRootPane();
			rootPane.putClientProperty("SWT.Component", embedded);
			rootPane.setContentPane(new JPanel(null));
			rootPane.getContentPane().add(target);
			frame.add(rootPane);
			return null;
		});
		// SWT_AWT sizes the frame to the composite, which is wider than its shell; the host places
		// its tracker once laid out
		assertTrue(UiWait.until(() -> onEdt(() -> frame.getWidth() == 400)));
		java.awt.Rectangle inFrame = onEdt(() -> {
			frame.validate();
			// Made after validate, so the target already has its bounds inside the frame.
			tracker = new Tracker(target);
			java.awt.Rectangle visible = target.getVisibleRect();
			// The visible rectangle is moved into the parent's coordinates and then converted into
			// the frame's.
			visible.translate(target.getX(), target.getY());
			return SwingUtilities.convertRectangle(target.getParent(), visible, frame);
		});

		// For example, with the composite at screen x 120 and the target 10 pixels into the frame,
		// the expected rectangle starts at x 130 and is cut off at the shell's right edge, x 400.
		org.eclipse.swt.graphics.Point origin = display.map(embedded, null, 0, 0);
		Rectangle expected = new Rectangle(origin.x + inFrame.x, origin.y + inFrame.y, inFrame.width, inFrame.height)
				.intersection(swtShell.getBounds());
		// Proves the clipping really removed part of the target.
		assertTrue(expected.width < inFrame.width);
		assertTrue(UiWait.until(() -> shellCovers(expected)), () -> expected + " != " + (tracker.shell() == null ? null : tracker.shell().getBounds()));
		// The tracking shell is made a child of the SWT shell that holds the embedding composite.
		assertEquals(swtShell, tracker.shell().getParent());
	}
}
