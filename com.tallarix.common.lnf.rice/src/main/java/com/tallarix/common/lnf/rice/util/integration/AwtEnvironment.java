/*
 * Bridges AWT and Swing into one SWT Display by pushing a subclass of the system EventQueue that
 * sees every AWT event before normal dispatch. getInstance binds a single AwtEnvironment to the
 * first Display it receives and rejects any other Display; the constructor reads the swipe
 * settings from system properties, pushes the FilteringEventQueue, applies platform workarounds
 * and creates the dialog listener. FilteringEventQueue.dispatchEvent watches for a press near the
 * top corners followed by a drag toward the middle, and for two quick Escape presses; both paths
 * lead to removeFullScreen, which runs on the SWT thread. On macOS it also replays unconsumed key
 * presses to the active SWT shell as KeyDown events. The remaining methods let the SWT thread run
 * work on the AWT thread while SWT input is blocked, and build hidden embedded Frames to parent
 * AWT dialogs.
 */
package com.tallarix.common.lnf.rice.util.integration;

import com.tallarix.swingbean.PanningEventQueueHelper;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ContainerEvent;
import java.awt.event.InputEvent;
import java.awt.event.InvocationEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.LinkedList;

import javax.swing.JApplet;
import javax.swing.JOptionPane;
import javax.swing.JRootPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

import sun.awt.UngrabEvent;

// TODO all of this really only works for one Display.
public final class AwtEnvironment {
    /**
     * Holds the one shared environment; getInstance fills it and reset() clears it.
     */
    private static AwtEnvironment instance = null;

    /**
     * The first call with display A creates the instance; later calls with A return it, and a call
     * with another Display B throws UnsupportedOperationException. A null display raises the SWT
     * null-argument error before anything else is checked.
     */
    public static AwtEnvironment getInstance(Display display) {
        if (display == null) {
            SWT.error(SWT.ERROR_NULL_ARGUMENT);
        }
        if (instance != null && !display.equals(instance.display)) {
            //Something uses the SWT-AWT bridge on multiple displays, but not supported by
            //this class
            throw new UnsupportedOperationException("Multiple displays not supported");
        }
        synchronized(AwtEnvironment.class) {
            if (instance == null) {
                instance = new AwtEnvironment(display);
            }
        }
        return instance;
    }

    /**
     * Static, and set before the fix is scheduled, so the GTK error-handler fix is queued at most
     * once per class load, even when reset() lets a new instance be built.
     */
    private static boolean x11ErrorHandlerFixInstalled = false;

    private final FilteringEventQueue queue;
    private final Display display;
    private final boolean swipeOut;
    private final int swipeOutBoxSize;
    private final AwtDialogListener dialogListener;

    private AwtEnvironment(Display display) {
        assert display != null;
        // Swipe handling is on unless the property is exactly "false": unset gives true, and
        // "FALSE" also gives true because the comparison is case-sensitive.
        swipeOut = !"false".equals(System.getProperty("dashboard.swipeout"));
        // Box size in pixels, default 70. A value that is not an integer makes parseInt throw
        // NumberFormatException out of the constructor, so getInstance fails and no instance is
        // stored.
        swipeOutBoxSize = System.getProperty("dashboard.swipesize") != null ? Integer.parseInt(System.getProperty("dashboard.swipesize")) : 70;
        System.setProperty("sun.awt.noerasebackground", "true");
        queue = new FilteringEventQueue();
        // After the push, every later AWT event goes through queue.dispatchEvent instead of the
        // default queue.
        Toolkit.getDefaultToolkit().getSystemEventQueue().push(queue);

        // The fix is deferred with invokeLater because initX11ErrorHandlerFix asserts it runs on
        // the AWT dispatch thread.
        if (!x11ErrorHandlerFixInstalled && "gtk".equals(SWT.getPlatform())) {
            x11ErrorHandlerFixInstalled = true;
            EventQueue.invokeLater(new Runnable() {
                @Override
                public void run() {
                    initX11ErrorHandlerFix();
                }
            });
        } else if (Platform.isBrokenOSX()) {

            // Each time a JViewport is added to any container, every listener registered for the
            // content scale factor property is removed from the toolkit.
            Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() {

                @Override
                public void eventDispatched(AWTEvent event) {

                    if (event.getID() == ContainerEvent.COMPONENT_ADDED &&
                            ((ContainerEvent)event).getChild() instanceof JViewport) {

                        Toolkit toolkit = Toolkit.getDefaultToolkit();
                        String className = "apple.awt.contentScaleFactor";
                        for (PropertyChangeListener each : toolkit.getPropertyChangeListeners(className)) {
                            toolkit.removePropertyChangeListener(className, each);
                        }
                    }
                }

            }, AWTEvent.CONTAINER_EVENT_MASK);
        }

