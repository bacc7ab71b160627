package com.tallarix.common.lnf.rice.util;

import com.tallarix.common.lnf.rice.util.integration.EmbeddedSwingComposite;
import com.tallarix.common.lnf.rice.util.integration.Platform;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Point;

import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

/**
 * 
 * Convenience class and utility method for managing behavior related to the building of a Swing frame within an 
 * SWT parent.
 */
public class SWTSwingFriendlyFrame
{
	private EmbeddedSwingComposite esc = null;
	private boolean populated;
	private boolean gestureStatus;
	
	/**
	 * Returns null for a null component. On OS X, when the root pane carries an SWT Rectangle
	 * under "SWT.Bounds", the point is the component's position in the root pane shifted by that
	 * rectangle's x and y. Example: at (10, 20) in the root pane with bounds at (300, 100), the
	 * result is (310, 120). Every other case falls back to getLocationOnScreen().
	 */
	public static Point getLocationOnScreen(Component comp) {
		if (comp == null) {
			return null;
		}
		if (!Platform.isOSX()) {
			return comp.getLocationOnScreen();
		}
		JRootPane jrp = SwingUtilities.getRootPane(comp);
		if (jrp == null) {
			return comp.getLocationOnScreen();
		}
		Object swt = jrp.getClientProperty("SWT.Bounds");
		if (!(swt instanceof Rectangle)) {
			return comp.getLocationOnScreen();
		}
		Point location = comp.getLocation();
		// The component's location in its parent becomes root-pane coordinates before the SWT
		// offset is added.
		location = SwingUtilities.convertPoint(comp.getParent(), location, jrp);
		location.x += ((Rectangle)swt).x;
		location.y += ((Rectangle)swt).y;
		return location;
	}

	/**
	 * Creates a frame and, asynchronously in the SWT display thread, waits until it is ready before
	 * running the given callback.
	 * 
	 * @param displayRunnable a {@link java.lang.Runnable#run()} callback to run in the SWT display thread 
	 *        once the frame is ready
	 */
	public static SWTSwingFriendlyFrame createWithSWTCallback(Composite parent, final Runnable displayRunnable)
	{
		// The frame is populated at construction only when no Swing pause is required; otherwise
		// population waits for the queued callback.
		final SWTSwingFriendlyFrame frame = new SWTSwingFriendlyFrame(parent, !EmbeddedSwingComposite.isSwingPauseRequired());
		// Display.getCurrent() is null off the SWT UI thread, so this method must be called on
		// that thread.
		Display.getCurrent().asyncExec(new Runnable()
		{
			@Override
			public void run()
			{
				// it is possible for this 'wrapping' frame to be disposed 
				// before it is allowed to actually run
				if (frame.isDisposed())
				{
					return;
				}
				frame.callWhenFrameIsReadySWT(displayRunnable);
			}
		});
		return frame;
	}

	/**
	 * Like {@link #createWithSWTCallback(Composite, Runnable)}, but the callback is passed on to the
	 * Swing event dispatch thread once the frame is ready.
	 * 
	 * @param swingRunnable a {@link java.lang.Runnable#run()} callback to run in the Swing event dispatch thread 
	 *        once the frame is ready
	 */
	public static SWTSwingFriendlyFrame createWithAWTCallback(Composite parentComposite, final Runnable swingRunnable)
	{
		// Two hops: the SWT thread waits until the frame is ready, then hands the callback to the
		// EDT.
		return SWTSwingFriendlyFrame.createWithSWTCallback(parentComposite, new Runnable()
		{
			@Override
			public void run()
			{
				SwingUtilities.invokeLater(new Runnable()
				{
					@Override
					public void run()
					{
						swingRunnable.run();
					}
				});
			}
		});
	}
	
	
	/**
	 * Creates a frame based on an {@link EmbeddedSwingComposite} without populating it.
	 */
	public SWTSwingFriendlyFrame(Composite parent)
	{
		this(parent, false);
	}
	

	/**
	 * Builds the embedded composite with no Swing component of its own; the root pane container's
	 * content is filled in through the setters.
	 */
	public SWTSwingFriendlyFrame(Composite parent, boolean populate)
	{
        this.esc = new EmbeddedSwingComposite(parent, SWT.NONE)
        {
            @Override
            protected Component createSwingComponent()
            {
                return null;
            }
        };
        if (populate)
        {
        	callPopulate();
        }
	}


