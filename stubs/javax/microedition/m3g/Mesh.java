// Stand-in for JSR 184 (M3G) Mesh: only the vertex buffer the launcher reads.
package javax.microedition.m3g;

public class Mesh extends Node
{
    private VertexBuffer vertexBuffer = new VertexBuffer();

    public VertexBuffer getVertexBuffer()
    {
        return vertexBuffer;
    }
}
