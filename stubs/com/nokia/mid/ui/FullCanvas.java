/*
 * Stand-in for the Nokia UI API's FullCanvas, which no package registry serves: a MIDP Canvas in
 * full-screen mode. MicroEmulator already hands key events on with Nokia's key codes (arrows -1..-4,
 * select -5, soft keys -6/-7), so nothing else is needed.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
