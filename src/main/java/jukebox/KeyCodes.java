package jukebox;

public interface KeyCodes {
    /**
     * Key codes: negative values are the directional and soft keys, 48 to 57 are digit keys 0 to
     * 9.
     */
    static long[] specialKeys = (new long[] {
        (long) -1L,
        (long) -2L,
        (long) -3L,
        (long) -5L,
        (long) -4L,
        (long) -6L,
        (long) -7L,
        (long) 48L,
        (long) 49L,
        (long) 50L,
        (long) 51L,
        (long) 52L,
        (long) 53L,
        (long) 54L,
        (long) 55L,
        (long) 56L,
        (long) 57L
        });

    /**
     * One bit per entry of specialKeys; the later entries combine several bits, e.g. 0x804 is bits
     * 2 and 11.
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
