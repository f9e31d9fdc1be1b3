// First test: the suite starts in MicroEmulator and the launcher's Game canvas becomes current.
package jukebox;

import junit.framework.TestCase;

public class LauncherStartTest extends TestCase
{
    public void testGameCanvasBecomesCurrent() throws Exception
    {
        final Object midlet = Emulator.start();
        assertNotNull("no MIDlet started", midlet);
        assertEquals("org.microemu.app.classloader.MIDletClassLoader", midlet.getClass().getClassLoader().getClass().getName());
        // javax.* comes from the emulator's class path only: the M3G stand-in must be reachable there.
        assertNotNull(midlet.getClass().getClassLoader().loadClass("javax.microedition.m3g.Loader"));
        assertNotNull("Game is not current", Emulator.waitForCurrent("jukebox.Game", 5000));
        Thread.sleep(500);
        assertNotNull("the loop thread ended", Emulator.get("jukebox.Game", "thread"));
        assertTrue("exception from project code:\n" + Emulator.log(), Emulator.log().indexOf("at jukebox.") < 0);
    }
}
