// Board rules of the game, through GameCanvas's own (private static) methods on a 7x7 board.
package DITW;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import junit.framework.TestCase;

public class BoardRulesTest extends TestCase
{
    private static final int EMPTY = 25, BLANK = 26;

    private static Object get(String name) throws Exception
    {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    private static void set(String name, Object value) throws Exception
    {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    private static Object call(String name, Class[] types, Object[] args) throws Exception
    {
        Method m = GameCanvas.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    private static boolean findRuns(int col, int row) throws Exception
    {
        return ((Boolean) call("findRuns", new Class[] {int.class, int.class}, new Object[] {new Integer(col), new Integer(row)})).booleanValue();
    }

    private static int getInt(String name) throws Exception
    {
        return ((Integer) get(name)).intValue();
    }

    /** A board of blank holes (no tile, no run, no move) with the given cells set. */
    private static int[] board(int[] cellsAndTypes) throws Exception
    {
        int[] cells = (int[]) get("cellTypes");
        for (int i = 0; i < 49; i++)
        {
            cells[i] = BLANK;
        }
        for (int i = 0; i < cellsAndTypes.length; i += 2)
        {
            cells[cellsAndTypes[i]] = cellsAndTypes[i + 1];
        }
        return cells;
    }

    public void testFindsHorizontalAndVerticalRuns() throws Exception
    {
        board(new int[] {0, 3, 1, 3, 2, 3, 3, 4, 11, 1, 18, 1, 25, 1, 32, 1});
        set("comboIndex", new Integer(0));
        assertTrue(findRuns(1, 0));
        int[] marks = (int[]) get("cardPairIds");
        assertEquals(1, marks[0]);
        assertEquals(1, marks[2]);
        assertEquals(0, marks[3]);
        assertEquals(3, getInt("comboLength"));
        assertEquals(0, ((int[]) get("runStarts"))[0]);
        assertEquals(2, ((byte[]) get("runTypes"))[0]);
        assertEquals(3, ((int[]) get("runLengths"))[0]);

        // column 4, rows 1..4: a vertical run of four
        assertTrue(findRuns(4, 3));
        assertEquals(4, getInt("comboLength"));
        assertEquals(4, ((byte[]) get("runTypes"))[1]);
        assertEquals(11, ((int[]) get("runStarts"))[1]);

        // a lone tile and an empty slot make no run
        assertFalse(findRuns(3, 0));
        board(new int[] {0, EMPTY, 1, EMPTY, 2, EMPTY});
        assertFalse(findRuns(1, 0));

        // row 0 and column 1 cross at cell 1: both runs count in one call
        board(new int[] {0, 3, 1, 3, 2, 3, 8, 3, 15, 3});
        assertTrue(findRuns(1, 0));
        assertEquals(2, getInt("comboPoints"));
        assertEquals(6, getInt("comboLength"));
        assertEquals(1, ((int[]) get("cardPairIds"))[15]);
    }

    public void testValidAndInvalidSwaps() throws Exception
    {
        // row 0: 0 0 1 0 -> swapping cells 2 and 3 lines up three 0s
        int[] cells = board(new int[] {0, 0, 1, 0, 2, 1, 3, 0});
        assertTrue(((Boolean) call("moveCell", new Class[] {int.class, int.class, int.class, boolean.class},
                new Object[] {new Integer(2), new Integer(2), new Integer(0), Boolean.FALSE})).booleanValue());
        assertEquals(0, cells[2]);
        assertEquals(1, cells[3]);
        assertTrue(findRuns(2, 0));

        // swapping cells 1 and 2 instead lines up nothing
        board(new int[] {0, 0, 1, 0, 2, 1, 3, 0});
        call("moveCell", new Class[] {int.class, int.class, int.class, boolean.class},
                new Object[] {new Integer(2), new Integer(1), new Integer(0), Boolean.FALSE});
        assertFalse(findRuns(1, 0));
        assertFalse(findRuns(2, 0));

        // a blank hole cannot be swapped with
        board(new int[] {0, 0});
        assertFalse(((Boolean) call("moveCell", new Class[] {int.class, int.class, int.class, boolean.class},
                new Object[] {new Integer(2), new Integer(0), new Integer(0), Boolean.FALSE})).booleanValue());
    }

    public void testHintsAndNoMoveState() throws Exception
    {
        board(new int[] {0, 0, 1, 0, 2, 1, 3, 0});
        call("computeHints", new Class[0], new Object[0]);
        assertEquals(2, getInt("possibleMoves"));
        int[] hints = (int[]) get("hintFlags");
        assertEquals(2, hints[2] & 2);
        assertEquals(1, hints[3] & 1);
        assertEquals(0, hints[0]);
        assertTrue(((Boolean) get("boardStable")).booleanValue());

        // no swap makes a line of three: no moves left
        board(new int[] {0, 0, 1, 0, 2, 1, 3, 2});
        call("computeHints", new Class[0], new Object[0]);
        assertEquals(0, getInt("possibleMoves"));
    }

    public void testTilesFallIntoEmptySlotsAndTheTopIsRefilled() throws Exception
    {
        // column 0: type 3 on row 4, type 2 on row 5, row 6 cleared
        int[] cells = board(new int[] {0, EMPTY, 7, EMPTY, 14, EMPTY, 21, EMPTY, 28, 3, 35, 2, 42, EMPTY});
        set("gameMode", new Integer(0));
        call("dropCells", new Class[0], new Object[0]);
        assertEquals(2, cells[42]);
        assertEquals(3, cells[35]);
        for (int row = 0; row < 5; row++)
        {
            int t = cells[row * 7];
            assertTrue("row " + row + " refilled with a tile, got " + t, t >= 0 && t < 6);
        }
        // blank holes elsewhere stay as they are
        assertEquals(BLANK, cells[1]);

        // mode 4 does not refill: the slots above stay empty
        cells = board(new int[] {0, EMPTY, 7, EMPTY, 14, EMPTY, 21, EMPTY, 28, 3, 35, 2, 42, EMPTY});
        set("gameMode", new Integer(4));
        call("dropCells", new Class[0], new Object[0]);
        assertEquals(2, cells[42]);
        assertEquals(EMPTY, cells[0]);
        set("gameMode", new Integer(0));
    }
}
