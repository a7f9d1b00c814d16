/*
 * Provides static helpers for tone sounds, vibration, backlight and filled-polygon drawing on
 * Nokia devices, mostly through the Nokia DeviceControl, Sound and DirectGraphics APIs. The three
 * public flags gate sound and vibration. Every effect call returns early while its flag is false.
 * The static DirectGraphics wrapper is created from the first Graphics passed to any fill helper
 * and reused by all later fills. loadSounds must run before playSound, because playSound indexes
 * the static sound array. Without it the resulting exception is swallowed and nothing plays.
 * fillTrapezoid draws with plain Graphics rectangles instead, row by row in 16.16 fixed point.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends FullCanvas
{
    public static boolean vibrationEnabled = true;
    public static boolean lightsEnabled = true;
    public static boolean soundEnabled = true;

    /**
     * Cached once and then used for every later fill, whichever Graphics object is passed in.
     */
    private static DirectGraphics dg;

    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static final Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);

    public static final String[] keyLabels = {"2", "8", "4", "6", "1", "3", "5"};

    public void loadSounds() {
        // Five clips are read from the resources "0.ott" to "4.ott" in tone format.
        sounds = new Sound[5];

        for (int i = 0; i < sounds.length; i++) {
            sounds[i] = new Sound(GameCanvas2.readResource(i+".ott"), Sound.FORMAT_TONE);
        }
    }

    public boolean isEnabled()
    {
        return true;
    }

    private static Sound[] sounds;
    private static Sound currentSound;

    /**
     * Any clip in progress is stopped first, so currentSound tracks at most one clip, and the new
     * clip plays once. An out-of-range index or an unloaded array throws, and the catch below
     * swallows it.
     */
    public static void playSound(int idx, boolean loop)
    {
        if (!soundEnabled) return;

        try {
            stopSound();
            currentSound = sounds[idx];

            currentSound.play(1);
        } catch (Exception e) {

        }
    }

    public static void stopSound()
    {
        if (currentSound != null) {
            currentSound.stop();
            currentSound = null;
        }

    }

    public static void vibrate(int duration)
    {
        if (!vibrationEnabled) return;
        try {
            // Level 50 on DeviceControl's 0 to 100 scale, for duration milliseconds.
            DeviceControl.startVibra(50, duration);
        } catch (Exception ex) {
        }
    }

    public void setLights(boolean on)
    {
        // Light number 0 is set to full brightness or switched off.
        DeviceControl.setLights(0, on ? 100 : 0);
    }

    public void paint(Graphics g) {

    }

    public static void fillTriangle(Graphics g, int x0, int y0, int x1, int y1, int x2, int y2)
    {
        if (dg == null)
            dg = DirectUtils.getDirectGraphics(g);

        // Graphics colours carry no alpha byte, while DirectGraphics fills take ARGB, so the top
        // byte is forced opaque.
        int color = g.getColor() | 0xff000000;

        dg.fillTriangle(x0, y0, x1, y1, x2, y2, color);
    }

    public static void fillQuad(Graphics g, int x0, int y0, int x1, int y1, int x2, int y2, int x3, int y3)
    {
        if (dg == null)
            dg = DirectUtils.getDirectGraphics(g);

        int color = g.getColor() | 0xff000000;

        // The two triangles share the (x1,y1)-(x2,y2) edge as a diagonal, so callers must give the
        // corners in zigzag order, not around the outline.
        dg.fillTriangle(x0, y0, x1, y1, x2, y2, color);
        dg.fillTriangle(x1, y1, x2, y2, x3, y3, color);
    }

    public static void fillTrapezoid(Graphics g,
            int x0_top, int x0_bottom, int y0,
            int x1_top, int x1_bottom, int y1
            )
    {
        // Swapping makes y0 the top row, and both x pairs swap with it so each span stays with its
        // row.
        if (y0 > y1) {
            int y = y0; y0 = y1; y1 = y;

            int x; x = x1_top; x1_top = x0_top; x0_top = x;
            x = x1_bottom; x1_bottom = x0_bottom; x0_bottom = x;
        }


        final int scale = 1<<16;
        int height = y1 - y0;
        if (height == 0) return;

        if (height == 1) {
            g.fillRect(x0_top, y0, x0_bottom - x0_top + 1, height);
            return;
        }

        int x0 = x0_top * scale;
        // The right end is exclusive, so a span from x0_top=10 to x0_bottom=20 draws 11 pixels.
        int x1 = (x0_bottom + 1) * scale;

        // Per-row edge steps in 16.16. For example, the span 10..20 at y0=0 and the span 0..30 at
        // y1=10 give dx0=-65536 and dx1=+65536, so each edge moves one pixel outward per row.
        int dx0 = ((x1_top - x0_top) * scale) / height;
        int dx1 = ((x1_bottom - x0_bottom) * scale) / height;

        // Rows above the screen are skipped by advancing both edges dy steps before y0 is clamped
        // to 0.
        if (y0 < 0) {
            int dy = -y0;
            x0 += dx0 * dy;
            x1 += dx1 * dy;
            y0 = 0;
        }
        // The bottom is clipped at row 128, and row y1 itself is never drawn.
        if (y1 > 128) y1 = 128;

        for (int y = y0; y < y1; y++) {
            g.fillRect(x0 >> 16, y, (x1 - x0) >> 16, 1);
            x0 += dx0;
            x1 += dx1;
        }
    }

    public static void fillStrip(Graphics g, int x, int y0, int y1, int x1, int y2, int y3)
    {
        if (dg == null)
            dg = DirectUtils.getDirectGraphics(g);

        int color = g.getColor() | 0xff000000;

        // The two triangles cover a quad with a vertical left edge at x from y0 to y1 and a
        // vertical right edge at x1 from y2 to y3.
        dg.fillTriangle(x, y0, x, y1, x1, y2, color);
        dg.fillTriangle(x, y1, x1, y2, x1, y3, color);
    }
}
