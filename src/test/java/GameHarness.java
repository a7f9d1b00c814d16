import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDisplayGraphics;

/** Starts the game in MicroEmulator, headless and in this JVM, and works it as a player would. */
public abstract class GameHarness
{
    /**
     * Key codes as the emulated phone sends them. The soft and arrow keys are negative, apart from
     * the KEY_NUM digit codes.
     */
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    /**
     * The canvas of the running game. Each start replaces it, so tests always drive the current
     * one.
     */
    protected static GameCanvas2 canvas;

    public interface Condition
    {
        boolean holds() throws Exception;
    }

    /** Starts MainMidlet with the given app descriptor and waits for its canvas. */
    protected static void startGame(final String jad) throws Exception
    {
        launch(new Runnable()
        {
            public void run()
            {
                // Record stores live in memory. They last as long as this emulator and are kept
                // across restartGame.
                Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "--propertiesjad", jad, "MainMidlet" });
            }
        });
    }

    /** Starts MainMidlet again on the same phone, whose record stores are kept. */
    protected static void restartGame() throws Exception
    {
        final Common phone = (Common) MIDletBridge.getMicroEmulator();
        launch(new Runnable()
        {
            public void run()
            {
                phone.initMIDlet(true);
            }
        });
    }

    private static void launch(Runnable start) throws Exception
    {
        // The old canvas is remembered so that a restart is not taken as done while it is still
        // current.
        final GameCanvas2 previous = canvas;
        // Cleared so that the wait below sees only the strings the new MIDlet loads.
        MainMidlet.strings = null;
        Thread host = new Thread(start);
        // Daemon, so a host call that never returns does not keep the JVM alive.
        host.setDaemon(true);
        host.start();
        waitFor("the game's canvas", new Condition()
        {
            public boolean holds()
            {
                // GameCanvas2 is not touched before the MIDlet has loaded its strings
                String[] strings = MainMidlet.strings;
                // The last string being set shows the whole table is loaded.
                return strings != null && strings[strings.length - 1] != null && GameCanvas2.display != null
                        && GameCanvas2.display.getCurrent() instanceof GameCanvas2 && GameCanvas2.display.getCurrent() != previous;
            }
        });
        canvas = (GameCanvas2) GameCanvas2.display.getCurrent();
    }

    /** Starts the game and passes the startup logo, the intro and the splash to the main menu. */
    protected static void startToMainMenu() throws Exception
    {
        startToMainMenu("game.jad");
    }

    protected static void startToMainMenu(String jad) throws Exception
    {
        startGame(jad);
        // In state 22, key 0 passes the remaining start-up screens.
        waitForState(22);
        press(Canvas.KEY_NUM0);
        waitForText("Championship");
    }

    protected static void waitFor(String what, Condition condition) throws Exception
    {
        // Each wait polls every 20 ms, gives up after 20 seconds, and reports the state and screen
        // it last saw.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end)
        {
            try
            {
                if (condition.holds())
                    return;
            }
            catch (RuntimeException e)
            {
                // the game thread may be between two screens
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what + "; the screen shows " + screenSafe());
    }

    protected static void waitForState(final int state) throws Exception
    {
        waitFor("state " + state, new Condition()
        {
            public boolean holds()
            {
                return GameCanvas2.state == state;
            }
        });
    }

    protected static void waitForText(final String text) throws Exception
    {
        waitFor("\"" + text + "\" on the screen", new Condition()
        {
            public boolean holds()
            {
                return screenText().contains(text);
            }
        });
    }

    /** All a message shows, scrolled down line by line, joined by spaces. */
    protected static String readMessage(int lines) throws Exception
    {
        String text = "";
        for (int i = 0; i < lines; i++)
        {
            // Each pass reads a whole screen, so lines still visible are repeated. Callers only
            // search the result.
            text += screenText();
            press(DOWN);
        }
        return text.replace('\n', ' ');
    }

    /** A key press and release as the host sends them, held for a few frames. */
    protected static void press(int keyCode) throws Exception
    {
        canvas.keyPressed(keyCode);
        // 150 ms down and 100 ms up let the game loop see both the press and the release before
        // the next key.
        Thread.sleep(150);
        canvas.keyReleased(keyCode);
        Thread.sleep(100);
    }

    /** The strings one frame of the canvas draws, joined by newlines. */
    protected static String screenText()
    {
        final List<String> drawn = new ArrayList<String>();
        // Paints one frame off-screen and records every string passed to drawString, in drawing
        // order.
        Graphics g = new J2SEDisplayGraphics(new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB).createGraphics(), null)
        {
            public void drawString(String s, int x, int y, int anchor)
            {
                drawn.add(s);
                super.drawString(s, x, y, anchor);
            }
        };
        // This paints on the test thread while the game thread moves on, so it can throw
        // mid-transition. waitFor tolerates that.
        canvas.paint(g);
        StringBuilder text = new StringBuilder();
        for (String s : drawn)
            text.append(s).append('\n');
        return text.toString();
    }

    private static String screenSafe()
    {
        try
        {
            return "state " + GameCanvas2.state + ":\n" + screenText();
        }
        catch (RuntimeException e)
        {
            // Falls back to the state alone when painting fails.
            return "state " + GameCanvas2.state;
        }
    }

    private static java.lang.reflect.Field declared(Class<?> type, String name) throws Exception
    {
        java.lang.reflect.Field f = type.getDeclaredField(name);
        // setAccessible lets the tests read and set the game's private fields and methods.
        f.setAccessible(true);
        return f;
    }

    /** A private field of the canvas, read to know where the menus stand. */
    protected static Object field(String name) throws Exception
    {
        return declared(GameCanvas2.class, name).get(canvas);
    }

    /** Waits for a menu holding this label to stand still. */
    protected static void waitForMenu(final String label) throws Exception
    {
        waitFor("a still menu holding " + label, new Condition()
        {
            public boolean holds() throws Exception
            {
                // Keys are sent only when slide and transition are both 0, once the menu no longer
                // moves.
                return (GameCanvas2.state == 10 || GameCanvas2.state == 11) && (Integer) field("slide") == 0
                        && (Integer) field("transition") == 0 && java.util.Arrays.asList((String[]) field("menuItems")).contains(label);
            }
        });
    }

    /** Moves the menu cursor to the item with this label, once the menu stands still, and confirms it. */
    protected static void choose(String label) throws Exception
    {
        waitForMenu(label);
        int target = java.util.Arrays.asList((String[]) field("menuItems")).indexOf(label);
        // The cursor is read again after every press and moved one step at a time toward the
        // target.
        while ((Integer) field("cursor") != target)
            press((Integer) field("cursor") < target ? DOWN : UP);
        press(LEFT_SOFT);
    }

    /** Waits until the game loop has returned, after it saved the records and told the host it ended. */
    protected static void waitForExit() throws Exception
    {
        waitFor("the game loop to end", new Condition()
        {
            public boolean holds()
            {
                // The loop has ended once no thread has GameCanvas2.run on its stack.
                for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
                    for (StackTraceElement frame : stack)
                        if (frame.getClassName().equals("GameCanvas2") && frame.getMethodName().equals("run"))
                            return false;
                return true;
            }
        });
    }

    /** Waits for a message to stand still, then closes it with the key that goes on. */
    protected static void closeMessage() throws Exception
    {
        waitForMessage();
        // When hideCancel is set, RIGHT_SOFT closes the message. Otherwise LEFT_SOFT does.
        press(((Boolean) field("hideCancel")).booleanValue() ? RIGHT_SOFT : LEFT_SOFT);
    }

    protected static void waitForMessage() throws Exception
    {
        waitFor("a still message", new Condition()
        {
            public boolean holds() throws Exception
            {
                return (GameCanvas2.state == 15 || GameCanvas2.state == 16) && (Integer) field("slide") == 0
                        && (Integer) field("transition") == 0;
            }
        });
    }

    /** A private field of the race, read to steer and to know how it stands. */
    protected static Object race(String name) throws Exception
    {
        // The race is the canvas's gameScreen, so race fields are read through the current canvas.
        return declared(RaceScene.class, name).get(field("gameScreen"));
    }

    protected static int raceInt(String name) throws Exception
    {
        return ((Integer) race(name)).intValue();
    }

    protected static void setRace(String name, Object value) throws Exception
    {
        declared(RaceScene.class, name).set(field("gameScreen"), value);
    }

    protected static GameState player() throws Exception
    {
        return (GameState) race("player");
    }

    protected static void waitForCarSelect() throws Exception
    {
        waitFor("a still car select", new Condition()
        {
            public boolean holds() throws Exception
            {
                return GameCanvas2.state == 25 && (Integer) field("slide") == 0;
            }
        });
    }

    /** Confirms the car shown once the car select stands still, and waits for the race to start. */
    protected static void startRace() throws Exception
    {
        waitForCarSelect();
        press(LEFT_SOFT);
        waitFor("the countdown to end", new Condition()
        {
            public boolean holds() throws Exception
            {
                return GameCanvas2.state == 0 && raceInt("state") == 0;
            }
        });
    }

    /** Moves the car, centred on the road, to five segments before the finish, ahead of the rivals. */
    protected static void jumpToFinish() throws Exception
    {
        short[][] road = (short[][]) race("roadData");
        // Distance counts down at 96 per segment, so segment 100 sits at -9600.
        int seg = road.length - 5;
        // cameraX is the negated middle of the two road edges, so edges 20 and 60 give -40.
        setRace("cameraX", Integer.valueOf(-(road[seg][0] + road[seg][1]) / 2));
        setRace("distance", Integer.valueOf(-seg * 96));
    }

    /** Drives to the finish and leaves the results with a key once they are counted up. */
    protected static void finishRace() throws Exception
    {
        drive("the finish", new Condition()
        {
            public boolean holds() throws Exception
            {
                return raceInt("state") == 6;
            }
        });
        final Object race = field("gameScreen");
        waitFor("the results to leave", new Condition()
        {
            public boolean holds() throws Exception
            {
                // LEFT_SOFT is pressed on each poll while the results still show. The wait ends
                // when the race object changes or the state leaves 0.
                if (field("gameScreen") == race && GameCanvas2.state == 0)
                    press(LEFT_SOFT);
                return field("gameScreen") != race || GameCanvas2.state != 0;
            }
        });
    }

    /**
     * Drives as a player would until the condition holds: holds 2 to accelerate and steers with 4
     * and 6 toward the middle of the road, as the screen shows it at the car.
     */
    protected static void drive(String what, Condition until) throws Exception
    {
        drive(what, until, 0);
    }

    /** Drives with the middle of the road kept this many pixels right of the car's middle. */
    protected static void drive(String what, Condition until, int offset) throws Exception
    {
        // KEY_NUM2 stays held for the whole drive and is released in finally, even on timeout or
        // failure.
        canvas.keyPressed(Canvas.KEY_NUM2);
        int steering = 0;
        // A drive may take two minutes, far longer than waitFor's 20 seconds.
        long end = System.currentTimeMillis() + 120000;
        try
        {
            while (!until.holds())
            {
                if (System.currentTimeMillis() > end)
                    throw new AssertionError("timed out driving until " + what);
                int want = 0;
                // Steers only in race state 0. Elsewhere the wanted key is none, so any held
                // steering key is let go.
                if (GameCanvas2.state == 0 && raceInt("state") == 0)
                {
                    int road = raceInt("trackLeft") + raceInt("trackRight");
                    // Both sides are sums of two edges, so twice a middle. carLeft 50, carRight 70
                    // and offset 12 give 50 + 70 + 4 + 24 = 148.
                    int car = raceInt("carLeft") + raceInt("carRight") + 4 + 2 * offset;
                    // Within 12 of the target no key is held, so the car does not weave from side
                    // to side.
                    want = road < car - 12 ? Canvas.KEY_NUM4 : road > car + 12 ? Canvas.KEY_NUM6 : 0;
                }
                // Keys change only when the wanted direction does, so a held key is not pressed
                // again every 20 ms.
                if (want != steering)
                {
                    if (steering != 0)
                        canvas.keyReleased(steering);
                    if (want != 0)
                        canvas.keyPressed(want);
                    steering = want;
                }
                Thread.sleep(20);
            }
        }
        finally
        {
            if (steering != 0)
                canvas.keyReleased(steering);
            canvas.keyReleased(Canvas.KEY_NUM2);
        }
    }

    /** game.jad with the score server's address pointed at this port of this machine. */
    protected static String jadForScoreServer(int port) throws Exception
    {
        String jad = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("game.jad")), "UTF-8");
        // Only the score address line changes. The rest of game.jad is kept as it is.
        jad = jad.replaceAll("ProvisionX-Highscore-Url: .*", "ProvisionX-Highscore-Url: http://localhost:" + port + "/");
        java.io.File file = java.io.File.createTempFile("game", ".jad");
        file.deleteOnExit();
        java.nio.file.Files.write(file.toPath(), jad.getBytes("UTF-8"));
        return file.getPath();
    }

    /** Answers the name entry that follows a record with this name. */
    protected static void enterName(String name) throws Exception
    {
        waitFor("the name entry", new Condition()
        {
            public boolean holds()
            {
                return GameCanvas2.display.getCurrent() instanceof javax.microedition.lcdui.Form;
            }
        });
        ((javax.microedition.lcdui.TextField) field("nameField")).setString(name);
        // Confirms by calling commandAction with the canvas's OK command, on the form now showing.
        canvas.commandAction((javax.microedition.lcdui.Command) field("okCommand"), GameCanvas2.display.getCurrent());
    }

    /** From the main menu, ends a championship race by running out of time with this score, and enters the name. */
    protected static void recordScore(int score, String name) throws Exception
    {
        choose("Championship");
        startRace();
        // The score is set directly. A timeLeft of 600 then runs out, as in RaceTest, ending the
        // race with time up.
        RaceScene.score = score;
        setRace("timeLeft", Integer.valueOf(600));
        enterName(name);
    }
}
