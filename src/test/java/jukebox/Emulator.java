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

    /** Presses and releases a key, holding it for a few frames of the 55 ms loop. */
    public static void press(int keyCode) throws InterruptedException
    {
        display().keyPressed(keyCode);
        Thread.sleep(150);
        display().keyReleased(keyCode);
        Thread.sleep(100);
    }

    /** Taps the screen at x, y: pointer pressed and released there. */
    public static void tap(int x, int y) throws InterruptedException
    {
        display().pointerPressed(x, y);
        Thread.sleep(150);
        display().pointerReleased(x, y);
        Thread.sleep(100);
    }

    /** Reads a static field of a suite class, as the suite's own class loader sees it. */
    public static Object get(String className, String field) throws Exception
    {
        final Field f = midlet.getClass().getClassLoader().loadClass(className).getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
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
