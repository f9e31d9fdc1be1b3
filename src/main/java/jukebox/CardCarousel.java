/*
 * Renders a 3D card carousel loaded from an M3G file and rotates pairs of card textures through it
 * in response to keys. loadResources must run first: it pads each image into a power-of-two
 * texture, finds the world, camera and card appearances, and sets state to 1, which lets handleKey
 * and paint do 3D work. handleKey starts a turn and advances the scene clock by elapsed wall time.
 * When the current animation window ends, it moves to the next state and reassigns textures to
 * match the new rotation. paint draws the world into a square viewport.
 */
package jukebox;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.World;

public final class CardCarousel
{
    /**
     * Static, so all instances share it; handleKey subtracts 10 per call in states 2 and 3, and
     * paint adds it to the viewport's y, moving the scene upward.
     */
    private static int scrollOffset = 0;
    /**
     * 0 until loadResources finishes, then 1; paint and handleKey switch on it, and in states 2
     * and 3 they only scroll.
     */
    private int state = 0;
    private Graphics3D renderer = Graphics3D.getInstance();
    private Object3D[] sceneObjects = null;
    private Camera camera = null;
    private World world = null;
    private Mesh cardMesh = null;
    private Appearance[] appearances = null;
    private Texture2D[] textures = null;
    /**
     * Scene time in milliseconds passed to animate; it starts at the window start of the current
     * animState and grows with elapsed time.
     */
    private long animPosition = 0L;
    /**
     * Indexes nextStateTable and the stateTimings pairs: 0 idles, 1 and 2 play a turn, and 3 maps
     * to itself.
     */
    private int animState = 0;
    private long lastTickMillis = 0L;
    /**
     * True while a key-started turn plays, so further turn keys are ignored until it ends.
     */
    private boolean transitioning = false;
    /**
     * Next animState once the current window ends: states 0, 1 and 2 go to 0, and 3 stays at 3.
     */
    private static int[] nextStateTable = {0, 0, 0, 3};
    /**
     * Start and end pairs per animState, read at animState*2 and animState*2+1; for example, state
     * 2 runs from scene time 9707 to 10950.
     */
    private static int[] stateTimings = {0, 9600, 12140, 13333, 9707, 10950, 0, 10};
    /**
     * User IDs of the card meshes; the first mesh carries two appearances, so appearances needs
     * one slot more than this array.
     */
    private static int[] nodeIds = {93, 88, 89, 90, 94};
    private static float timeScale = 1.0F;
    private static int frameCounter = 0;
    /**
     * Held at twice the public value and stepped by 2, so it names the first texture of a pair.
     */
    private int rotationIndex = 0;

    public final boolean loadResources(Image[] images)
    {
        // A failing image is logged, and its entry stays null.
        textures = new Texture2D[images.length];

        for (int index = 0; index < textures.length; ++index)
        {
            try
            {
                final int width = images[index].getWidth();
                final int height = images[index].getHeight();

                // Texture sizes are rounded up to powers of two
                int texWidth = 1;
                int texHeight;
                // Example: a 100x60 image gives texWidth 128 and texHeight 64.
                for (texHeight = 1; texHeight < height; texHeight <<= 1)
                {
                }

                while (texWidth < width)
                {
                    texWidth <<= 1;
                }

                // Anchored TOP|LEFT, the source sits in the top-left corner and the padding
                // stays blank.
                final Image image = Image.createImage(texWidth, texHeight);
                image.getGraphics().drawImage(images[index], 0, 0, Graphics.TOP | Graphics.LEFT);
                // The format is Image2D.RGB, so any alpha in the source is dropped.
                textures[index] = new Texture2D(new Image2D(Image2D.RGB, image));
            }
            catch (Exception ex)
            {
                System.out.println(
                        new StringBuffer().append("cannot create texture ").append(index).append(" because ").append(ex).toString());
            }
        }

        try
        {
            // On failure the error is only logged, sceneObjects stays null, and findByClassSuffix
            // returns null for it.
            sceneObjects = Loader.load("/cards.m3g");
        }
        catch (IOException ex)
        {
            System.out.println(new StringBuffer().append("cannot load scene ").append(ex).toString());
        }


        // Takes the World from the loaded roots and the Camera from the World's direct references.
        world = (World) findByClassSuffix(sceneObjects, "World");
        camera = (Camera) findByClassSuffix(getReferencedObjects(world), "Camera");
        world.setActiveCamera(camera);
        appearances = new Appearance[1 + nodeIds.length];
        final float[] texTransform = new float[3];
        int index = 0;

        // After the first mesh, slot runs one ahead of index, because node 93 fills slots 0 and 1.
        // A missing mesh still advances slot and leaves its appearance null, which updateTextures
        // skips.
        for (int slot = 0; index < nodeIds.length; ++index)
        {
            cardMesh = (Mesh) world.find(nodeIds[index]);
            if (cardMesh != null)
            {
                if (index == 0)
                {
                    // User IDs 45 and 46 fill slots 0 and 1; slot ends at 1 here, and the shared
                    // ++slot below moves it to 2.
                    appearances[slot++] = (Appearance) cardMesh.find(45);
                    appearances[slot] = (Appearance) cardMesh.find(46);
                }
                else
                {
                    appearances[slot] = (Appearance) findByClassSuffix(getReferencedObjects(cardMesh), "Appearance");
                }

                // getTexCoords puts the scale in texTransform[0] and the bias in [1..3], which
                // remapTexCoords uses to convert texture space back into stored shorts.
                remapTexCoords(cardMesh.getVertexBuffer().getTexCoords(0, texTransform), texTransform);
            }
            ++slot;
        }

        findByClassSuffix(getReferencedObjects(world), "AnimationTrack");
        findByClassSuffix(getReferencedObjects(world), "AnimationController");
        // Enables animation in handleKey and 3D rendering in paint.
        state = 1;
        // Applies the layout for rotationIndex 0 now that textures and appearances exist.
        updateTextures();

        return true;
    }

