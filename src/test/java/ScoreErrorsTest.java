/*
 * Checks two score failures. Upload says there is no new score when no race has been run, and the
 * online list reports a connection failure when the score server's port has nothing listening.
 */
import java.net.ServerSocket;

import org.junit.Test;

public class ScoreErrorsTest extends GameHarness
{
    @Test
    public void nothingNewToUploadAndAServerThatDoesNotAnswer() throws Exception
    {
        ServerSocket closed = new ServerSocket(0); // a port of this machine with nothing behind it
        closed.close();
        startToMainMenu(jadForScoreServer(closed.getLocalPort()));
        choose("High scores");
        choose("Upload score");
        // No race has been run since start, so there is nothing to upload.
        waitForText("No new score to");
        closeMessage();
        choose("Online list");
        // The connection to the closed port fails, and the list shows that message in place of
        // scores.
        waitForText("Connection failed.");
    }
}
