// Stand-in for JSR 184 (M3G) Background: keeps its settings; it clears nothing.
package javax.microedition.m3g;

public class Background extends Object3D
{
    private int color;
    private boolean colorClear = true;
    private boolean depthClear = true;

    public void setColor(int color)
    {
        this.color = color;
    }

    public void setColorClearEnable(boolean enable)
    {
        colorClear = enable;
    }

    public void setDepthClearEnable(boolean enable)
    {
        depthClear = enable;
    }
}