    // Moves every non-zero horizontal texture coordinate to the fixed right edge
    private void remapTexCoords(VertexArray vertices, float[] range)
    {
        final short[] shorts = new short[vertices.getComponentCount() * vertices.getVertexCount()];

        vertices.get(0, vertices.getVertexCount(), shorts);

        // Both values are stored shorts, where coordinate = stored*scale+bias. threshold maps to
        // 0, and the first value maps to 98/128. Example: scale 1/256 and bias 0 give threshold 0
        // and a target of 196.
        final float scale = (98.0F / 128.0F - range[1]) / range[0];
        final float threshold = -range[1] / range[0];

        // Stepping by 2 visits the s component of each vertex when there are two components per
        // vertex.
        for (int index = 0; index < vertices.getComponentCount() * vertices.getVertexCount(); index += 2)
        {
            if (!(shorts[index] == threshold))
            {
                // The cast truncates the target toward zero.
                shorts[index] = (short) scale;
            }
        }

        vertices.set(0, vertices.getVertexCount(), shorts);
    }

    private Object3D[] getReferencedObjects(Object3D object)
    {
        final int references;
        // getReferences(null) only counts, and the second call fills the array. With no references
        // the method returns null rather than an empty array, and findByClassSuffix accepts that.
        if ((references = object.getReferences(null)) > 0)
        {
            final Object3D[] refs = new Object3D[references];
            object.getReferences(refs);
            return refs;
        }

        return null;
    }

    private Object3D findByClassSuffix(Object3D[] objects, String suffix)
    {
        if (objects == null)
        {
            return null;
        }

        for (int index = 0; index < objects.length; ++index)
        {
            // Compares the end of the fully qualified class name and returns the first match.
            if (objects[index].getClass().getName().endsWith(suffix))
            {
                return objects[index];
            }
        }

        return null;
    }

    public final int getRotationIndex()
    {
        // Halves the stored value; for example, a stored 6 reads as 3.
        return rotationIndex >> 1;
    }

    public final void setRotationIndex(int index)
    {
        // For example, 3 is stored as 6, the first texture of pair 3.
        rotationIndex = index << 1;
        updateTextures();
    }

    public final void resetTimer()
    {
        // Restarting the clock keeps time spent between handleKey calls, such as a pause, out of
        // the next animPosition step.
        lastTickMillis = System.currentTimeMillis();
    }

    private void setAnimState(int index)
    {
        animState = index;
        lastTickMillis = System.currentTimeMillis();
        // Jumps scene time to the start of the new state's window.
        animPosition = stateTimings[animState << 1];
    }

