/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: the pixel calls the
 * game makes, done by DirectUtils on MIDP 2.0's Graphics.
 */
package com.nokia.mid.ui;

public interface DirectGraphics
{
    /** 16-bit pixels, 4 bits each of alpha, red, green and blue; the number names the layout. */
    int TYPE_USHORT_4444_ARGB = 4444;

    /** 16-bit pixels, 4 bits each of red, green and blue, always opaque. */
    int TYPE_USHORT_444_RGB = 444;

    /** The manipulation that mirrors left to right. */
    int FLIP_HORIZONTAL = 8192;

    void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format);

    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format);

    void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor);
}
