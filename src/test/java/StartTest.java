/*
 * Drives the game from launch through its startup logo, intro and splash states (20, 21, 22) to
 * the main menu. It checks that the first menu entries are shown, then scrolls down to check that
 * the later ones appear.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends GameHarness
{
    @Test
    public void logoIntroAndSplashLeadToTheMainMenu() throws Exception
    {
        startGame("game.jad");
        assertEquals(20, GameCanvas2.state); // startup logo while the data loads
        waitForState(21); // intro
        waitForState(22); // splash
        waitForText("Press any key");
        press(RIGHT);
        waitForMenu("Championship");
        String screen = screenText();
        assertTrue(screen, screen.contains("Time trial") && screen.contains("Help"));
        waitForMenu("Exit");
        // Six DOWN presses move the menu far enough to bring Sound, About and Exit onto the
        // screen.
        for (int i = 0; i < 6; i++)
            press(DOWN);
        screen = screenText();
        assertTrue(screen, screen.contains("Sound") && screen.contains("About") && screen.contains("Exit"));
    }
}
