/*
 * Walks the three Help pages. It checks that every key line of Controls is present with no raw %U
 * left, that Rules shows its text, and that the left and right keys page through the power-ups.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpTest extends GameHarness
{
    @Test
    public void controlsRulesAndPowerUpPages() throws Exception
    {
        startToMainMenu();
        choose("Help");
        choose("Controls");
        waitForText("Controls");
        // Eight screens scroll far enough down to collect all seven control lines.
        String text = readMessage(8);
        String[] lines = { "2 accelerate", "8 brake", "4 steer left", "6 steer right", "1 accelerate and steer left",
                "3 accelerate and steer right", "5 use the power-up" };
        for (int i = 0; i < lines.length; i++)
            assertTrue(lines[i] + " in " + text, text.contains(lines[i]));
        assertFalse(text, text.contains("%U"));

        closeMessage();
        choose("Rules");
        waitForText("Race three rivals to the");

        closeMessage();
        choose("Power-ups");
        waitForText("Spark");
        press(RIGHT);
        waitForText("Spin boost");
        // Two LEFT presses from Spin boost go back past Spark, one page further, to Turbo.
        press(LEFT);
        press(LEFT);
        waitForText("Turbo");
    }
}
