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
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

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
        final GameCanvas2 previous = canvas;
        MainMidlet.strings = null;
        Thread host = new Thread(start);
        host.setDaemon(true);
        host.start();
        waitFor("the game's canvas", new Condition()
        {
            public boolean holds()
            {
                // GameCanvas2 is not touched before the MIDlet has loaded its strings
                String[] strings = MainMidlet.strings;
                return strings != null && strings[strings.length - 1] != null && GameCanvas2.display != null
                        && GameCanvas2.display.getCurrent() instanceof GameCanvas2 && GameCanvas2.display.getCurrent() != previous;
            }
        });
        canvas = (GameCanvas2) GameCanvas2.display.getCurrent();
    }

    /** Starts the game and passes the startup logo, the intro and the splash to the main menu. */
    protected static void startToMainMenu() throws Exception
    {
        startGame("game.jad");
        waitForState(22);
        press(Canvas.KEY_NUM0);
        waitForText("Championship");
    }

    protected static void waitFor(String what, Condition condition) throws Exception
    {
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

    /** A key press and release as the host sends them, held for a few frames. */
    protected static void press(int keyCode) throws Exception
    {
        canvas.keyPressed(keyCode);
        Thread.sleep(150);
        canvas.keyReleased(keyCode);
        Thread.sleep(100);
    }

    /** The strings one frame of the canvas draws, joined by newlines. */
    protected static String screenText()
    {
        final List<String> drawn = new ArrayList<String>();
        Graphics g = new J2SEDisplayGraphics(new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB).createGraphics(), null)
        {
            public void drawString(String s, int x, int y, int anchor)
            {
                drawn.add(s);
                super.drawString(s, x, y, anchor);
            }
        };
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
            return "state " + GameCanvas2.state;
        }
    }

    /** A private field of the canvas, read to know where the menus stand. */
    protected static Object field(String name) throws Exception
    {
        java.lang.reflect.Field f = GameCanvas2.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(canvas);
    }

    /** Waits for a menu holding this label to stand still. */
    protected static void waitForMenu(final String label) throws Exception
    {
        waitFor("a still menu holding " + label, new Condition()
        {
            public boolean holds() throws Exception
            {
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
        waitFor("a still message", new Condition()
        {
            public boolean holds() throws Exception
            {
                return (GameCanvas2.state == 15 || GameCanvas2.state == 16) && (Integer) field("slide") == 0
                        && (Integer) field("transition") == 0;
            }
        });
        press(((Boolean) field("hideCancel")).booleanValue() ? RIGHT_SOFT : LEFT_SOFT);
    }
}
