/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui.FullCanvas), written for the
 * emulator from the game's calls: a Canvas that takes the whole screen.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    // the soft keys, as the emulator sends them
    public static final int KEY_SOFTKEY1 = -6;
    public static final int KEY_SOFTKEY2 = -7;

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
