// Launcher jobs L1 start, L2 lists, L4 sound, L5 carousel and L6 buy link, by keypad and pointer in one suite.
package jukebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LauncherJobsTest
{
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, RSK = -7, KEY0 = 48, KEY1 = 49;

    @BeforeClass
    public static void startSuite() throws Exception
    {
        Emulator.start();
        assertNotNull("Game is not current", Emulator.waitForCurrent("jukebox.Game", 5000));
        for (int i = 0; i < 200 && !(Boolean.TRUE.equals(Emulator.get("jukebox.WidgetNode", "finished")) && Emulator.screen() == 1 && Emulator.get(node(1, 0), "values") != null && text(node(1, 0)) != null); ++i)
        {
            Thread.sleep(50);
        }
    }

    /** Plain variables: 0 the menu index, 1 the options index, 2 the card index. */
    static int var(int slot) throws Exception
    {
        return ((int[]) Emulator.get("jukebox.Event", "vars"))[slot];
    }

    /** Child i of the root node of a screen (0 loading, 1 menu, 2 options, 3 cards, 4 help). */
    static Object node(int screen, int i) throws Exception
    {
        return ((Object[]) Emulator.get(((Object[]) Emulator.get("jukebox.Game", "nodes"))[screen], "children"))[i];
    }

    static String text(Object node) throws Exception
    {
        return (String) ((Object[]) Emulator.get(node, "values"))[0];
    }

    /** Every test starts on the menu at its first item (key 0 jumps there). */
    @Before
    public void onMenuTop() throws Exception
    {
        Emulator.press(KEY0);
        assertEquals(1, Emulator.screen());
        assertEquals(0, var(0));
    }

    @Test
    public void l1LoadingGaugeThenMenuWithItsTexts() throws Exception
    {
        assertTrue("the loading gauge did not finish", (Boolean) Emulator.get("jukebox.WidgetNode", "finished"));
        assertEquals("loading popped, menu alone on the stack", 1, Emulator.get("jukebox.Game", "stackSize"));
        assertEquals("GAME COLLECTION", text(node(1, 0)));   // case 1: upper
        assertEquals("version 1.0.0", text(node(1, 3)));     // %* = MIDlet-Version, case 2: lower
        assertEquals("Plays left: 5", text(node(1, 4)));     // %* = saved byte 4, case 3: first letter
        assertEquals("Select", text(node(1, 7)));            // case 4: each word
        assertTrue("exception from project code:\n" + Emulator.log(), Emulator.log().indexOf("at jukebox.") < 0);
    }

    @Test
    public void l2ListKeysWrapAndFirePushesAndBackPops() throws Exception
    {
        Emulator.press(DOWN);
        assertEquals(1, var(0));
        Emulator.press(UP);
        Emulator.press(UP);
        assertEquals("Up from the first item wraps to the last", 5, var(0));
        Emulator.press(DOWN);
        assertEquals("Down from the last item wraps to the first", 0, var(0));
        Emulator.press(DOWN);
        Emulator.press(DOWN);
        Emulator.press(FIRE);
        assertEquals("Options pushed", 2, Emulator.screen());
        assertEquals(2, Emulator.get("jukebox.Game", "stackSize"));
        Emulator.press(RSK);
        assertEquals("back: options popped, menu pushed again", 1, Emulator.screen());
        assertEquals(1, Emulator.get("jukebox.Game", "stackSize"));
        assertEquals(2, var(0));
    }

    @Test
    public void l2ListPointerSelectsThenConfirms() throws Exception
    {
        Emulator.tap(120, 225);                      // cell 3 (Cards): y 210..240
        assertEquals(3, var(0));
        assertEquals(1, Emulator.screen());
        Emulator.tap(120, 225);                      // the current cell: as FIRE
        Emulator.frames(2);                          // frames for the injected FIRE
        assertEquals("Cards pushed", 3, Emulator.screen());
        Emulator.tap(200, 308);                      // the "back" soft key text
        assertEquals(1, Emulator.screen());
    }

    @Test
    public void l4SoundOnPlaysAndOffDoesNot() throws Exception
    {
        Emulator.press(DOWN);
        Emulator.press(DOWN);
        Emulator.press(FIRE);
        assertEquals(2, Emulator.screen());
        for (int i = 1; i <= 2; ++i)                 // English, German, Sound on: a slide each
        {
            Emulator.press(RIGHT);
            assertTrue("no slide", (Boolean) Emulator.get("jukebox.Game", "transitioning"));
            Emulator.ready();
            assertEquals(i, var(1));
        }
        Emulator.press(FIRE);
        assertTrue((Boolean) Emulator.get("jukebox.Game", "soundEnabled"));
        // No audio device here: the MIDI player is made (its start fails quietly), no sound is heard.
        assertNotNull("no player made for the MIDI entry", waitForPlayer(0, true));
        Emulator.press(RIGHT);
        Emulator.press(FIRE);
        assertFalse((Boolean) Emulator.get("jukebox.Game", "soundEnabled"));
        Emulator.press(RSK);
        Emulator.press(KEY1);                        // the WAV entry: not played with sound off
        assertEquals(null, waitForPlayer(1, true));
        Emulator.press(FIRE);                        // Options again, back to Sound on
        Emulator.press(LEFT);
        Emulator.ready();
        Emulator.press(FIRE);
        Emulator.press(RSK);
        Emulator.press(KEY1);                        // the WAV entry: one player at most, so the MIDI one closes
        assertEquals("the MIDI player is still open", null, waitForPlayer(0, false));
    }

    /** Waits up to 2 s for the player of a sound entry to be open (or closed); returns it then. */
    static Object waitForPlayer(int entry, boolean open) throws Exception
    {
        for (int i = 0; i < 40 && (((Object[]) Emulator.get("jukebox.Game", "players"))[entry] != null) != open; ++i)
        {
            Thread.sleep(50);
        }

        return ((Object[]) Emulator.get("jukebox.Game", "players"))[entry];
    }

    @Test
    public void l5CarouselTurnsRightAndLeft() throws Exception
    {
        for (int i = 0; i < 3; ++i)
        {
            Emulator.press(DOWN);
        }
        Emulator.press(FIRE);
        assertEquals(3, Emulator.screen());
        assertEquals(0, var(2));
        Emulator.press(RIGHT);
        waitForCard(1);                              // the turn, then the fade of the list under it
        assertEquals("Right turns to the next card", 1, var(2));
        assertEquals("the list follows the carousel", 1, ((int[]) Emulator.get(node(3, 2), "state"))[2]);
        Emulator.press(LEFT);
        waitForCard(0);
        assertEquals("Left turns back", 0, var(2));
        Emulator.press(RSK);
        assertEquals(1, Emulator.screen());
    }

    static void waitForCard(int card) throws Exception
    {
        for (long end = System.currentTimeMillis() + 5000; (var(2) != card || ((int[]) Emulator.get(node(3, 2), "state"))[2] != card) && System.currentTimeMillis() < end; )
        {
            Thread.sleep(20);
        }
        Emulator.ready();
    }

    @Test
    public void l6BuyOpensFullVersionUrl() throws Exception
    {
        Emulator.press(DOWN);
        Emulator.press(FIRE);
        final String url = Emulator.start().getAppProperty("Full-Version-URL-DITW");
        assertNotNull(url);
        for (int i = 0; i < 40 && Emulator.log().indexOf("following URL: " + url) < 0; ++i)
        {
            Thread.sleep(50);
        }
        assertTrue("platformRequest did not get " + url, Emulator.log().indexOf("following URL: " + url) >= 0);
        assertEquals(1, Emulator.screen());
    }
}
