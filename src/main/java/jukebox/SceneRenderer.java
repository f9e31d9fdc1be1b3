/*
 * Shows an M3G card carousel. loadScene pads images into textures, loads /cards.m3g, finds the
 * World and its Camera, gathers the card appearances and assigns textures. Each onKey call in
 * state 1 may start a track, moving cardPosition by two texture slots. It also advances animation
 * by scaled elapsed time and, when a track ends, starts the next one and reassigns textures. paint
 * fills red before loading and otherwise renders the world into a square viewport. loadScene must
 * run before onKey or paint touch world.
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

public final class SceneRenderer {

	 /**
	  * Static, so shared; onKey in states 2 and 3 lowers it by 10, moving the viewport up.
	  */
	 static int verticalOffset = 0;
	
	 int state = 0;
	
	Graphics3D graphics3D = Graphics3D.getInstance();
	
	 Object3D[] sceneObjects = null;
	
	 Camera camera = null;
	
	 World world = null;
	
	 Mesh cardMesh = null;
	
	Appearance[] appearances = null;
	
	Texture2D[] textures = null;

	 long animTime = 0L;

	 int trackIndex = 0;
	
	 long lastTickMillis = 0L;

	 boolean transitioning = false;

	/**
	 * The track started when a track ends: 1 and 2 return to 0, while 0 and 3 restart themselves.
	 */
	final static int[] nextTrack = { 0, 0, 0, 3 };
	
	/**
	 * Start and end times in ms, two per track; track 2 runs 9707 to 10950.
	 */
	final static int[] trackTimes = { 0, 9600, 12140, 13333 ,9707, 10950, 0, 10 };
	
	/**
	 * The first mesh has two appearances (45, 46), so appearances needs six slots.
	 */
	final static int[] cardIds = new int[] { 93, 88, 89, 90, 94 };
	
	public static float timeScale = 1.0f;
	
	public static int viewPadding = 0;
	
	/**
	 * An index into textures, which holds two per card, so it is twice the card index.
	 */
	public int cardPosition = 0;

    public final boolean loadScene(Image[] images) {
        textures = new Texture2D[images.length];
        for (int i = 0; i < textures.length; ++i) {
            try {
                int w = images[i].getWidth(), h = images[i].getHeight();
                // M3G textures need power-of-two sides: 100x60 becomes 128x64.
                int widthPow2 = 1;
                while (widthPow2 < w) widthPow2 <<= 1;
                int heightPow2 = 1;
                while (heightPow2 < h) heightPow2 <<= 1;
                Image img = Image.createImage(widthPow2, heightPow2);
                img.getGraphics().drawImage(images[i], 0, 0, Graphics.TOP | Graphics.LEFT);
                textures[i] = new Texture2D(new Image2D(Image2D.RGB, img));
            }
            catch (Exception ex) {
                // A failed texture stays null.
                System.out.println("cannot create texture " + i + " because " + ex);
            }
        }

        try {
            sceneObjects = Loader.load("/cards.m3g");
        }
        catch (IOException e) {
            // The failure is only printed; with sceneObjects null, the setActiveCamera call throws
            // NullPointerException.
            System.out.println("cannot load scene " + e);
        }

        world = (World)findByClassName(sceneObjects, "World");
        camera = (Camera)findByClassName(getReferencedObjects(world), "Camera");
        world.setActiveCamera(camera);

        appearances = new Appearance[cardIds.length + 1];
        float[] scaleBias = new float[3];
        int n = 0;
        // After the first mesh fills slots 0 and 1, mesh i goes to slot i + 1. A missing mesh
        // leaves its slot null.
        for (int i = 0; i < cardIds.length; ++i, ++n) {
            cardMesh = (Mesh)world.find(cardIds[i]);
            if (cardMesh != null) {
                if (i == 0) {
                    appearances[n++] = (Appearance)cardMesh.find(45);
                    appearances[n] = (Appearance)cardMesh.find(46);
                }
                else {
                    appearances[n] = (Appearance)findByClassName(getReferencedObjects(cardMesh), "Appearance");
                }
                VertexArray vertexArray = cardMesh.getVertexBuffer().getTexCoords(0, scaleBias);
                adjustTexCoords(vertexArray, scaleBias);
            }
        }
        Object3D animationTrack = findByClassName(getReferencedObjects(world), "AnimationTrack");
        Object3D controller = findByClassName(getReferencedObjects(world), "AnimationController");
        state = 1;
        updateTextures();
        return true;
    }
	
	/**
	 * Assumes two components per vertex and rewrites the first one. Each value other than the one
	 * mapping to 0 becomes the raw value that maps to 98/128 under scale scaleBias[0] and bias
	 * scaleBias[1]. Scale 0.01, bias 0 gives 76.
	 */
	private static void adjustTexCoords(VertexArray vertexArray, float[] scaleBias)
  {
	final float textureHeight = 128.0F;

	short[] vtxComp = new short[vertexArray.getComponentCount() * vertexArray.getVertexCount()];
   	vertexArray.get(0, vertexArray.getVertexCount(), vtxComp);

	final float logicalHeight = 98;
        
	float xMax = (logicalHeight / textureHeight - scaleBias[1]) / scaleBias[0];
	float xMin = (0-scaleBias[1]) / scaleBias[0];
	for (int i = 0; i < vertexArray.getComponentCount() * vertexArray.getVertexCount(); i=i+2)
    {
		if(vtxComp[i] != xMin)
            vtxComp[i] = (short)xMax;
    }
	vertexArray.set(0, vertexArray.getVertexCount(), vtxComp);
  }

    /**
     * The first call only counts references; no references gives null.
     */
    private static Object3D[] getReferencedObjects(Object3D obj)
    {
        int refCnt = obj.getReferences(null);
        if(refCnt > 0)
        {
            Object3D[] objs = new Object3D[refCnt];
            obj.getReferences(objs);
            return objs;
        }
        return null;
    }

    /**
     * Returns the first object whose runtime class name ends with className.
     */
    private static Object3D findByClassName(Object3D[] objects, String className)
    {
        if(objects == null)
            return null;

        for(int i = 0; i < objects.length; i++)
        {
            if(objects[i].getClass().getName().endsWith(className))
                return objects[i];
        }
        return null;
    }
	
	public final int getPosition() {
		return cardPosition >> 1;
	}
	
	public final void setPosition(int i) {
		cardPosition = i << 1;
		
		updateTextures();
	}
	
	public final void resetTickTime() {
		lastTickMillis = System.currentTimeMillis();
	}
	
    /**
     * Timing restarts now, from the track's start time.
     */
    private void setTrack(int track) 
    {
    	trackIndex = track;
    	lastTickMillis = System.currentTimeMillis();
    	animTime = trackTimes[trackIndex * 2 + 0];
    }
	
	/**
	 * At key press, tracks 2 and 1 have already moved cardPosition by +2 and -2; this offset
	 * undoes that move while they run. Example with 10 textures, cardPosition 4 and track 0: slots
	 * 0 to 3 get textures 4, 5, 6 and 8. At k = 4, j resets to cardPosition - 4, so slots 4 and 5
	 * get 0 and 2.
	 */
	private void updateTextures() {
        int position = this.cardPosition;
        
        if ((this.trackIndex) == (2)) {
         position-=2;
        }
        else if ((this.trackIndex) == (1)) {
         position+=2;
        }
        
        int j = (position + this.textures.length) % (this.textures.length);
        for (int k = 0; k < this.appearances.length; ++k) {
			
			 if(k == 2 + cardIds.length/2)
				 j = (this.textures.length +
					 this.cardPosition - (cardIds.length/2) * 2) % (this.textures.length);
				
			 if(this.appearances[k] != null)
			 {
				this.appearances[k].setTexture(0, this.textures[j]);
			 }
            
            if (k == 0 && this.appearances[++k] != null) {
                this.appearances[k].setTexture(0, this.textures[j + 1]);
            }
            
            j = (j + 2) % (this.textures.length);
        }
	}

	/**
	 * Time only advances through this method, so it must be called repeatedly. Keys are ignored
	 * during a transition. Example: 50 ms since the last call with timeScale 2 adds 100 to
	 * animTime.
	 */
	public final void onKey(int key)
  {
		switch (state)
		{
        case 1:
        	if(!transitioning)
        	{
	            switch (key)
	            {
	            case 5:
	            case 23:
	            	transitioning = true;
					setTrack(2);
					cardPosition = (cardPosition + 2) % textures.length;
					break;
				  case 7:
				  case 24:
					  transitioning = true;
					  setTrack(1);    				
					  cardPosition = (textures.length + cardPosition - 2) % textures.length;
					  break;

	            }
        	}
			float dt = (System.currentTimeMillis() - lastTickMillis) * timeScale;
			animTime += (long) dt;
			
			// Past the end time, track 0 restarts at 0 and textures follow the new cardPosition.
			if(animTime > trackTimes[trackIndex * 2 + 1])
			{
				transitioning = false;
				setTrack(nextTrack[trackIndex]);
				updateTextures();
			}
			sceneObjects[0].animate((int)animTime);
			break;
		case 2:
		case 3:
			verticalOffset-=10;			
		}
		lastTickMillis = System.currentTimeMillis();
  }

	public final void paint(Graphics graphics, int x, int y, int width, int height)
  {
		switch(state)
		{
		  case 0:
		    	graphics.setColor(0xff0000);
		    	graphics.fillRect(x, y, width, height);
		    break;
		  case 1:
		  case 2:
		  case 3:
		  {
		    // Only depth is cleared, so the 3D scene draws over existing 2D content.
		    if(world.getBackground() == null)
		    {
		    	Background bg = new Background();
		    	bg.setColor(0 );
		    	bg.setColorClearEnable( false );
		    	bg.setDepthClearEnable( true );
		    	world.setBackground( bg);
			}
			try
			{
				graphics3D.bindTarget(graphics);

				// The side is the shorter dimension minus padding, centred on the longer one. At
				// 240x320 with no padding, it is a 240 square at y + 40.
				if(width < height)
				{
					graphics3D.setViewport(x + viewPadding, y +((height -width)>>1) + verticalOffset + viewPadding, width-2*viewPadding, width-2*viewPadding);
				}
				else
				{
					graphics3D.setViewport(x + ((width -height)>>1) + viewPadding, y + verticalOffset + viewPadding, height-2*viewPadding, height-2*viewPadding);
				}
				graphics3D.render(world);
			}
			catch (Throwable t)
			{
			}
			finally
			{
				graphics3D.releaseTarget();
			}
		  }
		}
		
     }
}
