// Stand-in for Nokia's UI API (a device API that no registry serves): a Canvas in full-screen
// mode, so that MicroEmulator hands the soft keys to keyPressed as -6 and -7.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * addCommand works; real one throws.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
