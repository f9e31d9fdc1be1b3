// Launcher jobs L3 language, kept in record store j2 across a restart, and L9 exit.
package jukebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name order runs l3 before l9, which matters because l9 destroys the MIDlet that l3 needs
 * running.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LauncherRestartTest
{
    static final int DOWN = -2, RIGHT = -4, FIRE = -5, RSK = -7;

    @BeforeClass
    public static void startSuite() throws Exception
    {
        // Reuses the other suite's start-up wait: Game current, the loading gauge finished and the
        // menu texts filled in.
        LauncherJobsTest.startSuite();
    }

    @Test
    public void l3GermanChosenKeptAfterRestart() throws Exception
    {
        assertEquals("GAME COLLECTION", LauncherJobsTest.text(LauncherJobsTest.node(1, 0)));
        Emulator.press(DOWN);
        Emulator.press(DOWN);
        Emulator.press(FIRE);                        // Options
        Emulator.press(RIGHT);
        // RIGHT moves the options index from 0 (English) to 1 (German), and FIRE picks it, so
        // currentSetting becomes 1.
        Emulator.press(FIRE);                        // Language: German
        Emulator.press(RSK);
        assertEquals((byte) 1, Emulator.get("jukebox.Game", "currentSetting"));
        assertEquals("SPIELESAMMLUNG", LauncherJobsTest.text(LauncherJobsTest.node(1, 0)));

        Emulator.restart();
        // The same start-up wait after the restart; the German title then shows the setting was
        // read back from record store j2.
        LauncherJobsTest.startSuite();
        assertEquals(1, Emulator.screen());
        assertEquals((byte) 1, Emulator.get("jukebox.Game", "currentSetting"));
        assertEquals("SPIELESAMMLUNG", LauncherJobsTest.text(LauncherJobsTest.node(1, 0)));
    }

    @Test
    public void l9ExitEndsTheMidlet() throws Exception
    {
        final MIDlet midlet = Emulator.start();
        // Key 0 puts the menu at item 0, and five DOWN presses reach Exit at index 5.
        Emulator.press(48);
        for (int i = 0; i < 5; ++i)
        {
            Emulator.press(DOWN);
        }
        Emulator.display().keyPressed(FIRE);         // Exit: the suite ends before the key is up
        // Waits up to 5 s (100 × 50 ms) until the loop thread is cleared and the current MIDlet is
        // no longer this one.
        for (int i = 0; i < 100 && (Emulator.get("jukebox.Game", "thread") != null || org.microemu.MIDletBridge.getCurrentMIDlet() == midlet); ++i)
        {
            Thread.sleep(50);
        }
        assertNull("the loop still runs", Emulator.get("jukebox.Game", "thread"));
        assertNotSame("the MIDlet was not destroyed", midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
    }
}
