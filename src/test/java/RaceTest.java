/*
 * Plays one championship race by hand. It checks that accelerating, steering and braking move the
 * car, picks up a power-up and uses it, then crashes into the roadside on purpose and checks the
 * stop and the recovery. Finally it runs the clock down to a time-up with no high score.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class RaceTest extends GameHarness
{
    /**
     * Unlike press, this holds the key for the given time and returns right after the release,
     * with no pause after it.
     */
    private static void hold(int key, int millis) throws Exception
    {
        canvas.keyPressed(key);
        Thread.sleep(millis);
        canvas.keyReleased(key);
    }

    @Test
    public void drivingPickUpsCrashRecoveryAndTimeUp() throws Exception
    {
        startToMainMenu();
        choose("Championship");
        startRace();

        hold(Canvas.KEY_NUM2, 1000);
        int speed = player().speed, distance = raceInt("distance");
        // Distance starts at 0 and grows more negative as the car moves forward.
        assertTrue(speed > 0 && distance < 0);
        int cameraX = raceInt("cameraX");
        hold(Canvas.KEY_NUM4, 200);
        assertTrue(raceInt("cameraX") > cameraX); // steering left moves the road right
        hold(Canvas.KEY_NUM8, 300);
        assertTrue(player().speed < speed);
        // Braking only slows the car, so it still moved forward while the key was held.
        assertTrue(raceInt("distance") < distance);

        drive("a power-up from the pick-up boxes", new Condition()
        {
            public boolean holds() throws Exception
            {
                return raceInt("pendingPowerup") != 0;
            }
        }, 12); // left of the middle, where the left box of the pair stands
        // Power-ups are numbered 1 to 5, so the value minus one picks the timer that its effect
        // starts.
        int powerup = raceInt("pendingPowerup");
        press(Canvas.KEY_NUM5);
        assertEquals(0, raceInt("pendingPowerup"));
        String[] effects = { "sparkTimer", "spinTimer", "flashStep", "shieldTimer", "turboTimer" };
        assertTrue(effects[powerup - 1] + " after power-up " + powerup, raceInt(effects[powerup - 1]) != 0);

        // into the roadside objects on the left
        drive("a crash", new Condition()
        {
            public boolean holds() throws Exception
            {
                if (raceInt("state") == 1)
                    return true;
                setRace("shieldTimer", Integer.valueOf(0)); // a shield power-up would let it pass
                return false;
            }
        }, 54);
        // A crash stops the car completely.
        assertEquals(0, player().speed);
        waitFor("the recovery", new Condition()
        {
            public boolean holds() throws Exception
            {
                return raceInt("state") == 0;
            }
        });
        // After the recovery the car comes back with a shield running.
        assertTrue(raceInt("shieldTimer") > 0);

        // Setting 600 left brings time up within moments, in the same way recordScore ends a race.
        setRace("timeLeft", Integer.valueOf(600));
        waitForText("Time up!");
        waitForMenu("Championship"); // no high score: back to the main menu
    }
}