        // The queue is already live at this point, so events can be dispatched before display is
        // set; that is why dispatchEvent and removeFullScreen test display for null.
        this.display = display;

        /*
         * Add a listener to detect when SWT Dialogs would be showing
         */
        dialogListener = new AwtDialogListener(display);
    }

    public FilteringEventQueue getQueue() {
        return queue;
    }

    /**
     * An inner class, so it reads the enclosing instance's swipeOut, swipeOutBoxSize and display
     * directly.
     */
    public class FilteringEventQueue extends EventQueue {

        private volatile boolean avoidProcessingEvents = false;
        private volatile Collection<AWTEvent> events = new LinkedList<AWTEvent>();
        /**
         * Set by a mouse press in one of the two top hotspots; cleared when the gesture completes,
         * by any mouse event other than a drag, or by a press outside the hotspots.
         */
        private boolean listenForDrag = false;
        /**
         * Time in milliseconds of the previous Escape press; 0 until the first one.
         */
        private long lastEscape = 0;
        private PanningEventQueueHelper panningHelper = new PanningEventQueueHelper();

        /**
         * Shows a modal yes/no dialog over the root pane; only a Yes answer leads to
         * removeFullScreen.
         */
        protected void promptAndExitFullScreen(final JRootPane jrp, final Control control) {
            if (JOptionPane.showConfirmDialog(jrp, "Would you like to exit full screen mode?",
                    "Exit Full Screen", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
                removeFullScreen();
            }
        }

        /**
         * On macOS with Java 7 or later, a mouse press in an inactive, focusable window while no
         * other window is active first receives synthetic WINDOW_ACTIVATED and WINDOW_GAINED_FOCUS
         * events. The method returns true on every path, so dispatchEvent always continues past
         * it.
         */
        protected boolean checkWindowActivation(AWTEvent event) {
            if (event.getID() == MouseEvent.MOUSE_PRESSED && event instanceof MouseEvent && Platform.isOSX() && Platform.isJava7OrHigher()) {
                Window window = SwingUtilities.getWindowAncestor(((MouseEvent) event).getComponent());
                // getWindowAncestor returns the enclosing window, not the component itself, so a
                // press directly on a Window uses that Window.
                if (((MouseEvent) event).getComponent() instanceof Window) {
                    window = (Window) ((MouseEvent) event).getComponent();
                }
                if (window != null && !window.isActive() && window.isFocusableWindow()) {
                    // When any window is already active, activation is left to normal dispatch and
                    // no synthetic events are sent.
                    for (Window otherWindow : Window.getWindows()) {
                        if (otherWindow.isActive()) {
                            return true;
                        }
                    }
                    window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_ACTIVATED));
                    window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_GAINED_FOCUS));

                    return true;
                }
            }
            return true;
        }

        @Override
        protected void dispatchEvent(final AWTEvent event) {
            if (!checkWindowActivation(event)) {
                return;
            }
            if (swipeOut) {
                /*
                 * Take control of the DashBoard by way of swipe out
                 */
                if (event instanceof MouseEvent && event.getID() == MouseEvent.MOUSE_PRESSED && ((MouseEvent) event).getLocationOnScreen().y < swipeOutBoxSize) {
                    listenForDrag = false;
                    MouseEvent evt = (MouseEvent) event;
                    Component comp = evt.getComponent();
                    JRootPane jrp = SwingUtilities.getRootPane(comp);
                    if (jrp != null) {
                        Object swt = jrp.getClientProperty("SWT.Component");
                        if (swt != null) {
                            Point converted = SwingUtilities.convertPoint(evt.getComponent(), evt.getPoint(), jrp);
                            // It must also fall within the box of the left or right edge of the
                            // root pane, and that pane must carry an "SWT.Component" client
                            // property. With a box of 70 and a width of 1000, x = 30 or x = 950
                            // arms the gesture, but x = 500 does not.
                            if (converted.x < swipeOutBoxSize || converted.x > jrp.getWidth() - swipeOutBoxSize) {
                                listenForDrag = true;
                            }
                        }
                    }

                } else if (listenForDrag && event instanceof MouseEvent) {
                    final MouseEvent evt = (MouseEvent) event;
                    if (evt.getID() == MouseEvent.MOUSE_DRAGGED) {
                        // The drag must reach roughly the middle of the screen: on a
                        // 1080-pixel-high screen that means y ≥ 515.
                        if (evt.getLocationOnScreen().y >= Toolkit.getDefaultToolkit().getScreenSize().height / 2 - 25) {
                            Component comp = evt.getComponent();
                            final JRootPane jrp = SwingUtilities.getRootPane(comp);
                            if (jrp != null) {
                                Point converted = SwingUtilities.convertPoint(evt.getComponent(), evt.getPoint(), jrp);
                                // The check is made in root-pane coordinates: for a 1000×800 pane,
                                // x must exceed 475 and y must be below 425.
                                if (converted.x > jrp.getWidth() / 2 - 25 && converted.y < jrp.getHeight() / 2 + 25) {
                                    listenForDrag = false;
                                    Object swt = jrp.getClientProperty("SWT.Component");
                                    // The prompt is raised only when the client property is an SWT
                                    // Control. It is posted with invokeLater so the modal dialog
                                    // opens after this dispatch returns, not inside it.
                                    if (swt instanceof Control) {
                                        final Control control = (Control) swt;
                                        SwingUtilities.invokeLater(new Runnable() {
                                            public void run() {
                                                promptAndExitFullScreen(jrp, control);
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    } else {
                        // Any other mouse event while armed, such as the release, cancels the
                        // gesture.
                        listenForDrag = false;
                    }
                }
            } // End of SwipeOut

            boolean allow = true;

            if (allow) {
                // The panning helper sees each event first; if it consumes a mouse event, that
                // event is not dispatched further.
                panningHelper.dispatchEvent(event);
                if (event instanceof MouseEvent) {
                    MouseEvent me = (MouseEvent) event;
                    if (me.isConsumed()) {
                        return;
                    }
                    // A MOUSE_EXITED on a JApplet is dropped when the pointer is over a visible
                    // heavyweight popup window.
                    if (me.getID() == MouseEvent.MOUSE_EXITED) {
                        if (me.getComponent() instanceof JApplet) {
                            Window[] windows = Window.getWindows();
                            if (windows != null) {
                                for (Window window : windows) {
                                    if (window.isVisible() && window.getBounds().contains(me.getLocationOnScreen())) {
                                        if (window.getClass().getName().startsWith("javax.swing.Popup$HeavyWeightWindow")) {
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // UngrabEvents never reach normal dispatch, and neither do InvocationEvents whose
                // parameter string names MetalLookAndFeel's AATextListener runnable.
                if (!(event instanceof UngrabEvent)) {
                    if (event instanceof InvocationEvent && ((InvocationEvent) event).paramString().contains("runnable=javax.swing.plaf.metal.MetalLookAndFeel$AATextListener")) {
                        return;
                    }
                    super.dispatchEvent(event);
                    // Key presses are examined only after normal dispatch, so Swing handlers run
                    // first and can consume the event.
                    if (event instanceof KeyEvent && ((KeyEvent) event).getID() == KeyEvent.KEY_PRESSED) {
                        KeyEvent ke = (KeyEvent) event;
                        if (ke.getKeyCode() == KeyEvent.VK_ESCAPE) {
                            long myEsc = System.currentTimeMillis();
                            // Two Escape presses less than 2000 ms apart exit full screen. For
                            // presses at 1000 and 2500 the gap is 1500, so it exits; for 1000 and
                            // 3500 it does not, but lastEscape becomes 3500, so a press at 4000
                            // exits.
                            if (myEsc - lastEscape < 2000) {
                                removeFullScreen();
                            }
                            lastEscape = myEsc;
                        }
                        // On macOS, a key press that Swing left unconsumed is consumed here and
                        // replayed asynchronously to the active SWT shell as a KeyDown event.
                        if (Platform.isOSX() && !ke.isConsumed() && display != null) {
                            ke.consume();
                            final Event swtEvent = createSwtKeyDownEvent(ke);
                            display.asyncExec(new Runnable() {
                                public void run() {
                                    // The runnable runs later on the SWT thread, so it checks
                                    // disposal and the active shell again; with no active shell
                                    // the event is dropped.
                                    if (display.isDisposed()) {
                                        return;
                                    }
                                    Shell shell = display.getActiveShell();
                                    if (shell == null) {
                                        return;
                                    }
                                    display.getActiveShell().notifyListeners(SWT.KeyDown, swtEvent);
                                }
                            });
                        }
                    }
                }
            } else {
                events.add(event);
            }
        }

        /**
         * Callable from any thread: the work is posted to the SWT thread with asyncExec. It is a
         * no-op unless the workbench is running and its active window's shell exists, is not
         * disposed and is in full screen.
         */
        public void removeFullScreen() {
            if (display != null && !display.isDisposed()) {
                display.asyncExec(new Runnable() {
                    public void run() {
                        if (display.isDisposed()) {
                            return;
                        }
                        if (PlatformUI.isWorkbenchRunning()) {
                            IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
                            if (window != null && window.getShell() != null && !window.getShell().isDisposed())
                                if (window.getShell().getFullScreen()) {
                                    window.getShell().setFullScreen(false);
                                }
                        }
                    }
                });
            }
        }

        /**
         * Keys without a mapping pass their AWT key code through unchanged. VK_SUBTRACT (keypad
         * minus) maps to KEYPAD_SUBTRACT, while Enter and Equals are split by key location.
         */
        private Event createSwtKeyDownEvent(KeyEvent ke) {
            assert ke.getID() == KeyEvent.KEY_PRESSED;
            final Event swtEvent;
            swtEvent = new Event();
            swtEvent.type = SWT.KeyDown;
            swtEvent.doit = true;
            swtEvent.display = display;
            // Most cases map an AWT virtual key to its SWT constant; the Enter and Equals cases
            // also read the key location.
            switch (ke.getKeyCode()) {
            case KeyEvent.VK_UP:
                swtEvent.keyCode = SWT.ARROW_UP;
                break;
            case KeyEvent.VK_DOWN:
                swtEvent.keyCode = SWT.ARROW_DOWN;
                break;
            case KeyEvent.VK_RIGHT:
                swtEvent.keyCode = SWT.ARROW_RIGHT;
                break;
            case KeyEvent.VK_LEFT:
                swtEvent.keyCode = SWT.ARROW_LEFT;
                break;
            case KeyEvent.VK_PAGE_UP:
                swtEvent.keyCode = SWT.PAGE_UP;
                break;
            case KeyEvent.VK_PAGE_DOWN:
                swtEvent.keyCode = SWT.PAGE_DOWN;
                break;
            case KeyEvent.VK_HOME:
                swtEvent.keyCode = SWT.HOME;
                break;
            case KeyEvent.VK_END:
                swtEvent.keyCode = SWT.END;
                break;
            case KeyEvent.VK_F1:
                swtEvent.keyCode = SWT.F1;
                break;
            case KeyEvent.VK_F2:
                swtEvent.keyCode = SWT.F2;
                break;
            case KeyEvent.VK_F3:
                swtEvent.keyCode = SWT.F3;
                break;
            case KeyEvent.VK_F4:
                swtEvent.keyCode = SWT.F4;
                break;
            case KeyEvent.VK_F5:
                swtEvent.keyCode = SWT.F5;
                break;
            case KeyEvent.VK_F6:
                swtEvent.keyCode = SWT.F6;
                break;
            case KeyEvent.VK_F7:
                swtEvent.keyCode = SWT.F7;
                break;
            case KeyEvent.VK_F8:
                swtEvent.keyCode = SWT.F8;
                break;
            case KeyEvent.VK_F9:
                swtEvent.keyCode = SWT.F9;
                break;
            case KeyEvent.VK_F10:
                swtEvent.keyCode = SWT.F10;
                break;
            case KeyEvent.VK_F11:
                swtEvent.keyCode = SWT.F11;
                break;
            case KeyEvent.VK_F12:
                swtEvent.keyCode = SWT.F12;
                break;
            case KeyEvent.VK_F13:
                swtEvent.keyCode = SWT.F13;
                break;
            case KeyEvent.VK_F14:
                swtEvent.keyCode = SWT.F14;
                break;
            case KeyEvent.VK_F15:
                swtEvent.keyCode = SWT.F15;
                break;
            case KeyEvent.VK_F16:
                swtEvent.keyCode = SWT.F16;
                break;
            case KeyEvent.VK_F17:
                swtEvent.keyCode = SWT.F17;
                break;
            case KeyEvent.VK_F18:
                swtEvent.keyCode = SWT.F18;
                break;
            case KeyEvent.VK_F19:
                swtEvent.keyCode = SWT.F19;
                break;
            case KeyEvent.VK_F20:
                swtEvent.keyCode = SWT.F20;
                break;
            // swt uses keypad add
            case KeyEvent.VK_ADD:
                swtEvent.keyCode = SWT.KEYPAD_ADD;
                break;
            case KeyEvent.VK_SUBTRACT:
                swtEvent.keyCode = SWT.KEYPAD_SUBTRACT;
                break;
            case KeyEvent.VK_PAUSE:
                swtEvent.keyCode = SWT.PAUSE;
                break;
            case KeyEvent.VK_PRINTSCREEN:
                swtEvent.keyCode = SWT.PRINT_SCREEN;
                break;
            case KeyEvent.VK_INSERT:
                swtEvent.keyCode = SWT.INSERT;
                break;
            case KeyEvent.VK_HELP:
                swtEvent.keyCode = SWT.HELP;
                break;
            case KeyEvent.VK_DELETE:
                swtEvent.keyCode = SWT.DEL;
                break;
            case KeyEvent.VK_ENTER:
                if (ke.getKeyLocation() == KeyEvent.KEY_LOCATION_NUMPAD) {
                    swtEvent.keyCode = SWT.KEYPAD_CR;
                } else {
                    swtEvent.keyCode = SWT.CR;
                }
                break;
            case KeyEvent.VK_NUMPAD0:
                swtEvent.keyCode = SWT.KEYPAD_0;
                break;
            case KeyEvent.VK_NUMPAD1:
                swtEvent.keyCode = SWT.KEYPAD_1;
                break;
            case KeyEvent.VK_NUMPAD2:
                swtEvent.keyCode = SWT.KEYPAD_2;
                break;
            case KeyEvent.VK_NUMPAD3:
                swtEvent.keyCode = SWT.KEYPAD_3;
                break;
            case KeyEvent.VK_NUMPAD4:
                swtEvent.keyCode = SWT.KEYPAD_4;
                break;
            case KeyEvent.VK_NUMPAD5:
                swtEvent.keyCode = SWT.KEYPAD_5;
                break;
            case KeyEvent.VK_NUMPAD6:
                swtEvent.keyCode = SWT.KEYPAD_6;
                break;
            case KeyEvent.VK_NUMPAD7:
                swtEvent.keyCode = SWT.KEYPAD_7;
                break;
            case KeyEvent.VK_NUMPAD8:
                swtEvent.keyCode = SWT.KEYPAD_8;
                break;
            case KeyEvent.VK_NUMPAD9:
                swtEvent.keyCode = SWT.KEYPAD_9;
                break;
            case KeyEvent.VK_DECIMAL:
                swtEvent.keyCode = SWT.KEYPAD_DECIMAL;
                break;
            case KeyEvent.VK_DIVIDE:
                swtEvent.keyCode = SWT.KEYPAD_DIVIDE;
                break;
            case KeyEvent.VK_EQUALS:
                if (ke.getKeyLocation() == KeyEvent.KEY_LOCATION_NUMPAD) {
                    swtEvent.keyCode = SWT.KEYPAD_EQUAL;
                } else {
                    // Outside the keypad, Equals becomes the character '=' itself rather than an
                    // SWT constant.
                    swtEvent.keyCode = '=';
                }
                break;
            case KeyEvent.VK_MULTIPLY:
                swtEvent.keyCode = SWT.KEYPAD_MULTIPLY;
                break;
            default:
                swtEvent.keyCode = ke.getKeyCode();
                break;
            }

            // keyLocation
            switch (ke.getKeyLocation()) {
            case KeyEvent.KEY_LOCATION_LEFT:
                swtEvent.keyLocation = SWT.LEFT;
                break;
            case KeyEvent.KEY_LOCATION_RIGHT:
                swtEvent.keyLocation = SWT.RIGHT;
                break;
            case KeyEvent.KEY_LOCATION_NUMPAD:
                swtEvent.keyLocation = SWT.KEYPAD;
                break;
            case KeyEvent.KEY_LOCATION_STANDARD:
            default:
                swtEvent.keyLocation = SWT.NULL;
                break;
            }
            // Each extended modifier that is down adds one SWT flag, and Meta maps to SWT.COMMAND.
            // For example, Cmd+Shift gives COMMAND | SHIFT.
            swtEvent.stateMask = 0;
            if ((ke.getModifiersEx() & KeyEvent.ALT_DOWN_MASK) == InputEvent.ALT_DOWN_MASK) {
                swtEvent.stateMask = swtEvent.stateMask | SWT.ALT;
            }
            if ((ke.getModifiersEx() & KeyEvent.META_DOWN_MASK) == InputEvent.META_DOWN_MASK) {
                swtEvent.stateMask = swtEvent.stateMask | SWT.COMMAND;
            }
            if ((ke.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) == InputEvent.CTRL_DOWN_MASK) {
                swtEvent.stateMask = swtEvent.stateMask | SWT.CONTROL;
            }
            if ((ke.getModifiersEx() & KeyEvent.SHIFT_DOWN_MASK) == InputEvent.SHIFT_DOWN_MASK) {
                swtEvent.stateMask = swtEvent.stateMask | SWT.SHIFT;
            }

            return swtEvent;
        }

        public void setAvoidProcessingEvents(boolean value) {
            avoidProcessingEvents = value;
        }
    }

    /**
     * Must be called on the display's own thread. The runnable is posted to the AWT queue, and
     * then SWT input is blocked through SwtInputBlocker. The finally block queues the unblock even
     * if the runnable throws; it is queued with asyncExec, so it runs only when the SWT thread
     * processes its pending runnables.
     */
    public void invokeAndBlockSwt(final Runnable runnable) {
        assert display != null;
        if (runnable == null)
            SWT.error(SWT.ERROR_NULL_ARGUMENT);
        if (display != Display.getCurrent())
            SWT.error(SWT.ERROR_THREAD_INVALID_ACCESS);
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } finally {
                    display.asyncExec(new Runnable() {
                        @Override
                        public void run() {
                            SwtInputBlocker.unblock();
                        }
                    });
                }
            }
        });
        SwtInputBlocker.block();
    }

    /**
     * Creates a Frame that has a visible Composite in it, which its used as a parent for the AWT
     * Dialogs. The parent is the SWT active shell.
     */
    public Frame createDialogParentFrame() {
        if (display != Display.getCurrent()) {
            SWT.error(SWT.ERROR_THREAD_INVALID_ACCESS);
        }
        // With no active shell this throws IllegalStateException instead of an SWT error.
        Shell parent = display.getActiveShell();
        if (parent == null) {
            throw new IllegalStateException("No Active Shell");
        }
        return createDialogParentFrame(parent);
    }

    /**
     * Creates a Frame that has a visible Composite in it, which its used as a parent for the AWT
     * Dialogs.
     */
    public Frame createDialogParentFrame(Shell parent) {
        if (parent == null) {
            SWT.error(SWT.ERROR_NULL_ARGUMENT);
        }
        if (display != Display.getCurrent()) {
            SWT.error(SWT.ERROR_THREAD_INVALID_ACCESS);
        }

        //Create the shell that has the visible composite, which is used as the
        //parent for the SWTAWT frame
        Shell shell = new Shell(parent);
        // The intermediate shell stays hidden; only the embedded composite inside it backs the
        // returned AWT Frame.
        shell.setVisible(false);
        Composite composite = new Composite(shell, SWT.EMBEDDED);

        //Create the frame used as the parent for the AWT dialogs
        Frame frame = SWT_AWT.new_Frame(composite);
        return frame;
    }

    /**
     * Returns the active shell, or else the first of the display's shells, or else null when the
     * display has none.
     */
    Shell getShell() {
        Shell shell = display.getActiveShell();
        if (shell == null) {
            Shell[] allShells = display.getShells();
            if (allShells.length > 0) {
                shell = allShells[0];
            }
        }
        return shell;
    }

    /**
     * Requests that the dialog Frame(s) associated with this AWTEnvironment get focused as soon as a
     * mouse click is detected on an enabled JComponent.
     * <p>
     * NOTE: This method will not do anything if there are no dialog Frames showing.
     * </p>
     */
    void requestAwtDialogFocus() {
        // The assertion checks that the constructor created the listener; the method simply
        // delegates to it.
        assert dialogListener != null;
        dialogListener.requestFocus();
    }

    /**
     * Only the reference is cleared, so the next getInstance can bind to another Display. The
     * queue pushed by the old instance stays installed, and x11ErrorHandlerFixInstalled stays set.
     */
    static void reset() {
        instance = null;
    }

    // Installs the handler from XlibWrapper.SetToolkitErrorHandler as the X11 error handler and
    // uses a timer to put it back whenever XToolkit's saved_error_handler holds the other handler.
    private void initX11ErrorHandlerFix() {
        assert EventQueue.isDispatchThread();
        try {
            // Everything here uses reflection on internal toolkit classes. Any failure, such as a
            // missing class, method or field or denied access, falls to the outer catch, and no
            // handler is changed.
            final Class xlibwrapperClass = Class.forName("sun.awt.X11.XlibWrapper");
            final Method setToolkitErrorHandlerMethod = xlibwrapperClass.getDeclaredMethod("SetToolkitErrorHandler", null);
            final Method setErrorHandlerMethod = xlibwrapperClass.getDeclaredMethod("XSetErrorHandler", new Class[] { long.class });
            setToolkitErrorHandlerMethod.setAccessible(true);
            setErrorHandlerMethod.setAccessible(true);
            final Class xtoolkitClass = Class.forName("sun.awt.X11.XToolkit");
            final Field savedErrorHandlerField = xtoolkitClass.getDeclaredField("saved_error_handler");
            savedErrorHandlerField.setAccessible(true);

            // The first return value is kept as the handler to install, and the second as the
            // value the timer compares against. The first value is then installed with
            // XSetErrorHandler.
            final Object defaultErrorHandler = setToolkitErrorHandlerMethod.invoke(null);
            final Object toolkitErrorHandler = setToolkitErrorHandlerMethod.invoke(null);
            setErrorHandlerMethod.invoke(null, defaultErrorHandler);
            // A Swing Timer, so each 200 ms tick runs on the AWT thread. When saved_error_handler
            // equals the second value, the first handler is installed again and its long value is
            // written into the field. Exceptions are ignored on each tick.
            Timer timer = new Timer(200, new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    try {
                        Object savedErrorHandler = savedErrorHandlerField.get(null);
                        if (toolkitErrorHandler.equals(savedErrorHandler)) {
                            setErrorHandlerMethod.invoke(null, defaultErrorHandler);
                            savedErrorHandlerField.setLong(null, ((Long) defaultErrorHandler).longValue());
                        }
                    } catch (Exception ignored) {
                    }
                }
            });
            timer.start();
        } catch (Exception ex) {
            // just eat it
        }
    }

}
