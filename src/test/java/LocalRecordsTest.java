/*
 * Places a new local high score through a timed-out championship race, checks its rank, then
 * restarts the game on the same phone. It checks that the score is still listed, read back from
 * the memory record store that outlives the restart.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LocalRecordsTest extends GameHarness
{
    @Test
    public void aNewHighScoreTakesItsPlaceAndSurvivesARestart() throws Exception
    {
        startToMainMenu();
        recordScore(550, "Ada");
        waitForText("1. Ace - 1000");
        String list = readMessage(10);
        // 550 falls between the 600 and 500 entries, so Ada takes sixth place and pushes Dash to
        // seventh.
        assertTrue(list, list.contains("5. Bolt - 600 6. Ada - 550 7. Dash - 500"));
        closeMessage();

        choose("Exit");
        waitForExit();
        // The restart keeps the phone and its record stores, so the list below can only come from
        // what was saved at Exit.
        restartGame();
        waitForState(22);
        press(RIGHT);
        choose("High scores");
        choose("Championship");
        waitForText("1. Ace - 1000");
        list = readMessage(10);
        assertTrue(list, list.contains("6. Ada - 550"));
        closeMessage();
        // Time trial in the high-score menu opens the per-level lists, whose first entry is Canyon
        // 1.
        choose("Time trial");
        waitForText("Canyon 1");
    }
}
