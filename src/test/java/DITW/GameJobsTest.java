// Game jobs G2 menus, G7 sound, G8 tips, G9 about, G4 play and G6 pause, by keypad from the launcher in one suite.
package DITW;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import jukebox.Emulator;
import jukebox.LauncherJobsTest;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameJobsTest
{
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7, HASH = 35;

    static Object get(String field) throws Exception
    {
        return Emulator.get("DITW.GameCanvas", field);
    }

    static int num(String field) throws Exception
    {
        return ((Number) get(field)).intValue();
    }

    static void set(String field, Object value) throws Exception
    {
        Emulator.set("DITW.GameCanvas", field, value);
    }

    /** Waits up to ms for an int field to hold value; returns what it holds then. */
    static int waitFor(String field, int value, long ms) throws Exception
    {
        return Emulator.waitFor("DITW.GameCanvas", field, value, ms);
    }

    static void assertMenu(String menu, int index) throws Exception
    {
        assertSame(menu, get(menu), get("currentMenu"));
        assertEquals(index, num("routeIndex"));
    }

    /** Launcher: Play starts the game; its loading ends on "press any key", a key opens the main menu. */
    @BeforeClass
    public static void startGame() throws Exception
    {
        LauncherJobsTest.startSuite();
        Emulator.press(FIRE);
        assertNotNull("the game did not start", Emulator.waitForCurrent("DITW.GameCanvas", 10000));
        assertEquals("no press-a-key screen", -2, waitFor("loadingProgress", -2, 20000));
        Emulator.press(FIRE);
        assertEquals(2, waitFor("gameState", 2, 2000));
        assertMenu("mainMenu", 1);
    }

    @Test
    public void g2MenuMovesWrapsChoosesAndGoesBackLockedItemsDoNothing() throws Exception
    {
        Emulator.press(UP);
        assertMenu("mainMenu", 8);                   // wraps to Exit
        Emulator.press(DOWN);
        Emulator.press(DOWN);
        Emulator.press(DOWN);
        assertMenu("mainMenu", 3);                   // Game modes: padlocked
        assertNotNull("no padlock drawn", get("lockImage"));
        Emulator.press(FIRE);
        Emulator.ready();                            // a chosen item runs 3 frames later
        Emulator.press(DOWN);
        Emulator.press(FIRE);                        // Extras: padlocked
        Emulator.ready();
        assertEquals(2, num("gameState"));
        assertMenu("mainMenu", 4);
        Emulator.press(DOWN);
        Emulator.press(FIRE);
        Emulator.ready();
        assertMenu("helpMenu", 1);                   // Options
        Emulator.press(RSK);
        assertMenu("mainMenu", 5);
        Emulator.press(UP);
        Emulator.press(UP);
        Emulator.press(UP);
        Emulator.press(UP);
    }

    @Test
    public void g7SoundOptionSwitchesSoundAndTheLauncherFollows() throws Exception
    {
        for (int i = 0; i < 4; ++i)
        {
            Emulator.press(DOWN);
        }
        Emulator.press(FIRE);
        Emulator.ready();
        assertMenu("helpMenu", 1);
        final boolean before = ((Boolean) get("soundEnabled")).booleanValue();
        for (int i = 1; i <= 2; ++i)
        {
            Emulator.press(FIRE);
            Emulator.ready();
            assertEquals(before ^ (i == 1), ((Boolean) get("soundEnabled")).booleanValue());
            assertEquals(get("soundEnabled"), Emulator.get("jukebox.Game", "soundEnabled"));
        }
        Emulator.press(RSK);
        assertMenu("mainMenu", 5);
        for (int i = 0; i < 4; ++i)
        {
            Emulator.press(UP);
        }
    }

    /** Opens the info screen of main-menu item index: 12 with its type. */
    static void openInfo(int index, int type) throws Exception
    {
        for (int i = 1; i < index; ++i)
        {
            Emulator.press(DOWN);
        }
        Emulator.press(FIRE);
        assertEquals(12, waitFor("gameState", 12, 1000));
        Emulator.frames(2);                          // a frame painted
        assertEquals(type, num("itemId"));
        assertEquals(0, num("selectedEntry"));
    }

    static void backToMenuTop(int index) throws Exception
    {
        Emulator.press(RSK);
        assertEquals(2, num("gameState"));
        assertMenu("mainMenu", index);
        for (int i = 1; i < index; ++i)
        {
            Emulator.press(UP);
        }
    }

    @Test
    public void g8TipsPagesTurnBothWaysAndBackReturns() throws Exception
    {
        openInfo(6, 0);
        assertEquals(16, num("currentItem"));
        assertEquals("How to play", 191, num("titleIndex"));
        Emulator.press(RIGHT);
        assertEquals(1, num("selectedEntry"));
        Emulator.frames(2);
        assertEquals("Tips", 192, num("titleIndex"));
        Emulator.press(LEFT);
        Emulator.press(LEFT);
        assertEquals("wraps to the last page", 15, num("selectedEntry"));
        backToMenuTop(6);
    }

    @Test
    public void g9AboutHasAPagePerStarSeparatedBlock() throws Exception
    {
        openInfo(7, 3);
        assertEquals(3, num("currentItem"));
        Emulator.press(RIGHT);
        Emulator.press(RIGHT);
        assertEquals(2, num("selectedEntry"));
        Emulator.press(RIGHT);
        assertEquals(0, num("selectedEntry"));
        backToMenuTop(7);
    }

    static final int[] KEYS = {0, LEFT, RIGHT, UP, DOWN}, STEP = {0, -1, 1, -7, 7};

    /** Moves the cursor to cell (col + row * 7) by the direction keys. */
    static void cursorTo(int cell) throws Exception
    {
        while (num("cursorCol") != cell % 7)
        {
            Emulator.press(num("cursorCol") < cell % 7 ? RIGHT : LEFT);
        }
        while (num("cursorRow") != cell / 7)
        {
            Emulator.press(num("cursorRow") < cell / 7 ? DOWN : UP);
        }
    }

    /** Picks the cursor's tile and swaps it in direction d (1 left, 2 right, 3 up, 4 down). */
    static void swap(int cell, int d) throws Exception
    {
        cursorTo(cell);
        waitFor("inputLock", 0, 1000);               // the cursor eases to its cell first
        Emulator.press(FIRE);
        assertEquals(1, waitFor("playState", 1, 1000));
        assertEquals("the cursor's tile picked", cell, num("firstPick"));
        Emulator.press(KEYS[d]);
    }

    /** Waits up to ms for playState to hold value, turning the pages of a tutorial that a cascade opens (a special tile's first showing). */
    static int waitForPlay(int value, long ms) throws Exception
    {
        for (long end = System.currentTimeMillis() + ms; num("playState") != value && System.currentTimeMillis() < end; Thread.sleep(50))
        {
            if (num("messageMode") == 2 && num("overlayPhase") == 2)
            {
                Emulator.press(FIRE);
            }
        }
        return num("playState");
    }

    /** Tells the game its board changed, as its own cascades do: state 0 then checks it again. */
    static void boardChanged() throws Exception
    {
        set("boardStable", Boolean.FALSE);
    }

    /** State 0's first frame after a change marks the board's hints and counts its moves. */
    static void waitForStableBoard() throws Exception
    {
        for (long end = System.currentTimeMillis() + 2000; !((Boolean) get("boardStable")).booleanValue() && System.currentTimeMillis() < end; )
        {
            Thread.sleep(20);
        }
    }

    static int pixel(int x, int y) throws Exception
    {
        final int[] rgb = new int[1];
        ((javax.microedition.lcdui.Image) get("backBuffer")).getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }

    @Test
    public void g4PlayBoardGoalCursorSwapsHintPeekAndShuffle() throws Exception
    {
        Emulator.press(DOWN);
        Emulator.press(FIRE);                        // Play: demo mode 7
        assertEquals(4, waitFor("gameState", 4, 5000));
        assertEquals("the board falls in, then the goal panel", 45, waitFor("playState", 45, 5000));
        Emulator.press(FIRE);
        assertEquals(0, waitFor("playState", 0, 1000));
        Emulator.frames(2);
        final int x = num("boardX") + 1, y = num("boardY") + 1;
        assertEquals("the goal panel's band stays in the back buffer", pixel(x, y), pixel(x, y + 4 * 32));

        final int col = num("cursorCol");
        Emulator.press(RIGHT);
        assertEquals(col + 1, num("cursorCol"));

        // a swap the hints mark as useful clears a run and scores
        final int[] cells = (int[]) get("cellTypes"), hints = (int[]) get("hintFlags");
        int cell = 0, d = 0;
        while (hints[cell] == 0)
        {
            ++cell;
        }
        while ((hints[cell] & 1 << d) == 0)
        {
            ++d;
        }
        swap(cell, d + 1);
        assertEquals(0, waitForPlay(0, 15000));
        assertTrue("no score", num("levelScore") > 0);
        waitForStableBoard();

        // a swap of two tiles no hint marks is swapped back
        for (cell = 0; cell < 42 && (hints[cell] & 8) != 0 | (hints[cell + 7] & 4) != 0 | cells[cell] > 5 | cells[cell + 7] > 5; ++cell)
        {
        }
        final int[] before = (int[]) cells.clone();
        swap(cell, 4);
        assertEquals("swapped back on " + java.util.Arrays.toString(before), 10, waitFor("playState", 10, 1000));
        assertEquals(0, waitFor("playState", 0, 2000));
        assertTrue(java.util.Arrays.equals(before, cells));

        // peek: # held hides the tiles, released they are drawn again
        Emulator.display().keyPressed(HASH);
        Emulator.frames(2);
        assertTrue((Boolean) get("frozen"));
        Emulator.display().keyReleased(HASH);
        Emulator.frames(4);                          // the release frame, then two paints
        assertFalse((Boolean) get("frozen"));
        final int[] drawn = (int[]) get("cellDrawState");
        for (int i = 0; i < 49; ++i)
        {
            if (i != num("firstPick") && (cells[i] & 0x1000) == 0)   // those the game checks again every frame
            {
                assertEquals("cell " + i + " (type " + cells[i] + ") not drawn again", 1, drawn[i]);
            }
        }

        // idle: a hint after 150 frames (dropped when it touches the cursor's cell)
        for (final int start = num("frameCounter"); num("hintTimer") == 0 && num("frameCounter") - start < 170; )
        {
            Thread.sleep(20);
        }
        final int cursor = num("cursorCol") + num("cursorRow") * 7;
        assertTrue("no hint", num("hintTimer") > 0 || num("hintCellA") == cursor || num("hintCellB") == cursor);

        // no move left: the board shuffles into one with moves
        for (int i = 0; i < 49; ++i)
        {
            cells[i] = (i % 7 + 2 * (i / 7)) % 6;
        }
        boardChanged();
        assertEquals(17, waitFor("playState", 17, 1000));
        assertEquals(0, waitFor("playState", 0, 8000));
        waitForStableBoard();
        assertEquals(0, num("playState"));
        assertTrue("no move after the shuffle", num("possibleMoves") > 0);
    }

    /**
     * Deals the no-move board (col + 2 row) % 6 with the given cells changed and no bonus cells, once
     * play rests in state 0, and deals again if a cascade still running writes over it.
     */
    static int[] board(int[] cellsAndTypes) throws Exception
    {
        final int[] deal = new int[49];
        for (int i = 0; i < 49; ++i)
        {
            deal[i] = (i % 7 + 2 * (i / 7)) % 6;
        }
        for (int i = 0; i < cellsAndTypes.length; i += 2)
        {
            deal[cellsAndTypes[i]] = cellsAndTypes[i + 1];
        }
        final int[] cells = (int[]) get("cellTypes");
        for (int tries = 0; tries < 5; ++tries)
        {
            assertEquals(0, waitForPlay(0, 8000));
            waitForStableBoard();                    // computeHints tries swaps in cellTypes itself
            System.arraycopy(deal, 0, cells, 0, 49);
            java.util.Arrays.fill((int[]) get("cellBonus"), -1);   // no bonus cells (they multiply points)
            boardChanged();
            waitForStableBoard();
            if (num("playState") == 0 && java.util.Arrays.equals(deal, cells))
            {
                return cells;
            }
        }
        throw new AssertionError("the game did not take the dealt board");
    }

    /** Whether a cell of type (mask 0: equal to) turns up within 3 s. */
    static boolean turnsUp(int[] cells, int mask, int type) throws Exception
    {
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(20))
        {
            for (int i = 0; i < 49; ++i)
            {
                if (mask != 0 ? (cells[i] & mask) != 0 : cells[i] == type)
                {
                    return true;
                }
            }
        }
        return false;
    }

    /** Swaps, then returns the first points added: those of the swap's own runs, before any cascade. */
    static int swapScores(int cell, int d) throws Exception
    {
        final int before = num("levelScore");
        swap(cell, d);
        for (long end = System.currentTimeMillis() + 2000; num("levelScore") == before && System.currentTimeMillis() < end; )
        {
            Thread.sleep(10);
        }
        return num("levelScore") - before;
    }

    /** Scoring: a step's runs of length L each count 4^(L-3), times the number of runs, times scoreBase. */
    @Test
    public void g4SpecialTilesFromFourOrFiveInARowAndTwoRunsAtOnce() throws Exception
    {
        int[] cells = board(new int[] {1, 0, 3, 0, 9, 0});          // row 0: 0 0 2 0, a 0 below the 2
        set("tutorialsShown", 0);                                            // no tutorial shown yet
        set("levelTutorialsShown", 0);
        assertEquals(4 * num("scoreBase"), swapScores(9, 3));
        assertTrue("no line blast from four in a row", turnsUp(cells, 0x1000, 0));
        assertEquals("the line blast's tutorial", 2, waitFor("overlayPhase", 2, 3000));
        assertEquals("Line blast", get("dialogTitle"));
        Emulator.frames(2);
        assertFalse("the tutorial box is not drawn", (Boolean) get("dialogDirty"));

        cells = board(new int[] {1, 0, 3, 0, 4, 0, 9, 0});          // row 0: 0 0 2 0 0
        assertEquals(16 * num("scoreBase"), swapScores(9, 3));
        assertTrue("no colour changer from five in a row", turnsUp(cells, 0x80, 0));
        board(new int[] {2, 0x80});                                  // a colour changer over a 2
        swap(2, 4);
        assertEquals("the colour changer recolours", 14, waitFor("playState", 14, 1000));

        cells = board(new int[] {1, 0, 3, 0, 9, 0});               // row 0: 0 0 2 0, column 2: 2 0 0
        assertEquals("two runs of 3: (1 + 1) * 2", 4 * num("scoreBase"), swapScores(3, 1));
        assertTrue("no wildcard from two runs at once", turnsUp(cells, 0, 21));
    }

    @Test
    public void g6PauseResumeOptionsGoalTipsLockedItemsAndMainMenu() throws Exception
    {
        Emulator.press(LSK);
        assertEquals(5, num("gameState"));
        assertMenu("ingameMenu", 1);
        Emulator.press(DOWN);
        Emulator.press(FIRE);                        // Resume
        assertEquals(4, waitFor("gameState", 4, 1000));

        Emulator.press(LSK);
        Emulator.press(DOWN);
        Emulator.press(DOWN);
        Emulator.press(FIRE);
        Emulator.ready();
        assertMenu("helpMenu", 1);                   // Options
        Emulator.press(RSK);
        assertMenu("ingameMenu", 3);
        Emulator.press(DOWN);
        Emulator.press(FIRE);
        Emulator.ready();
        assertMenu("confirmMenu", 1);                // Goal: Back / Tips
        Emulator.press(LSK);
        assertEquals(19, num("gameState"));
        Emulator.press(RIGHT);
        Emulator.frames(2);
        assertEquals("the page's own category", 192, num("titleIndex"));
        Emulator.press(RSK);
        assertSame(get("confirmMenu"), get("currentMenu"));
        Emulator.press(RSK);
        assertMenu("ingameMenu", 4);

        // Restart (33) is hidden in this mode; Change mode (34) is padlocked and does nothing
        assertTrue((((int[]) get("ingameMenu"))[5] & 0x20000) != 0);
        Emulator.press(DOWN);
        assertMenu("ingameMenu", 6);
        Emulator.press(FIRE);
        Emulator.ready();
        assertEquals(5, num("gameState"));
        assertMenu("ingameMenu", 6);

        Emulator.press(DOWN);
        Emulator.press(FIRE);
        Emulator.ready();
        assertMenu("quitMenu", 2);                   // Main menu? No
        Emulator.press(RSK);
        assertMenu("ingameMenu", 7);
        Emulator.press(FIRE);
        Emulator.ready();
        Emulator.press(UP);
        Emulator.press(FIRE);                        // Yes
        assertEquals(2, waitFor("gameState", 2, 1000));
        assertSame(get("mainMenu"), get("currentMenu"));
        while (num("routeIndex") != 1)
        {
            Emulator.press(UP);
        }
    }
}
