// Stand-in for JSR 184 (M3G) VertexArray: a plain array of 16-bit vertex components.
package javax.microedition.m3g;

public class VertexArray extends Object3D
{
    private final int componentCount;
    private final short[] values;

    /**
     * componentSize is ignored: values are always shorts, while the real class keeps bytes for
     * size 1 and range-checks its arguments.
     */
    public VertexArray(int numVertices, int numComponents, int componentSize)
    {
        componentCount = numComponents;
        values = new short[numVertices * numComponents];
    }

    public int getComponentCount()
    {
        return componentCount;
    }

    public int getVertexCount()
    {
        return values.length / componentCount;
    }

    public void get(int firstVertex, int numVertices, short[] values)
    {
        System.arraycopy(this.values, firstVertex * componentCount, values, 0, numVertices * componentCount);
    }

    public void set(int firstVertex, int numVertices, short[] values)
    {
        System.arraycopy(values, 0, this.values, firstVertex * componentCount, numVertices * componentCount);
    }
}
