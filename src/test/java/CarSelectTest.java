/*
 * Drives the car select reached through Time trial and Canyon 1. It reads the first car's meters
 * from drawn pixels, then steps through every car and checks that each car name and each special
 * ability shows somewhere. It then checks that a locked car cannot be confirmed and that the right
 * soft key returns to the level menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.microemu.device.j2se.J2SEDisplayGraphics;

public class CarSelectTest extends GameHarness
{
    @Test
    public void browsesAllCarsRefusesALockedOneAndGoesBack() throws Exception
    {
        startToMainMenu();
        choose("Time trial");
        choose("Canyon 1");
        waitForCarSelect();
        // Red Flash: drag 56 gives 5 of 8 bars on the top speed meter, engine power 240 all 8 on acceleration
        assertEquals(Arrays.asList(5, 8), litMeterBars());
        String seen = "";
        // Eleven presses read one screen per car and collect the text of all eleven cars, matching
        // the eleven string entries 35 to 45 checked below.
        for (int car = 0; car < 11; car++)
        {
            seen += screenText();
            press(RIGHT);
        }
        for (int car = 35; car <= 45; car++)
        {
            // A car's string holds its name before the first newline, so only that part is looked
            // for in the collected text.
            String name = MainMidlet.strings[car].substring(0, MainMidlet.strings[car].indexOf('\n'));
            assertTrue(name + " in " + seen, seen.contains(name));
        }
        assertTrue(seen, seen.contains("Jump") && seen.contains("Boost") && seen.contains("Steer jump"));

        press(LEFT); // car 10, still locked
        waitForText("Locked");
        press(LEFT_SOFT);
        // The wait gives the select time to leave if it were going to, so a state still at 25
        // shows the locked car was refused.
        Thread.sleep(1000);
        assertEquals(25, GameCanvas2.state);

        press(RIGHT_SOFT);
        waitForMenu("Canyon 1");
    }

    /** The lit bars of each meter one frame draws, top meter first: rows of eight bars, red when lit. */
    private static List<Integer> litMeterBars()
    {
        // One frame is painted into a private 128 by 128 image so its pixels can be scanned row by
        // row.
        BufferedImage image = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);
        canvas.paint(new J2SEDisplayGraphics(image.createGraphics(), null));
        List<Integer> meters = new ArrayList<Integer>();
        boolean inMeter = false;
        for (int y = 0; y < 128; y++)
        {
            int bars = 0, lit = 0;
            for (int x = 0; x < 128; x++)
            {
                int rgb = image.getRGB(x, y) & 0xffffff;
                // A bar is counted at the left edge of each run of lit red or unlit dark pixels.
                // For example, a row crossing five red runs and three dark runs gives bars 8 and
                // lit 5.
                if ((rgb == 0xe5301c || rgb == 0x24211f) && (x == 0 || (image.getRGB(x - 1, y) & 0xffffff) != rgb))
                {
                    bars++;
                    if (rgb == 0xe5301c)
                        lit++;
                }
            }
            // Only the first of several adjacent eight-bar rows is kept, so a meter several pixels
            // tall counts once. Any row without exactly eight runs ends the current meter.
            if (bars == 8 && !inMeter)
                meters.add(lit);
            inMeter = bars == 8;
        }
        return meters;
    }
}
