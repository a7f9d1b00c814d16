/*
 * Checks race rules by calling private RaceScene methods through reflection on one race left in
 * its pause menu, so that the game moves nothing between steps. The tests rank finishers, spin the
 * power-up roulette, and run the player into a rival with and without a shield. Each test sets the
 * fields it relies on first, because all of them share the same race.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under the race, worked on a race held in its pause menu so that only the test moves it. */
public class RaceRulesTest extends GameHarness
{
    /**
     * This runs once for the class, so the tests share one paused race and undo any marks that
     * would change other tests.
     */
    @BeforeClass
    public static void pausedRace() throws Exception
    {
        startToMainMenu();
        choose("Championship");
        startRace();
        press(RIGHT_SOFT);
        waitForMenu("Restart");
    }

    /**
     * This invokes a private no-argument RaceScene method on the race the canvas currently holds.
     */
    private static void call(String method) throws Exception
    {
        Method m = RaceScene.class.getDeclaredMethod(method);
        m.setAccessible(true);
        m.invoke(field("gameScreen"));
    }

    private static GameState[] rivals() throws Exception
    {
        return (GameState[]) race("opponents");
    }

    @Test
    public void finishersComeFirstThenThePlayerThenTheRestLater() throws Exception
    {
        // Only slot 0 is filled, with rival 1 marked as finished; rankPlayers must place the
        // player and the other rivals in the empty slots.
        GameState[] racers = new GameState[4];
        GameState[] rivals = rivals();
        racers[0] = rivals[1];
        rivals[1].offsets[2] = 1; // finished before the player
        setRace("racers", racers);
        setRace("timeLeft", Integer.valueOf(50000));
        setRace("bonus", Integer.valueOf(0));
        call("rankPlayers");
        assertEquals(1, RaceScene.playerIndex);
        assertSame(player(), racers[1]);
        // With 50000 time left the player's time is 90000 - 50000 = 40000, and the bonus is 50000
        // + 1000 = 51000.
        assertEquals(40000, player().state);
        assertEquals(51000, RaceScene.bonus);
        assertSame(rivals[0], racers[2]);
        assertSame(rivals[2], racers[3]);
        // Rivals that have not finished get times later than the player's, kept in their order.
        assertTrue(racers[2].state > 40000 && racers[3].state > racers[2].state);
        assertEquals(6, raceInt("state"));
        // The finished mark is cleared so later tests in the shared race see rival 1 as still
        // running.
        rivals[1].offsets[2] = 0;
    }

    @Test
    public void theRouletteEndsOnEachOfTheFivePowerUps() throws Exception
    {
        Set<Integer> seen = new HashSet<Integer>();
        // Two hundred spins give each of the five power-ups many chances to come up. The set must
        // hold exactly the values 1 to 5.
        for (int i = 0; i < 200; i++)
        {
            setRace("rouletteTimer", Integer.valueOf(1));
            while (raceInt("rouletteTimer") != 0)
            {
                GameCanvas2.frameCount = 7; // the slowest turn moves on every eighth frame
                call("updateTimers");
            }
            seen.add(Integer.valueOf(raceInt("pendingPowerup")));
        }
        assertEquals(new HashSet<Integer>(java.util.Arrays.asList(1, 2, 3, 4, 5)), seen);
    }

    /** Puts a rival on the middle lane just ahead of the player, as fast as the player. */
    private static GameState rivalJustAhead() throws Exception
    {
        GameState rival = rivals()[0];
        player().position = raceInt("distance") - 32; // where updatePlayer puts the player
        // Race positions shrink as a car moves forward, so 5 less puts the rival just ahead of the
        // player.
        rival.position = player().position - 5;
        rivals()[1].position = rivals()[2].position = 1000; // the others out of sight behind
        rival.state = 0;
        rival.health = 10;
        rival.lane = 2;
        rival.speed = 0;
        rival.offsets[2] = 0;
        player().speed = 4096;
        // An empty seven-bucket count is set so that no counts left from earlier frames affect the
        // collision pass.
        setRace("bucketCounts", new int[7]);
        setRace("jumpOffset", Integer.valueOf(0));
        return rival;
    }

    @Test
    public void runningIntoARivalCostsThreeQuartersOfTheSpeedUnlessShielded() throws Exception
    {
        rivalJustAhead();
        setRace("shieldTimer", Integer.valueOf(0));
        call("updateOpponents");
        // Running into the rival leaves a quarter of the speed: 4096 becomes 1024.
        assertEquals(1024, player().speed);

        // The rival is placed again, because the first collision changed both cars.
        GameState rival = rivalJustAhead();
        setRace("shieldTimer", Integer.valueOf(50));
        call("updateOpponents");
        assertEquals(4096, player().speed);
        // With the shield on, the player keeps all 4096 and the rival moves from lane 2 to lane 6.
        assertEquals(6, rival.lane); // knocked off the road
    }
}
