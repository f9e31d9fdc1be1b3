/*
 * Holds one shared array of four four-character suffix strings.
 */
package jukebox;

public interface ModuleSuffixes {
    public static String[] suffixes = new String[] {
        "ASP4",
        "RF09",
        "BLB2",
        "DITW",
    };
}
