// Stand-in for JSR 184 (M3G) Graphics3D: binds, sets the viewport, renders and releases; draws nothing.
package javax.microedition.m3g;

public class Graphics3D
{
    private static Graphics3D instance;
    private Object target;

    public static Graphics3D getInstance()
    {
        if (instance == null)
        {
            instance = new Graphics3D();
        }

        return instance;
    }

    public void bindTarget(Object target)
    {
        this.target = target;
    }

    public void setViewport(int x, int y, int width, int height)
    {
    }

    public void render(World world)
    {
    }

    public void releaseTarget()
    {
        target = null;
    }
}
