// Stand-in for JSR 184 (M3G) Texture2D: keeps its image only.
package javax.microedition.m3g;

public class Texture2D extends Transformable
{
    private Image2D image;

    public Texture2D(Image2D image)
    {
        this.image = image;
    }
}
