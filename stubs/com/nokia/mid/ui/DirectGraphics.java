/*
 * Stand-in for Nokia's UI API interface com.nokia.mid.ui.DirectGraphics, which no package
 * registry serves: only the members the game calls. A manipulation is 0, FLIP_HORIZONTAL,
 * FLIP_VERTICAL, or 90, 180 or 270 for the image turned that many degrees counter-clockwise.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics
{
    int FLIP_HORIZONTAL = 8192;
    int FLIP_VERTICAL = 16384;

    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
