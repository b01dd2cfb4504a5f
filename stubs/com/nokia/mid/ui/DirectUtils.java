/*
 * Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves: a small working
 * replacement holding only what the game calls. getDirectGraphics wraps a Graphics so that
 * DirectGraphics.drawPixels draws through it.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format) {
                int[] rgb = new int[width * height];
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        int p = pixels[offset + row * scanlength + col];
                        // Each 4-bit channel n becomes n * 17, so 0xF gives 0xFF.
                        int a = transparency ? (p >> 12 & 0xF) * 17 : 0xFF;
                        rgb[row * width + col] = a << 24 | (p >> 8 & 0xF) * 17 << 16 | (p >> 4 & 0xF) * 17 << 8 | (p & 0xF) * 17;
                    }
                }
                g.drawRGB(rgb, 0, width, x, y, width, height, true);
            }
        };
    }
}
