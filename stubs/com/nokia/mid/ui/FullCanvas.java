/*
 * Stand-in for Nokia's UI API class com.nokia.mid.ui.FullCanvas, which no package registry
 * serves. A Canvas that covers the whole screen: on MIDP 2 it asks for full-screen mode, so the
 * soft keys reach keyPressed as -6 and -7 instead of being kept for commands.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
    protected FullCanvas()
    {
        setFullScreenMode(true);
    }
}
