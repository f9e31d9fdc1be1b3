/*
 * Holds two shared long arrays. The first has seventeen key values: seven negatives, then 48
 * through 57.
 */
package jukebox;

public interface KeyCodes {
    static long[] specialKeys = (new long[] {
        -1L,
        -2L,
        -3L,
        -5L,
        -4L,
        -6L,
        -7L,
        48L,
        49L,
        50L,
        51L,
        52L,
        53L,
        54L,
        55L,
        56L,
        57L
        });

    /**
     * The first seventeen masks are the single bits 0x1 to 0x10000. The last seven combine several
     * of those bits; 0x1FFFF sets all seventeen.
     */
    public static long[] bitFlags = new long[] {
        0x1L,
        0x2L,
        0x4L,
        0x8L,
        0x10L,
        0x20L,
        0x40L,
        0x80L,
        0x100L,
        0x200L,
        0x400L,
        0x800L,
        0x1000L,
        0x2000L,
        0x4000L,
        0x8000L,
        0x10000L,
        0x804,
        0x2010,
        0x1FFFF,
        0x201,
        0x8002,
        0x1008,
        0x1028,
    };
}
