/*
 * Stand-in for the Nokia UI API's FullCanvas, which no package registry here serves: a plain
 * full-screen Canvas with nothing else of the API. MicroEmulator already reports the soft keys as
 * -6 and -7, which is what TitleCanvas expects from the real class.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
