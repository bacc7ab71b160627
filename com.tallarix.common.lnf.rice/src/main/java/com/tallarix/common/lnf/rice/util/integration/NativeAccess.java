package com.tallarix.common.lnf.rice.util.integration;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.win32.StdCallLibrary;

import java.awt.Component;

public class NativeAccess {
    
    static public interface User32 extends StdCallLibrary {
        
        /**
         * Loaded once when the interface is first used; the A suffixes select the ANSI string
         * variants.
         */
        User32 instance = Native.loadLibrary("user32", User32.class);

        WinDef.HWND FindWindowExA(WinDef.HWND parent, WinDef.HWND childAfter, String className,
                String windowName);

        WinDef.HWND FindWindowA(String className, String windowName);
    }

    // Looks up the taskbar's Start button window; the component argument is not used.
    public static WinDef.HWND getHWnd(java.awt.Component comp) {
        // A null parent searches top-level windows; the tray window handle then scopes the Start
        // button search to its children.
        WinDef.HWND hwndShell = User32.instance.FindWindowExA(null, null, "Shell_TrayWnd", null);
        return User32.instance.FindWindowExA(hwndShell, null, "Start", "Start");
    }

    public static long getHWndPointer(java.awt.Component comp) {
        WinDef.HWND hwndStart = getHWnd(comp);
        // Answers 0, the null window handle, if no Start button window is found.
        return hwndStart == null ? 0 : Pointer.nativeValue(hwndStart.getPointer());
    }
}
