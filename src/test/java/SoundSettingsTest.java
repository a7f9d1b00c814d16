/*
 * Turns sound and vibration off from the Sound menu and checks the labels and static flags. It
 * then exits, sets the flags back on, and restarts the game, expecting the menu to show both still
 * off as read from the record store.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoundSettingsTest extends GameHarness
{
    @Test
    public void togglesAreSavedAndReadBackAfterARestart() throws Exception
    {
        startToMainMenu();
        choose("Sound");
        // Choosing a toggle flips it, and its label changes from on to off.
        choose("Sound: on");
        choose("Vibration: on");
        waitForText("Sound: off");
        waitForText("Vibration: off");
        assertFalse(GameCanvas.soundEnabled || GameCanvas.vibrationEnabled);

        // The right soft key leaves the Sound menu so that Exit can be chosen from the main menu.
        press(RIGHT_SOFT);
        choose("Exit");
        waitForExit();
        // what the restarted game shows must come from the record store
        GameCanvas.soundEnabled = GameCanvas.vibrationEnabled = true;
        restartGame();
        waitForState(22);
        press(RIGHT);
        choose("Sound");
        // The label only reads off if the restarted game loaded the saved settings.
        waitForMenu("Sound: off");
        String screen = screenText();
        assertTrue(screen, screen.contains("Sound: off") && screen.contains("Vibration: off"));
    }
}
