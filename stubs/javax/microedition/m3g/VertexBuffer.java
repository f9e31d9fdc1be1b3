// Stand-in for JSR 184 (M3G) VertexBuffer: only its texture coordinates with their scale and bias.
package javax.microedition.m3g;

public class VertexBuffer extends Object3D
{
    private VertexArray texCoords = new VertexArray(0, 2, 2);
    private float[] scaleBias = {1.0F, 0.0F, 0.0F, 0.0F};

    public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias)
    {
        this.texCoords = texCoords;
        scaleBias[0] = scale;
        for (int i = 0; bias != null && i < bias.length && i < 3; ++i)
        {
            scaleBias[i + 1] = bias[i];
        }
    }

    /** Copies the scale and then the bias into scaleBias when it is not null. */
    public VertexArray getTexCoords(int index, float[] scaleBias)
    {
        for (int i = 0; scaleBias != null && i < scaleBias.length && i < 4; ++i)
        {
            scaleBias[i] = this.scaleBias[i];
        }

        return texCoords;
    }
}
