/*
 * Checks that the Time trial menu offers only levels unlocked in GameCanvas2.enabledMask. It then
 * races an unlocked level and checks that the entered name appears in the score list with the
 * race's bonus.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TimeTrialTest extends GameHarness
{
    @Test
    public void offersTheUnlockedLevelsAndRecordsTheResult() throws Exception
    {
        startToMainMenu();
        choose("Time trial");
        waitForMenu("Canyon 1");
        String screen = screenText();
        // With the starting mask, no Valley or Coast levels are offered.
        assertFalse(screen, screen.contains("Valley") || screen.contains("Coast"));
        // Leaves the level menu so that Time trial can be chosen again under the new mask.
        press(RIGHT_SOFT);

        GameCanvas2.enabledMask = 0x05; // as winning the first and third races leaves it
        choose("Time trial");
        waitForMenu("Coast 1");
        screen = screenText();
        assertTrue(screen, screen.contains("Canyon 1") && !screen.contains("Valley"));
        choose("Coast 1");
        startRace();
        jumpToFinish();
        finishRace();
        int bonus = RaceScene.bonus;

        enterName("Player");
        waitForText("Ace - 600");
        // The list must show the new entry as level, name, " - " and the bonus read from
        // RaceScene.bonus.
        String list = readMessage(20);
        assertTrue(list, list.contains("Coast 1 Player - " + bonus));
    }
}
