// Stand-in for JSR 184 (M3G) World: keeps its active camera and background; it renders nothing.
package javax.microedition.m3g;

public class World extends Group
{
    private Camera activeCamera;
    private Background background;

    public void setActiveCamera(Camera camera)
    {
        activeCamera = camera;
    }

    public void setBackground(Background background)
    {
        this.background = background;
    }

    public Background getBackground()
    {
        return background;
    }
}
