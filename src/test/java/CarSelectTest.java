import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CarSelectTest extends GameHarness
{
    @Test
    public void browsesAllCarsRefusesALockedOneAndGoesBack() throws Exception
    {
        startToMainMenu();
        choose("Time trial");
        choose("Canyon 1");
        waitForCarSelect();
        String seen = "";
        for (int car = 0; car < 11; car++)
        {
            seen += screenText();
            press(RIGHT);
        }
        for (int car = 35; car <= 45; car++)
        {
            String name = MainMidlet.strings[car].substring(0, MainMidlet.strings[car].indexOf('\n'));
            assertTrue(name + " in " + seen, seen.contains(name));
        }
        assertTrue(seen, seen.contains("Jump") && seen.contains("Boost") && seen.contains("Steer jump"));

        press(LEFT); // car 10, still locked
        waitForText("Locked");
        press(LEFT_SOFT);
        Thread.sleep(1000);
        assertEquals(25, GameCanvas2.state);

        press(RIGHT_SOFT);
        waitForMenu("Canyon 1");
    }
}
