/*
 * Holds one shared byte array of five entries: -1, then four 5s.
 */
package jukebox;

public interface FlagTable {
    static byte[] flagBytes = new byte[] {
        -1,
        5,
        5,
        5,
        5,
    };
}
