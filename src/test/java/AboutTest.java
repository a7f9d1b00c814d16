/*
 * Opens About from the main menu, checks its text, closes the message and expects the menu back.
 */
import org.junit.Test;

public class AboutTest extends GameHarness
{
    @Test
    public void aboutShowsItsTextAndCloses() throws Exception
    {
        startToMainMenu();
        choose("About");
        waitForText("A kart racer for phones.");
        closeMessage();
        waitForMenu("About");
    }
}
