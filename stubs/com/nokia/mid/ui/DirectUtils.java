/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves. createImage gives a
 * mutable image that keeps the PNG's alpha, and getDirectGraphics wraps a Graphics so that 16-bit
 * pixels can be read and drawn. MIDP 2.0 has no mutable image with alpha and no way to read one
 * back through its Graphics, so those two parts use MicroEmulator's own classes.
 */
package com.nokia.mid.ui;

import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.device.DisplayGraphics;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDisplayGraphics;

public class DirectUtils
{
    public static Image createImage(byte[] data, int offset, int length)
    {
        Image png = Image.createImage(data, offset, length);
        AlphaImage image = new AlphaImage(png.getWidth(), png.getHeight());
        png.getRGB(image.pixels, 0, image.width, 0, 0, image.width, image.height);
        image.buffer.setRGB(0, 0, image.width, image.height, image.pixels, 0, image.width);
        return image;
    }

    public static DirectGraphics getDirectGraphics(final Graphics g)
    {
        return new DirectGraphics()
        {
            public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format)
            {
                // The format is ignored and pixels always come out as 4444 ARGB, while Nokia's
                // DirectGraphics converts to the format asked for.
                int[] argb = new int[width * height];
                ((DisplayGraphics) g).getImage().getRGB(argb, 0, width, x, y, width, height);
                for (int row = 0; row < height; row++)
                    for (int col = 0; col < width; col++)
                    {
                        int p = argb[row * width + col];
                        pixels[offset + row * scanlength + col] = (short) (((p >>> 28) << 12)
                                | (((p >> 20) & 0xf) << 8) | (((p >> 12) & 0xf) << 4) | ((p >> 4) & 0xf));
                    }
            }

            public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format)
            {
                // MicroEmulator's drawRGB does not clip, so only the part inside the clip is drawn
                int left = Math.max(x, g.getClipX()), top = Math.max(y, g.getClipY());
                int right = Math.min(x + width, g.getClipX() + g.getClipWidth());
                int bottom = Math.min(y + height, g.getClipY() + g.getClipHeight());
                if (right <= left || bottom <= top)
                    return;
                int[] argb = new int[(right - left) * (bottom - top)];
                for (int row = top; row < bottom; row++)
                    for (int col = left; col < right; col++)
                    {
                        // Only FLIP_HORIZONTAL is applied; the rotations and vertical flip Nokia's
                        // DirectGraphics supports are ignored.
                        int sourceCol = (manipulation & DirectGraphics.FLIP_HORIZONTAL) != 0 ? x + width - 1 - col : col - x;
                        int p = pixels[offset + (row - y) * scanlength + sourceCol];
                        int alpha = format == DirectGraphics.TYPE_USHORT_444_RGB || !transparency ? 0xf : (p >> 12) & 0xf;
                        int c = (alpha << 12) | (p & 0xfff);
                        // each 4-bit channel n becomes the 8-bit value n * 17
                        int out = 0;
                        for (int shift = 12; shift >= 0; shift -= 4)
                            out = (out << 8) | (((c >> shift) & 0xf) * 17);
                        argb[(row - top) * (right - left) + col - left] = out;
                    }
                g.drawRGB(argb, 0, right - left, left, top, right - left, bottom - top, true);
            }

            public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor)
            {
                int color = g.getColor();
                // The alpha is dropped, so the triangle is always opaque, while Nokia's blends it.
                g.setColor(argbColor & 0xffffff);
                g.fillTriangle(x1, y1, x2, y2, x3, y3);
                g.setColor(color);
            }
        };
    }

    /** A mutable image with an alpha channel, drawn on through MicroEmulator's Graphics. */
    private static class AlphaImage extends MutableImage
    {
        final int width, height;
        final BufferedImage buffer;
        final int[] pixels;

        AlphaImage(int width, int height)
        {
            this.width = width;
            this.height = height;
            buffer = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            pixels = new int[width * height];
        }

        public Graphics getGraphics()
        {
            return new J2SEDisplayGraphics(buffer.createGraphics(), this);
        }

        public boolean isMutable()
        {
            return true;
        }

        public int getWidth()
        {
            return width;
        }

        public int getHeight()
        {
            return height;
        }

        public int[] getData()
        {
            buffer.getRGB(0, 0, width, height, pixels, 0, width);
            return pixels;
        }

        public void getRGB(int[] argb, int offset, int scanlength, int x, int y, int w, int h)
        {
            buffer.getRGB(x, y, w, h, argb, offset, scanlength);
        }
    }
}
