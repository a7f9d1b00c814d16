/*
 * Holds an image decoded from a resource as a 16-bit 4444 ARGB pixel array and draws it with
 * DirectGraphics.drawPixels, through a static wrapper shared by all sprites. A loaded sheet can be
 * cut into grid cells with split, or wrapped with a transform that shares its pixels. Sprites
 * built as scalable get a mask buffer sized for maxScale percent. setScale clamps the percentage,
 * and only when it differs from lastScale does it resample the pixels into that buffer by nearest
 * neighbour. drawMask and drawMirrored draw that buffer at scaledWidth by scaledHeight, so a
 * setScale call must come first.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite
{
    private short[] pixels;
    private short[] mask;
    public short width, height;
    public int scaledWidth, scaledHeight;
    private int transform;
    private int format;

    private static DirectGraphics dg;

    /**
     * Largest scale in percent. The mask buffer is sized for it, so setScale clamps larger values
     * to keep the resample inside the buffer.
     */
    private int maxScale = 130;
    public int scale;
    public int lastScale;

    public Sprite(String name, boolean scalable)
    {
        try {
            // format is used only by drawTransparent. The pixels are always read back as 4444
            // ARGB.
            if (name.startsWith("bg"))
                format = DirectGraphics.TYPE_USHORT_444_RGB;
            else
                format = DirectGraphics.TYPE_USHORT_4444_ARGB;

            if (name.startsWith("powerup") ||
                    name.startsWith("boulder") ||
                    name.startsWith("car"))
                maxScale = 124;

            byte[] bytes = GameCanvas2.readResource(name);
            Image image = DirectUtils.createImage(bytes, 0, bytes.length);
            bytes = null;


            width = (short) image.getWidth();
            height = (short) image.getHeight();

            pixels = new short[width * height];

            DirectUtils.getDirectGraphics(image.getGraphics())
                .getPixels(pixels, 0, width, 0, 0, width, height, DirectGraphics.TYPE_USHORT_4444_ARGB);

            image = null;

            // Only sprites built scalable get a mask buffer, so setScale, drawMask and drawMirrored
            // need scalable set to true.
            if (scalable)
                mask = new short[(width * maxScale / 100) * (height * maxScale / 100)];

            // -1 never equals a clamped scale, so the first setScale always resamples.
            lastScale = -1;

        } catch (Exception e) {
        }
    }

    /**
     * The pixel array is shared with the source, not copied, and the transform is applied at draw
     * time. No mask is created.
     */
    public Sprite(Sprite source, int manipulation)
    {
        pixels = source.pixels;
        width = source.width;
        height = source.height;
        transform = manipulation;
    }

    /**
     * Copies cell (cx,cy) of a w by h grid row by row, stepping through the source by
     * source.width. For example, w=h=16 with cx=2 and cy=1 starts at (32,16).
     */
    public Sprite(Sprite source, int cx, int cy, int w, int h)
    {
        width = (short)w;
        height = (short)h;
        int sx = cx*w;
        int sy = cy*h;

        pixels = new short[w * h];

        for (int i = 0; i < h; i++) {
            System.arraycopy
            (
                source.pixels, ((sy + i) * source.width) + sx,
                pixels, (i * w), w
            );
        }

    }

    public Sprite[] split(int w, int h)
    {
        // Integer division drops partial cells at the right and bottom edges. Cells are stored
        // row-major, so the index is y*cols+x.
        int cols = width / w;
        int rows = height / h;

        Sprite[] sprites = new Sprite[cols * rows];

        int i = 0;
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                sprites[i++] = new Sprite(this, x, y, w, h);
            }
        }

        return sprites;
    }

    public void draw(Graphics g, int x, int y)
    {
        if (dg == null)
            dg = DirectUtils.getDirectGraphics(g);

        dg.drawPixels(pixels, true, 0, width,
            x, y, width, height,
            transform,
            DirectGraphics.TYPE_USHORT_4444_ARGB
            );
    }

    public void drawMask(Graphics g, int x, int y)
    {
        if (dg == null)
            dg = DirectUtils.getDirectGraphics(g);

        dg.drawPixels(mask, true, 0, scaledWidth,
            x, y, scaledWidth, scaledHeight,
            0,
            DirectGraphics.TYPE_USHORT_4444_ARGB
            );
    }

    public void drawMirrored(Graphics g, int x, int y, int mirror, int scale)
    {
        if (dg == null)
            dg = DirectUtils.getDirectGraphics(g);

        // A mirror value of 1 flips the scaled image horizontally; any other value draws it as is.
        dg.drawPixels(mask, true, 0, scaledWidth,
            x, y, scaledWidth, scaledHeight,
            mirror==1 ? DirectGraphics.FLIP_HORIZONTAL : 0,
            DirectGraphics.TYPE_USHORT_4444_ARGB
            );
    }

    public void drawTransparent(Graphics g, int x, int y)
    {
        if (dg == null)
            dg = DirectUtils.getDirectGraphics(g);

        dg.drawPixels(pixels, true, 0, width,
            x, y, width, height,
            transform,
            format
            );
    }

    /**
     * w*h must not exceed the mask length set at construction, or resample writes past the buffer.
     */
    public void rebuildMask(int w, int h)
    {
        scaledWidth = w;
        scaledHeight = h;

        resample(pixels, width, height,
            mask, scaledWidth, scaledHeight,
            scaledWidth, scaledHeight, 0, 0);

    }

    public void setScale(int s)
    {
        if (s > maxScale) s = maxScale;

        scale = s;

        if (s == lastScale) return;

        lastScale = s;

        // For example, width 40 at s=50 gives 20. A small s can round a side to 0, and then
        // resample writes nothing.
        scaledWidth = width * s / 100;
        scaledHeight = height * s / 100;
        rebuildMask(scaledWidth, scaledHeight);
    }

    // nearest-neighbour scaling using 16.16 fixed point steps
    private void resample(
        short[] src, int srcW, int srcH,
        short[] dst, int dstW, int dstH,
        int scanW, int scanH,
        int x, int y)
    {
        int xAdd = 0, i, sx, sxy, fx;

        if (dstW == 0 || dstH == 0)
            return;

        int xdw = Math.abs(dstW),
            ydh = Math.abs(dstH),
            dx = (srcW << 16) / xdw,
            dy = (srcH << 16) / ydh;

        // skip from the end of one destination row to the start of the next
        {
            // Through rebuildMask, scanW equals dstW, so for positive sizes xAdd is 0 and rows are
            // packed back to back.
            if (dstW > 0 && dstH > 0) {
                xAdd = scanW - xdw;
            } else if (dstW > 0 && dstH < 0) {
                xAdd = (-scanW) - xdw;
            } else if (dstW < 0 && dstH > 0) {
                xAdd = scanW + xdw;
            } else if (dstW < 0 && dstH < 0) {
                xAdd = (-scanW) + xdw;
            }
        }

        int rowStart = 0;
        int idx = 0;

        for (i = 0, sxy = 0, sx = 0, fx = 0;;) {
            dst[x + (y * scanW) + idx] = src[rowStart+(sx >> 16)];
            idx++;

            sx += dx;

            if (++i < xdw) continue;
            i = 0;
            idx += xAdd;
            if (--ydh == 0) break;

            // fx accumulates the fractional source row, sxy takes its whole part and the fraction
            // is kept. For example, dy=0x8000 (a 2x enlargement) advances sxy on every second row,
            // so each source row is drawn twice.
            fx += dy;
            sxy += fx >> 16;
            sx = 0;
            rowStart = (sxy * srcW);

            fx &= 0xffff;
        }
    }

}