	/**
	 * Guarded so the composite is populated at most once however many callers reach here.
	 */
	protected void callPopulate()
	{
		if (this.populated)
		{
			return;
		}
        
        this.populated = true;
		esc.populate();
	}


	/**
	 * Returns the EmbeddedSwingComposite
	 */
	public Composite getComposite()
	{
		return this.esc;
	}


	
	/**
	 * Returns the frame's {@link JRootPane}.
	 */
	public JRootPane getRootPane() { 
		return this.esc.getRootPaneContainer().getRootPane();
	}

	
	/**
	 * Unless the given pane already is this frame's root pane, replaces the content pane with a
	 * new single-cell panel holding the given pane.
	 */
    public void setJRootPane(JRootPane rootPane) { 
    	// Comparing by identity prevents adding the frame's own root pane into its own content
    	// pane.
    	if (rootPane != this.esc.getRootPaneContainer().getRootPane()) {
    		// Clears the old content pane's children before it is replaced.
    		this.esc.getRootPaneContainer().getRootPane().getContentPane().removeAll();
    		this.esc.getRootPaneContainer().getRootPane().setContentPane(new JPanel(new GridLayout(1,1,0,0)));
    		this.esc.getRootPaneContainer().getRootPane().getContentPane().add(rootPane);
    	}
    }

    /**
     * Sets the given container as the content pane of the root pane.
     */
    public void setContentPane(Container pane)
    {    	 
    	this.esc.getRootPaneContainer().getRootPane().setContentPane(pane);
    }
    
    public Container getContentPane()
    {
    	return this.esc.getRootPaneContainer().getRootPane().getContentPane();
    }
    
	
	/** Returns the currently set internal frame.
	 * 
	 * @return the internal frame, null if not yet set
	 */
	public Frame getFrame()
	{
		if (this.esc != null) {
			return this.esc.getFrame();
		}
		return null;
	}

	/**
	 * Sets the focus to this frame.
	 */
	public void setFocus() { 
		if (!isDisposed())
			getComposite().setFocus();
	}

	/**
	 * Tests whether the underlying composite has been disposed.
	 */
	public boolean isDisposed()
    {
		return this.esc.isDisposed();
	}

	/**
	 * Disposes this frame by disposing the underlying {@link EmbeddedSwingComposite}
	 */
	public void dispose() {
		this.esc.dispose();
	}

	/**
	 * Does nothing until the composite and its AWT frame exist.
	 */
	public void update(Graphics g)
	{
 		if (this.esc != null && this.esc.getFrame() != null)
			this.esc.getFrame().update(g);
	}
	
	/**
	 * Populates the embedded composite if needed and runs the given callback in the SWT display thread
	 * as soon as the frame is ready, re-queuing itself with <code>asyncExec</code> until then.
	 * Nothing is run if the frame is disposed in the meantime.
	 * 
	 * @param displayRunnable the callback to run once the frame is ready
	 */
	public void callWhenFrameIsReadySWT(final Runnable displayRunnable)
	{
		// Must run on the SWT UI thread, since the retry loop uses Display.getCurrent().
		if (esc.isDisposed())
		{
			return;
		}
		
		if ("true".equals(System.getProperty("touchfix"))) {
			Platform.disableGestures(getFrame());
		}

		// Both branches call callPopulate(), which is itself idempotent, so population happens
		// here in every case.
		if (EmbeddedSwingComposite.isSwingPauseRequired() && !populated)
		{
			callPopulate();
		}
		else
		{
			callPopulate();
		}
		
		// run immediately if the frame is ready, otherwise keep re-queuing until it is
		if (getFrame() != null && esc != null && esc.isReady())
		{
			displayRunnable.run();
		}
		else
		{
			// The retry re-queues itself with asyncExec and has no limit; it stops only once the
			// frame is ready or the composite is disposed.
			Display.getCurrent().asyncExec(new Runnable()
			{
				@Override
				public void run()
				{
					// it is possible that this has been disposed by the time it gets run
					if (isDisposed())
					{
						return;
					}
					if (getFrame() != null && esc.isReady())
					{
						displayRunnable.run();
						return;
					}
					Display.getCurrent().asyncExec(this);
				}
			});
		}
	}
}
