/*
 * Holds one shared array of twelve property names; four end with the suffixes in ModuleSuffixes.
 */
package jukebox;

public interface UrlKeys {
    static String[] urlNames = new String[] {
        "MIDlet-Version",
        "URL-OPERATOR",
        "MIDlet-Permissions",
        "Full-Version-URL-ASP4",
        "Full-Version-URL-RF09",
        "Full-Version-URL-BLB2",
        "Full-Version-URL-DITW",
        "URL-MBRC",
        "URL-MMN",
        "URL-BUBA",
        "URL-MPL2",
        "URL-MIDP",
    };
}
