// The rules the launcher jobs rest on: key, ticker, saved-byte and plain-variable conditions, command
// 9's injected key, action 6, the pointer hit test of a scrolled list, the plays-left gate, and the
// resource cache's release pass.
package jukebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class LauncherRulesTest
{
    static final int UP = -1, LSK = -6, RSK = -7, KEY0 = 48, KEY2 = 50, KEY8 = 56;

    @BeforeClass
    public static void startSuite() throws Exception
    {
        LauncherJobsTest.startSuite();
    }

    @Before
    public void onMenuTop() throws Exception
    {
        Emulator.press(KEY0);
        assertEquals(1, Emulator.screen());
        assertEquals(0, LauncherJobsTest.var(0));
    }

    @Test
    public void heldKeyActsOncePerPressDigitsAsArrowsSoftKeyInjectsFire() throws Exception
    {
        // Held over several frames, each press moves one step: a met key condition clears its key.
        Emulator.display().keyPressed(KEY8);
        Thread.sleep(400);
        Emulator.display().keyReleased(KEY8);
        Thread.sleep(100);
        assertEquals(1, LauncherJobsTest.var(0));
        Emulator.press(KEY8);
        Emulator.press(KEY2);
        assertEquals(1, LauncherJobsTest.var(0));
        Emulator.press(KEY8);
        Emulator.press(LSK);                          // command 9: a press of FIRE on Options
        assertEquals(2, Emulator.screen());
        Emulator.press(RSK);
    }

    @Test
    public void tickerHidesHintForThreeSecondsAfterScreenSwitch() throws Exception
    {
        Emulator.press(KEY8);
        Emulator.press(KEY8);
        Emulator.press(-5);                           // Options
        Emulator.press(RSK);                          // back: a screen switch restarts the ticker
        final Object hint = LauncherJobsTest.node(1, 6);
        assertFalse("hint shown before 3 s", ((boolean[][]) Emulator.get(hint, "enabledFlags"))[0][1]);
        Thread.sleep(3300);
        assertTrue("hint still hidden after 3 s", ((boolean[][]) Emulator.get(hint, "enabledFlags"))[0][1]);
    }

    @Test
    public void tapOnAnotherCellOfScrolledListSelectsIt() throws Exception
    {
        Emulator.press(UP);                           // wraps to Exit, the list scrolls up by 60
        assertEquals(5, LauncherJobsTest.var(0));
        Emulator.tap(120, 195);                       // Help, now drawn at y 180..210
        assertEquals(4, LauncherJobsTest.var(0));
        assertEquals(1, Emulator.screen());
    }

    @Test
    public void noPlaysLeftPlayOpensBuyLinkAndDoesNotLaunch() throws Exception
    {
        final byte[] save = (byte[]) Emulator.get("jukebox.Game", "saveData");
        final byte plays = save[4];
        final Object game = Emulator.display().getCurrent();
        final String url = "following URL: " + Emulator.start().getAppProperty("Full-Version-URL-DITW");
        final int links = count(url);
        try
        {
            save[4] = 0;                              // DITW's saved plays left
            Emulator.press(-5);                       // FIRE on Play
            for (int i = 0; i < 40 && count(url) == links; ++i)
            {
                Thread.sleep(50);
            }
            assertEquals("no buy link", links + 1, count(url));
            assertEquals("launched", 0, Emulator.get("jukebox.cMIDlet", "appState"));
            assertSame(game, Emulator.display().getCurrent());
            assertEquals(1, Emulator.screen());
        }
        finally
        {
            save[4] = plays;
        }
    }

    @Test
    public void conditionOnPlainVariableComparesItsValue() throws Exception
    {
        final Object loaded = ((Object[][]) Emulator.get("jukebox.Event", "entries"))[4][7];   // LOADED: DONE == "1"
        final int[] data = (int[]) Emulator.get(loaded, "data");
        final int variable = data[0];
        final int[] vars = (int[]) Emulator.get("jukebox.Event", "vars");
        final Method evaluate = Emulator.suiteClass("jukebox.Event").getMethod("evaluate", int.class, boolean.class);
        hideLauncher(true);
        try
        {
            data[0] = 10;                             // MENU: the plain variable of the menu index, at 0
            assertEquals(Boolean.FALSE, evaluate.invoke(null, 7, false));
            vars[0] = 1;
            assertEquals(Boolean.TRUE, evaluate.invoke(null, 7, false));
        }
        finally
        {
            data[0] = variable;
            vars[0] = 0;
            hideLauncher(false);
        }
    }

    @Test
    public void releasePassFreesEveryQueuedEntry() throws Exception
    {
        final Class<?> cache = Emulator.suiteClass("jukebox.ResourceCache");
        final Method unload = cache.getMethod("unloadUnused", boolean.class);
        hideLauncher(true);
        try
        {
            cache.getMethod("resetStates", boolean.class).invoke(null, false);   // every entry queued for release
            final int[][] states = (int[][]) Emulator.get("jukebox.ResourceCache", "states");
            int entries = 0;
            for (int[] set : states)
            {
                entries += set.length;
            }
            for (int i = 0; i < entries; ++i)
            {
                unload.invoke(null, false);           // one entry a call, as a gauge does
            }
            for (int set = 0; set < states.length; ++set)
            {
                for (int entry = 0; entry < states[set].length; ++entry)
                {
                    assertTrue("entry " + entry + " of set " + set + " not released", states[set][entry] != -2);
                }
            }
        }
        finally
        {
            cache.getMethod("resetStates", boolean.class).invoke(null, true);    // loaded again, as at the start
            unload.invoke(null, true);
            hideLauncher(false);
        }
    }

    /** Hides the launcher's canvas as the phone does (its loop waits, so Event and the cache are the test's alone), or shows it again. */
    static void hideLauncher(boolean hide) throws Exception
    {
        final Object game = Emulator.display().getCurrent();
        game.getClass().getMethod(hide ? "hideNotify" : "showNotify").invoke(game);
        Thread.sleep(hide ? 300 : 0);
    }

    static int count(String s)
    {
        int n = 0;
        for (int i = Emulator.log().indexOf(s); i >= 0; i = Emulator.log().indexOf(s, i + 1))
        {
            ++n;
        }

        return n;
    }
}
