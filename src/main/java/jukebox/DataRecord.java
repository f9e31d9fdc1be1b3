/*
 * Bundles a byte array, a count and int rows into one public holder.
 */
package jukebox;

public final class DataRecord
{
    public byte[] data;
    public int count;
    public int[][] rows;

    public DataRecord(byte[] data, int count, int[][] rows)
    {
        super();
        this.data = data;
        this.count = count;
        this.rows = rows;
    }
}
