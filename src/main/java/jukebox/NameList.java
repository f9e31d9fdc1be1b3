/*
 * Wraps an array of names in one mutable public holder.
 */
package jukebox;

public final class NameList
{
    public String[] names;

    public NameList(String[] names)
    {
        super();
        this.names = names;
    }
}
