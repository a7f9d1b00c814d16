/*
 * Starts the application. It stores itself in a static instance, loads localised strings from
 * "/lang.dat" and builds the game canvas. pauseApp raises the game's paused flag. destroyApp saves
 * records and clears the game's running flag. Strings are fetched by index, and formatString fills
 * their "%U" placeholders in order.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet
{
    public static MainMidlet instance;

    public static String[] strings;

    private GameCanvas2 game;

    public MainMidlet()
    {
        // Must come before loadStrings, which finds the resource through instance. Otherwise the
        // lookup throws, the catch swallows it and strings stays null.
        MainMidlet.instance = this;
        loadStrings("/lang.dat");
        game = new GameCanvas2(this);
    }

    public void startApp()
    {
    }

    public void pauseApp()
    {
        if (game != null)
            game.paused = true;
    }

    public void destroyApp(boolean unconditional)
    {
        GameCanvas2.saveRecords("WACKY");
        game.running = false;
    }

    public static void loadStrings(String fileName)
    {
        DataInputStream is = null;
        InputStream in = null;
        try {
            in = MainMidlet.instance.getClass().getResourceAsStream(fileName);
            is = new DataInputStream(in);
            // The file is a big-endian int count followed by that many readUTF strings. A read
            // failure is ignored, leaving entries null.
            strings = new String[is.readInt()];
            for (int i=0; i<strings.length; i++) {
                strings[i] = is.readUTF();
            }
        } catch (Exception e) {
        }
        try {
            if (in != null) in.close();
        } catch (Exception e) {
        }
    }

    public static String getString(int index)
    {
        return strings[index];
    }

    public static String formatString(int index, String params[])
    {
        String n = getString(index);

        // Each parameter replaces the next remaining "%U" from left to right, so "%U of %U" with
        // {"3","5"} becomes "3 of 5". Extra parameters change nothing.
        if (params.length == 1)
            n = replaceFirst(n, "%U", params[0]);
        else for (int p=0; p<params.length; p++)
            n = replaceFirst(n, "%U", params[p]);

        return n;
    }

    public static String replaceFirst(String text, String target, String replacement)
    {
        String result = "";

        int f = text.indexOf(target);
        if (f != -1) {
            // Only the first match is replaced. If there is none, the text is returned unchanged.
            result = text.substring(0, f) + replacement + text.substring(f + target.length());
        } else result = text;

        return result;
    }


}
