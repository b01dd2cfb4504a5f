/*
 * Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves: a small working
 * replacement holding only what the game calls. drawPixels takes ARGB 4444 pixels (format 4444),
 * turns them into ARGB 8888 and draws them with Graphics.drawRGB.
 */
package com.nokia.mid.ui;

public interface DirectGraphics {
    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format);
}
