// Test harness: runs the packaged suite in MicroEmulator without a window, through its MIDlet class loader.
package jukebox;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * One suite per test JVM, started from the JAD named by the system property suite.jad (see
 * pom.xml). Key codes are the Canvas ones: Down -2, FIRE -5, soft keys -6 and -7, digits 48..57.
 * Project classes live in the MIDlet class loader, so their state is read by name (get).
 */
public final class Emulator
{
    private static final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private static MIDlet midlet;

    /** Starts the suite on the 240x320 device once and returns its MIDlet. */
    public static synchronized MIDlet start() throws Exception
    {
        if (midlet == null)
        {
            System.setOut(new PrintStream(new Tee(System.out), true));
            System.setErr(new PrintStream(new Tee(System.err), true));
            Headless.main(new String[] {"--device", "org/microemu/device/large/device.xml", System.getProperty("suite.jad")});
            for (int i = 0; i < 100 && (midlet = MIDletBridge.getCurrentMIDlet()) == null; ++i)
            {
                Thread.sleep(50);
            }
        }

        return midlet;
    }

    /**
     * Ends the suite as the phone does (destroyApp), unless it has ended itself, and starts it
     * again in the same emulator, whose in-memory record stores stay.
     */
    public static synchronized MIDlet restart() throws Exception
    {
        final MIDlet old = midlet;
        if (MIDletBridge.getCurrentMIDlet() == old)
        {
            MIDletBridge.getMIDletAccess(old).destroyApp(true);
        }
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        for (int i = 0; i < 100 && !isNew(midlet = MIDletBridge.getCurrentMIDlet(), old); ++i)
        {
            Thread.sleep(50);
        }

        return midlet;
    }

    private static boolean isNew(MIDlet m, MIDlet old)
    {
        return m != null && m != old && m.getClass().getName().equals(old.getClass().getName());
    }

    public static DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** The current Displayable once it is an instance of className (waits up to ms), else null. */
    public static Displayable waitForCurrent(String className, long ms) throws InterruptedException
    {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(50))
        {
            final Displayable current = display() == null ? null : display().getCurrent();
            if (current != null && current.getClass().getName().equals(className))
            {
                return current;
            }
        }

        return null;
    }

    /** Waits up to ms for an int static field of a suite class to hold value; returns what it holds then. */
    public static int waitFor(String className, String field, int value, long ms) throws Exception
    {
        for (long end = System.currentTimeMillis() + ms; ((Number) get(className, field)).intValue() != value && System.currentTimeMillis() < end; )
        {
            Thread.sleep(20);
        }
        return ((Number) get(className, field)).intValue();
    }

    /** Presses and releases a key as a player does: once the shown canvas takes keys, held over two of its frames. */
    public static void press(int keyCode) throws Exception
    {
        ready();
        display().keyPressed(keyCode);
        frames(2);
        display().keyReleased(keyCode);
        frames(2);
    }

    /** Taps the screen at x, y: pointer pressed and released there, as press does a key. */
    public static void tap(int x, int y) throws Exception
    {
        ready();
        display().pointerPressed(x, y);
        frames(2);
        display().pointerReleased(x, y);
        frames(2);
    }

    /** The class name of the shown Displayable, or null. */
    static String shown()
    {
        final Displayable current = display() == null ? null : display().getCurrent();
        return current == null ? null : current.getClass().getName();
    }

    /** Waits (up to 3 s) until the shown canvas has begun n more frames of its loop. */
    public static void frames(int n) throws Exception
    {
        final String shown = shown();
        final String counter = "DITW.GameCanvas".equals(shown) ? "frameCounter" : "jukebox.Game".equals(shown) ? "frameStart" : null;
        if (counter == null)
        {
            Thread.sleep(100 * n);
            return;
        }
        Object last = get(shown, counter);
        for (long end = System.currentTimeMillis() + 3000; n > 0 && System.currentTimeMillis() < end; Thread.sleep(10))
        {
            final Object now = get(shown, counter);
            if (!now.equals(last))
            {
                last = now;
                --n;
            }
        }
    }

    /**
     * Waits (up to 5 s) until the shown canvas takes keys again: the launcher with no tween and no
     * carousel turn running, the game with no key lock and no chosen menu item still to run.
     */
    public static void ready() throws Exception
    {
        for (long end = System.currentTimeMillis() + 5000; busy() && System.currentTimeMillis() < end; )
        {
            Thread.sleep(20);
        }
    }

    private static boolean busy() throws Exception
    {
        final String shown = shown();
        if ("DITW.GameCanvas".equals(shown))
        {
            return ((Number) get(shown, "keyDelay")).intValue() > 0 || ((Number) get(shown, "menuTransition")).intValue() > 0;
        }
        if (!"jukebox.Game".equals(shown))
        {
            return false;
        }
        if (((Boolean) get(shown, "transitioning")).booleanValue())
        {
            return true;
        }
        final Object[] nodes = (Object[]) get(shown, "activeNodes");
        for (int i = nodes == null ? -1 : Math.min(nodes.length, ((Number) get(shown, "activeCount")).intValue()) - 1; i >= 0; --i)
        {
            final Object[] values = nodes[i] == null ? null : (Object[]) get(nodes[i], "values");
            if (values != null && values.length > 0 && values[0] != null && values[0].getClass().getName().equals("jukebox.CardCarousel")
                    && ((Boolean) get(values[0], "transitioning")).booleanValue())
            {
                return true;
            }
        }
        return false;
    }

    /** Reads a static field of a suite class, as the suite's own class loader sees it. */
    public static Object get(String className, String field) throws Exception
    {
        return field(className, field).get(null);
    }

    /** Writes a static field of a suite class, as the suite's own class loader sees it. */
    public static void set(String className, String field, Object value) throws Exception
    {
        field(className, field).set(null, value);
    }

    /** A suite class, as the suite's own class loader sees it. */
    public static Class<?> suiteClass(String className) throws Exception
    {
        return midlet.getClass().getClassLoader().loadClass(className);
    }

    private static Field field(String className, String field) throws Exception
    {
        final Field f = suiteClass(className).getDeclaredField(field);
        f.setAccessible(true);
        return f;
    }

    /** Reads a field of a suite object. */
    public static Object get(Object o, String field) throws Exception
    {
        final Field f = o.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The screen on top of the launcher's screen stack, -1 while the stack is empty. */
    public static int screen() throws Exception
    {
        final int size = ((Integer) get("jukebox.Game", "stackSize")).intValue();
        return size < 1 ? -1 : ((int[]) get("jukebox.Game", "stack"))[size - 1];
    }

    /** Everything printed since the start. */
    public static String log()
    {
        synchronized (log)
        {
            return log.toString();
        }
    }

    private static final class Tee extends OutputStream
    {
        private final OutputStream out;

        Tee(OutputStream out)
        {
            this.out = out;
        }

        public void write(int b)
        {
            synchronized (log)
            {
                log.write(b);
            }
            try
            {
                out.write(b);
            }
            catch (Exception ignored)
            {
            }
        }
    }
}
