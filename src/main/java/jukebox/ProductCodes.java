package jukebox;

public interface ProductCodes
{
    /**
     * Indexed by Game.getEntryKind(); each code also names the package of its game class.
     */
    String[] codes = {"ASP4", "RF09", "BLB2", "DITW"};
}
