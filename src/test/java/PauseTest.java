import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PauseTest extends GameHarness
{
    @Test
    public void resumeRestartAndMainMenu() throws Exception
    {
        startToMainMenu();
        choose("Championship");
        startRace();
        press(RIGHT_SOFT);
        waitForMenu("Restart");
        String screen = screenText();
        assertTrue(screen, screen.contains("Main menu") && screen.contains("Help"));
        // Distance falls as the car moves, so an unchanged value shows the race is frozen.
        int distance = raceInt("distance");
        Thread.sleep(500);
        assertEquals(distance, raceInt("distance")); // the race stands still

        press(RIGHT_SOFT); // resume
        waitForState(0);
        canvas.keyPressed(Canvas.KEY_NUM2);
        Thread.sleep(1000);
        canvas.keyReleased(Canvas.KEY_NUM2);
        // After resuming, driving lowers the distance again.
        assertTrue(raceInt("distance") < distance);

        canvas.hideNotify(); // the phone hides the game, which pauses it too
        choose("Restart");
        // the menu sets the game state before the race restarts, so both are waited for
        waitFor("the countdown again, from the start", new Condition()
        {
            public boolean holds() throws Exception
            {
                // Distance 0 shows the race itself restarted, not only the game state.
                return GameCanvas2.state == 0 && raceInt("state") == 4 && raceInt("distance") == 0;
            }
        });

        press(RIGHT_SOFT);
        choose("Main menu");
        waitForMenu("Championship");
    }
}
