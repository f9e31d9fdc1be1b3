// Stand-in for JSR 184 (M3G) Loader: reads no file and returns an empty world holding a camera.
package javax.microedition.m3g;

import java.io.IOException;

public class Loader
{
    public static Object3D[] load(String name) throws IOException
    {
        final World world = new World();
        final Camera camera = new Camera();
        world.addChild(camera);
        world.setActiveCamera(camera);

        return new Object3D[] {world};
    }
}
