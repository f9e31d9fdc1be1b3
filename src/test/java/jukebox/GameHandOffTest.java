// The hand-off between launcher and game, in one suite: L7 launch, G1 start, G3 buy link, G5 the
// 90-second timer, L8 return and a second launch, G10 exit, and the launcher's gate at 0 plays.
package jukebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Tests run in name order, a_ to e_, because each starts from what the one before left: a_ leaves
 * the game's main menu shown, b_ presses Buy on it, c_ goes on from that menu, and e_ rewrites the
 * saved plays.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameHandOffTest
{
    /**
     * Canvas key codes: Up -1, Down -2, FIRE -5, left soft key -6; KEY0 is the digit 0, character
     * code 48.
     */
    static final int UP = -1, DOWN = -2, FIRE = -5, LSK = -6, KEY0 = 48;
    /** The j2 byte that holds DITW's plays left (index 0 of the launcher's entry for it). */
    static final int PLAYS = 4;
    static final String GC = "DITW.GameCanvas";
    /**
     * urls() counts this text in the captured output, and each Buy is expected to print it once.
     */
    static final String URL_LINE = "following URL: http://localhost:8080/full/DITW";

    @BeforeClass
    public static void startSuite() throws Exception
    {
        // backOnLauncher and e_ call the same start-up again once the launcher is shown anew.
        LauncherJobsTest.startSuite();
    }

    static int plays() throws Exception
    {
        // Reads the launcher's in-memory save, not the record store; the byte is signed, so the
        // result runs from -128 to 127.
        return ((byte[]) Emulator.get("jukebox.Game", "saveData"))[PLAYS];
    }

    static int gc(String field) throws Exception
    {
        // Widening through Number lets byte, short and int statics of GameCanvas be read alike.
        return ((Number) Emulator.get(GC, field)).intValue();
    }

    static boolean waitFor(String field, int value, long ms) throws Exception
    {
        // True only if the field reached value within ms; Emulator.waitFor hands back the last
        // value read either way.
        return Emulator.waitFor(GC, field, value, ms) == value;
    }

    /** Loading's last step waiting for a key: -2 in state 1 (a second launch's logo, state 0, still holds the first one's -2). */
    static boolean waitForPressAKey(long ms) throws Exception
    {
        // Both fields must match in the same 20 ms poll, so a -2 left over from an earlier launch
        // while gameState is still 0 is not taken.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20))
        {
            if (gc("gameState") == 1 && gc("loadingProgress") == -2)
            {
                return true;
            }
        }
        return false;
    }

    static int urls()
    {
        // The log holds everything since start, so counts are cumulative and callers compare
        // against a count taken before acting.
        final String log = Emulator.log();
        int n = 0;
        // Searching again from one past each match counts every occurrence once.
        for (int i = log.indexOf(URL_LINE); i >= 0; i = log.indexOf(URL_LINE, i + 1))
        {
            ++n;
        }
        return n;
    }

    static void waitForUrls(int n) throws InterruptedException
    {
        // Gives up after 200 polls of 50 ms, about 10 s, without failing; callers assert the count
        // themselves.
        for (int i = 0; i < 200 && urls() < n; ++i)
        {
            Thread.sleep(50);
        }
    }

    /** Play on the launcher's menu top, then the game's press-a-key screen, then its main menu. */
    static void launchToMainMenu() throws Exception
    {
        Emulator.press(KEY0);
        // Digit 0 must bring the launcher to screen 1, the one whose FIRE launches the game.
        assertEquals(1, Emulator.screen());
        Emulator.press(FIRE);
        assertNotNull("game not shown", Emulator.waitForCurrent(GC, 5000));
        // The launched entry's index 0 is the save offset of DITW's plays, the same byte plays()
        // reads.
        assertEquals(PLAYS, ((int[]) Emulator.get("jukebox.Game", "currentEntry"))[0]);
        assertTrue("no press-a-key screen", waitForPressAKey(20000));
        // A short wait shows the press-a-key screen holds until a key comes rather than moving on
        // alone.
        Thread.sleep(400);
        assertEquals("left the press-a-key screen without a key", 1, gc("gameState"));
        Emulator.press(FIRE);
        assertTrue("no main menu", waitFor("gameState", 2, 3000));
        assertSame(Emulator.get(GC, "mainMenu"), Emulator.get(GC, "currentMenu"));
    }

    static void backOnLauncher(long ms) throws Exception
    {
        assertNotNull("launcher not back", Emulator.waitForCurrent("jukebox.Game", ms));
        LauncherJobsTest.startSuite();
        assertEquals("launcher's return screen", 1, Emulator.screen());
        // appState reads 3 after a return, where a_ expects 2 while the game runs and e_ expects 0
        // after a refused launch.
        assertEquals(3, ((Number) Emulator.get("jukebox.cMIDlet", "appState")).intValue());
    }

    @Test
    public void a_l7g1PlayLaunchesTheGameItsMainMenuShowsPlaysLeft() throws Exception
    {
        assertEquals(5, plays());
        launchToMainMenu();
        assertEquals(2, ((Number) Emulator.get("jukebox.cMIDlet", "appState")).intValue());
        // The game's volumeLevel field holds the plays count shown in the menu header.
        assertEquals("plays left in the header", 5, gc("volumeLevel"));
        assertEquals("launch uses no play", 5, plays());
    }

    @Test
    public void b_g3BuyHandsTheFullVersionUrlToTheLauncher() throws Exception
    {
        final int before = urls();
        // routeIndex 1 is the highlighted Buy item on the main menu that a_ left shown.
        assertEquals("first item: Buy", 1, gc("routeIndex"));
        Emulator.press(FIRE);
        waitForUrls(before + 1);
        assertEquals(before + 1, urls());
        assertEquals(2, gc("gameState"));
    }

    @Test
    public void c_g5l8TimerUsesOnePlayOnceAndItsEndReturnsToTheLauncher() throws Exception
    {
        Emulator.press(DOWN);
        Emulator.press(FIRE);
        assertTrue("no play", waitFor("gameState", 4, 10000));
        // Polls up to 5 s for the first timer tick to take a play.
        for (int i = 0; i < 100 && plays() == 5; ++i)
        {
            Thread.sleep(50);
        }
        assertEquals("first tick uses up a play", 4, plays());
        // Leaving play for the main menu and playing again goes on with the same 90 s.
        Emulator.press(LSK);
        assertTrue("no pause", waitFor("gameState", 5, 3000));
        // These presses walk from pause to quitMenu and back to the main menu, as the asserts
        // after each step check.
        Emulator.press(UP);
        Emulator.press(UP);
        Emulator.press(FIRE);
        Emulator.ready();
        assertSame(Emulator.get(GC, "quitMenu"), Emulator.get(GC, "currentMenu"));
        Emulator.press(UP);
        Emulator.press(FIRE);
        assertTrue(waitFor("gameState", 2, 3000));
        assertSame(Emulator.get(GC, "mainMenu"), Emulator.get(GC, "currentMenu"));
        final int left = gc("demoTimeLeft");
        Emulator.press(FIRE);
        assertTrue("no play again", waitFor("gameState", 4, 10000));
        // One second lets the timer tick so it can be compared with the value read on the menu.
        Thread.sleep(1000);
        assertTrue("timer runs on, not from 90 s", gc("demoTimeLeft") < left);
        assertEquals("one play per launch", 4, plays());
        // 95 s covers what remains of the 90 s timer, whose end returns to the launcher with no
        // key pressed.
        backOnLauncher(95000);
        assertEquals(4, plays());
    }

    @Test
    public void d_l8g10SecondLaunchWorksAndExitReturnsWithoutUsingAPlay() throws Exception
    {
        launchToMainMenu();
        assertEquals(4, gc("volumeLevel"));
        // A new launch starts a full 90000 ms timer even though c_ ended with its own timer spent.
        assertEquals(90000, gc("demoTimeLeft"));
        final int before = urls();
        Emulator.press(FIRE);
        waitForUrls(before + 1);
        assertEquals("Buy in a second launch", before + 1, urls());
        Emulator.press(UP);
        Emulator.press(FIRE);
        Emulator.ready();
        assertSame(Emulator.get(GC, "levelMenu"), Emulator.get(GC, "currentMenu"));
        Emulator.press(UP);
        Emulator.press(FIRE);
        backOnLauncher(5000);
        assertEquals(4, plays());
    }

    @Test
    public void e_l7NoPlaysLeftPlayOpensTheBuyLinkInstead() throws Exception
    {
        // Sets 0 plays straight in record 1 of store j2; the restart reloads it, as the emulator's
        // in-memory stores outlive the restart.
        final RecordStore j2 = RecordStore.openRecordStore("j2", false);
        final byte[] record = j2.getRecord(1);
        record[PLAYS] = 0;
        j2.setRecord(1, record, 0, record.length);
        j2.closeRecordStore();
        Emulator.restart();
        LauncherJobsTest.startSuite();
        assertEquals(0, plays());
        final int before = urls();
        Emulator.press(KEY0);
        Emulator.press(FIRE);
        waitForUrls(before + 1);
        assertEquals(before + 1, urls());
        // Waiting 1.5 s checks the game canvas never appears at 0 plays.
        assertNull("game launched at 0 plays", Emulator.waitForCurrent(GC, 1500));
        assertEquals(0, ((Number) Emulator.get("jukebox.cMIDlet", "appState")).intValue());
    }
}
