/*
 * Points the game at a local HTTP score server and fetches the online list twice, expecting no
 * connection error. It then records a local score of 550, uploads it, and checks that both the
 * upload reply and a later list show it in first place.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class OnlineScoresTest extends GameHarness
{
    @Test
    public void anEmptyListEachTimeThenAnUploadIsListedWithItsPosition() throws Exception
    {
        // The server's bound port is read back from its address below and written into a temporary
        // jad, so the game talks only to this server.
        HttpServer server = ScoreServer.start(0);
        try
        {
            startToMainMenu(jadForScoreServer(server.getAddress().getPort()));
            choose("High scores");
            // Fetching twice checks that each request, not only the first, gets an answer.
            for (int i = 0; i < 2; i++)
            {
                choose("Online list");
                waitForMessage();
                assertTrue(screenText().contains("Online list"));
                assertFalse(screenText().contains("Connection failed."));
                closeMessage();
            }
            waitForMenu("Online list");
            // The right soft key leaves the High scores menu so that recordScore can choose
            // Championship from the main menu.
            press(RIGHT_SOFT);
            recordScore(550, "Ada");
            // This closes the local high score list shown after the name entry.
            closeMessage();
            choose("High scores");
            choose("Upload score");
            waitForText("Your position: 1");
            assertTrue(screenText().contains("1. Ada 550"));
            closeMessage();
            choose("Online list");
            waitForText("Your position: 1");
            assertTrue(screenText().contains("1. Ada 550"));
        }
        finally
        {
            // The server is stopped in finally so its port is freed even when an assertion fails.
            server.stop(0);
        }
    }
}
