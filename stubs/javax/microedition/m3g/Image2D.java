// Stand-in for JSR 184 (M3G) Image2D: keeps its format and source image only.
package javax.microedition.m3g;

public class Image2D extends Object3D
{
    public static final int RGB = 99;

    private final int format;
    private final Object image;

    public Image2D(int format, Object image)
    {
        this.format = format;
        this.image = image;
    }
}