    private void updateTextures()
    {
        // During a turn, rotationIndex already holds the post-turn value. Undoing that step here
        // makes a refresh in mid-turn show the layout from before the turn.
        int index = rotationIndex;
        if (animState == 2)
        {
            index -= 2;
        }
        else if (animState == 1)
        {
            index += 2;
        }

        final int base;
        // Adding textures.length first keeps the remainder non-negative when index is -2.
        int tex = base = (index + textures.length) % textures.length;

        // With 12 textures and base 0, slots 0 to 5 get textures 0, 1, 2, 4, 8 and 10.
        for (int slot = 0; slot < nodeIds.length + 1; ++slot)
        {
            // At slot 4, (5/2)<<1 = 4, so the last two slots take the pairs just before base
            // instead of continuing forward.
            if (slot == 2 + nodeIds.length / 2)
            {
                tex = (textures.length + base - (nodeIds.length / 2 << 1)) % textures.length;
            }

            if (appearances[slot] != null)
            {
                appearances[slot].setTexture(0, textures[tex]);
            }

            // Slot 0 also fills slot 1 with the next texture and advances slot, so the loop's
            // ++slot continues at 2.
            if (slot == 0 && appearances[++slot] != null)
            {
                appearances[slot].setTexture(0, textures[tex + 1]);
            }

            tex = (tex + 2) % textures.length;
        }
    }

    public final void handleKey(int key)
    {
        switch (state)
        {
            case 1:
                if (!transitioning)
                {
                    switch (key)
                    {
                        // Keys 5 and 23 start animation 2 and step forward one pair. Keys 24 and 7
                        // start animation 1 and step back, adding textures.length so the result
                        // stays non-negative.
                        case 5:
                        case 23:
                            transitioning = true;
                            setAnimState(2);
                            // Textures follow the new rotation only when the animation window
                            // ends.
                            rotationIndex = (rotationIndex + 2) % textures.length;

                            break;
                        case 24:
                        case 7:
                            transitioning = true;
                            setAnimState(1);
                            rotationIndex = (textures.length + rotationIndex - 2) % textures.length;

                            break;
                        default:
                            break;
                    }
                }

                // Elapsed time, scaled by timeScale, advances the clock even when keys are
                // ignored. Example: 1300 ms in state 2 takes 9707 to 11007.
                animPosition += (long) ((System.currentTimeMillis() - lastTickMillis) * timeScale);
                // When the clock passes the window end (11007 > 10950), the turn ends: state 0,
                // position 0, and textures move to the new rotation.
                if (animPosition > stateTimings[(animState << 1) + 1])
                {
                    transitioning = false;
                    setAnimState(nextStateTable[animState]);
                    updateTextures();
                }

                // Animates the first loaded root object at the current scene time.
                sceneObjects[0].animate((int) animPosition);

                break;
            case 2:
            case 3:
                scrollOffset -= 10;

                break;
            default:
                break;
        }

        // Recording the time on every call makes the next call add only the time since this one.
        lastTickMillis = System.currentTimeMillis();
    }

    public final void paint(Graphics graphics, int x, int y, int width, int height)
    {
        try
        {
            switch (state)
            {
                case 0:
                    // Before loadResources finishes, the area is filled red.
                    graphics.setColor(0xFF0000);
                    graphics.fillRect(x, y, width, height);

                    return;
                case 1:
                case 2:
                case 3:
                    // Created once, with colour clearing off so what was drawn beneath stays
                    // visible; only depth is cleared.
                    if (world.getBackground() == null)
                    {
                        final Background background;
                        (background = new Background()).setColor(0);
                        background.setColorClearEnable(false);
                        background.setDepthClearEnable(true);
                        world.setBackground(background);
                    }
                    try
                    {
                        // Any error from binding or rendering is discarded, and finally releases
                        // the target either way.
                        renderer.bindTarget(graphics);
                        // The viewport is a square of the shorter side, centred on the longer side
                        // and shifted by scrollOffset; for example, 240x320 gives 240x240 at y+40.
                        if (width < height)
                        {
                            renderer.setViewport(x, y + (height - width >> 1) + scrollOffset, width, width);
                        }
                        else
                        {
                            renderer.setViewport(x + (width - height >> 1), y + scrollOffset, height, height);
                        }
                        renderer.render(world);
                    }
                    catch (Throwable ignored)
                    {
                    }
                    finally
                    {
                        renderer.releaseTarget();
                    }

                    return;
                default:
                    break;
            }

            return;
        }
        finally
        {
        }
    }
}
