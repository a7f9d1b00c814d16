/*
 * Wins all six championship races in turn. Each race moves the car near the finish, drives it home
 * in first place, and checks the time bonus, the score and the level unlock mask. After the last
 * race it reads the closing message for the car it unlocks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChampionshipTest extends GameHarness
{
    @Test
    public void winningEachRaceRunsTheChampionshipToTheUnlockedCar() throws Exception
    {
        startToMainMenu();
        choose("Championship");
        startRace();
        for (int level = 0; level < 6; level++)
        {
            assertEquals(level, RaceScene.levelIndex);
            if (level > 0) // the grid follows the last finish: the winner starts in front
                for (GameState rival : (GameState[]) race("opponents"))
                    assertTrue(rival.offsets[0] >= 0); // start positions behind the player's
            // The score is kept so the check after the results can prove it grew by exactly this
            // race's bonus.
            int before = RaceScene.score;
            // Placing the car five segments before the finish and ahead of the rivals makes first
            // place sure and the race short.
            jumpToFinish();
            drive("the finish", new Condition()
            {
                public boolean holds() throws Exception
                {
                    return raceInt("state") == 6;
                }
            });
            assertEquals(0, RaceScene.playerIndex); // first place
            assertEquals(90000 - player().state + 1000, RaceScene.bonus); // the time left at the finish, plus 1000
            int bonus = RaceScene.bonus;
            finishRace();
            assertEquals(before + bonus, RaceScene.score);
            // Each win sets one more low bit. After level 2, for example, the mask is (1 << 3) - 1
            // = 7, with the first three levels open.
            assertEquals((1 << (level + 1)) - 1, GameCanvas2.enabledMask); // unlocked for the time trial
            // The sixth race leads to the winner's message instead of another race, so there is
            // nothing to wait for.
            if (level < 5)
                waitFor("the next race", new Condition()
                {
                    public boolean holds() throws Exception
                    {
                        return GameCanvas2.state == 0 && raceInt("state") == 0;
                    }
                });
        }
        waitForText("You won the");
        assertEquals(0x0f, field("unlockMask"));
        // Three scrolled screens are enough to reach the unlocked car's name.
        String text = readMessage(3);
        assertTrue(text, text.contains("Yellow Cab"));
    }
}
