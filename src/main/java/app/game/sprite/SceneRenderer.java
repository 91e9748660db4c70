/*
 * Draws each GL frame in one of two modes, picked by the engine's debugEnabled flag. In debug mode
 * it decodes an image file at the path held in the engine's title, pads it into a power-of-two
 * texture, and stretches it over the whole scene, redrawing that texture on later debug frames.
 * Otherwise it drains the atlas queues, steps the 16 layers by the elapsed time, renders them in
 * order, draws optional letterbox bars and counts frames per second. onSurfaceCreated builds the
 * shared quad buffers and resets texture bookkeeping, and onSurfaceChanged sets blending and a
 * y-down orthographic projection over the scene size.
 */
package app.game.sprite;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class SceneRenderer implements GLSurfaceView.Renderer {
	/**
	 * Built in onSurfaceCreated, with sceneWidth and sceneHeight swapped in portrait.
	 */
	public static ByteBuffer	rotatedTexCoords;
	/**
	 * Unit quad used by the debug draw and bound in onSurfaceChanged; rebuilt each time a surface
	 * is created.
	 */
	public static ByteBuffer	quadVertices;
	/**
	 * Read from the GL context in onSurfaceCreated.
	 */
	public static int maxTextureSize;
	public static int maxTextureUnits;
	/**
	 * Debug-mode state: once loadFailed is set, debug frames draw nothing, and textureLoaded makes
	 * later debug frames redraw without decoding; a non-debug frame clears both, so turning debug
	 * on again reloads the image.
	 */
	public boolean textureLoaded = false;
	public boolean loadFailed    = false;
	/**
	 * GL name of the debug texture, 0 when none; onSurfaceCreated sets it back to 0 because names
	 * from an old context are gone.
	 */
	public int debugTextureId = 0;

	public void onDrawFrame(GL10 gl) {
		if (GameEngine.getInstance().debugEnabled) {
			if (this.loadFailed) {
				return;
			} else if (this.textureLoaded) {        
				// Depends on the texture, vertex and coordinate pointers set on the load frame
				// still being bound; only debug frames run in between, since a normal frame clears
				// textureLoaded.
				gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
				gl.glMatrixMode(GL10.GL_MODELVIEW);
				gl.glLoadIdentity();  
				gl.glScalef(GameEngine.getInstance().sceneWidth, GameEngine.getInstance().sceneHeight, 0);
				gl.glColor4f(1, 1, 1, 1);
				gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
				return;
			} else {
				Bitmap bitmap;
				try {
					bitmap  = BitmapFactory.decodeFile(GameEngine.getInstance().title); // decode the texture
				} catch (Exception ex) {
					ex.toString();
					ex.printStackTrace();
					this.loadFailed = true;
					return;
				} catch (Error err) {
					err.toString();
					err.printStackTrace();
					this.loadFailed = true;
					GameEngine.getInstance().runUpdate();
					return;
				}

				// decodeFile returns null when the file is missing or cannot be decoded, which
				// lands here.
				if (bitmap == null) {
					this.loadFailed = true;
					return;
				}
				
				Bitmap paddedBitmap;
				float width;
				float height;
				try {
					/* Round the texture size up to powers of two. */
					int reqWidth = bitmap.getWidth(); 
					int i;
					// Smallest power of two at or above reqWidth: 300 gives 512, 256 stays 256,
					// and 0 or 1 gives 1.
					for(i = 1; i < reqWidth; i <<= 1){}
					
					int reqHeight = bitmap.getHeight(); 
					int j;
					for(j = 1; j < reqHeight; j <<= 1){}


					// The image is drawn at the padded bitmap's top-left; the rest stays
					// transparent and is left out by the texture coordinates below.
					paddedBitmap = Bitmap.createBitmap(i, j, Bitmap.Config.ARGB_8888);
					width  = bitmap.getWidth();
					height = bitmap.getHeight();
					Canvas canvas = new Canvas(paddedBitmap); 
					canvas.drawBitmap(bitmap, 0, 0, new Paint());
					bitmap.recycle();
				} catch (Exception ex) {
					ex.toString();
					ex.printStackTrace();
					bitmap.recycle();
					this.loadFailed = true;
					return;
				} catch (Error err) {
					err.toString();
					err.printStackTrace();
					bitmap.recycle();
					this.loadFailed = true;
					GameEngine.getInstance().runUpdate();
					return;
				}

				int[] tex = new int[1];
				// The image loaded before, if any, is deleted first, so each load keeps one texture.
				if (this.debugTextureId > 0) {
					tex[0] = this.debugTextureId;
					gl.glDeleteTextures(1, tex, 0);
				}
				gl.glGenTextures(1, tex, 0);
				this.debugTextureId = tex[0];
				gl.glBindTexture(GL10.GL_TEXTURE_2D, tex[0]);
				// Stores the new binding in TilesetAtlasManager so its recorded bound texture
				// matches GL.
				TilesetAtlasManager.boundTextureId = tex[0];
				
				// Only level 0 is uploaded, so the minifying filter has to be a non-mipmap mode or
				// the texture would be incomplete.
				gl.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_MIN_FILTER,GL10.GL_NEAREST); 
				gl.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_MAG_FILTER,GL10.GL_NEAREST);
				gl.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_WRAP_S,GL10.GL_CLAMP_TO_EDGE); 
				gl.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_WRAP_T,GL10.GL_CLAMP_TO_EDGE);
				gl.glTexEnvf(GL10.GL_TEXTURE_ENV,GL10.GL_TEXTURE_ENV_MODE,GL10.GL_MODULATE); 
				// paddedBitmap has to stay alive past this upload because its size is read below; it is
				// recycled only after the first draw.
				GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, paddedBitmap, 0);	
				
				gl.glClearColor(0.6f, 0.6f, 1.0f, 1.0f);
				
				gl.glVertexPointer(2, GL10.GL_FLOAT, 0, quadVertices);


		        /* Set up texture coordinates (8 floats of 4 bytes). */
		        ByteBuffer textCoord = ByteBuffer.allocateDirect(8 * 4);
		        textCoord.order(ByteOrder.nativeOrder());
		        textCoord.position(0);
		        textCoord.putFloat(0);
		        textCoord.putFloat(0);

		        // A 300 by 200 image padded to 512 by 256 gives a right edge of 300/512, about
		        // 0.586, and a bottom edge of 200/256, about 0.781.
		        float h = paddedBitmap.getHeight();
		        float w = paddedBitmap.getWidth();
		        
		        // Coordinates follow quadVertices order: top-left, top-right, bottom-left,
		        // bottom-right.
		        if (GameEngine.isLandscape()) {
					textCoord.putFloat(width/w);
					textCoord.putFloat(0);
					textCoord.putFloat(0);
					textCoord.putFloat(height/h); 
					textCoord.putFloat(width/w);
					textCoord.putFloat(height/h);        	
		        } else {
			        /* Portrait: the image's axes are swapped, so its width runs down the view. */
			        textCoord.putFloat(0);
			        textCoord.putFloat(height/h);
			        textCoord.putFloat(width/w);
			        textCoord.putFloat(0);
			        textCoord.putFloat(width/w);
			        textCoord.putFloat(height/h);	        	
		        }
		        
		        textCoord.position(0);
		        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textCoord);	        		
	
				gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
				gl.glMatrixMode(GL10.GL_MODELVIEW);
				gl.glLoadIdentity();  
				// quadVertices spans 0 to 1, so this scale stretches it to sceneWidth by
				// sceneHeight, the same extents gluOrtho2D uses, and the quad fills the view.
				gl.glScalef(GameEngine.getInstance().sceneWidth, GameEngine.getInstance().sceneHeight, 0);
				gl.glColor4f(1, 1, 1, 1);
				gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
				this.textureLoaded = true;
				paddedBitmap.recycle();
				System.gc();
			}
		} else {
			// Runs first in each normal frame, on the GL thread, before any layer draws.
			TilesetAtlasManager.processQueues(gl);
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			GameEngine engine = GameEngine.getInstance();
			try {
				/* Wait until the engine has finished updating. */
				while (engine.updating) {}
				if (!engine.paused) {
					gl.glClearColor(engine.clearRed, engine.clearGreen, engine.clearBlue, engine.clearAlpha);
					// Zeroed first so a frozen-time frame or the first timed frame passes 0
					// seconds to render.
					engine.frameDelta = 0L;
					engine.frameDeltaSeconds = 0.0f;
					if (!engine.timeFrozen) {
						engine.beforeFrame();
						long now = GameEngine.getTime();
						GameEngine.startTime = now;
						engine.lastTick = now;
						// The first timed frame only records its time; frames at 1000 and 1016 ms
						// give delta 16 and 0.016 seconds.
						if (GameEngine.previousFrameTime > 0L) {
							long delta = now - GameEngine.previousFrameTime;
							engine.frameDelta = delta;
							GameEngine.previousFrameTime = now;
							engine.frameDeltaSeconds = delta * 0.001f;
							/* Skip the update after a long stall. */
							if (delta > 0L && delta < 330L) {
								// Steps happen only for a delta above 0 and below 330 ms; a 400 ms
								// gap skips them, yet frameDeltaSeconds stays 0.4 and render below
								// receives it.
								for (engine.layerIndex = 0; engine.layerIndex < 16; engine.layerIndex++) {
									engine.layers[engine.layerIndex].step(engine.frameDeltaSeconds);
								}
							}
						} else {
							GameEngine.previousFrameTime = now;
						}
					}
					if (engine.tracing) {
						throw new NullPointerException();
					}
					if (engine.tracing) {
						throw new NullPointerException();
					}
					// The listener is called before each layer's render call, with that layer's
					// index.
					for (engine.layerIndex = 0; engine.layerIndex < 16; engine.layerIndex++) {
						if (engine.layerListener != null) {
							engine.layerListener.onDrawLayer(gl, engine.frameDeltaSeconds, engine.layerIndex);
						}
						engine.layers[engine.layerIndex].render(gl, engine.frameDeltaSeconds);
						if (engine.tracing) {
							throw new NullPointerException();
						}
					}
					if (engine.tracing) {
						throw new NullPointerException();
					}
					if (engine.letterbox) {
						/* Draw the two black bars without texture. */
						gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
						gl.glDisable(GL10.GL_TEXTURE_2D);
						gl.glColor4f(0, 0, 0, 1);
						// Identity clears any model-view transform left by the layers, so the bar
						// buffers are used as scene coordinates.
						gl.glLoadIdentity();
						gl.glVertexPointer(2, GL10.GL_FLOAT, 0, engine.firstBar.buffer);
						gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
						gl.glLoadIdentity();
						gl.glVertexPointer(2, GL10.GL_FLOAT, 0, engine.secondBar.buffer);
						gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
						// Texture state is turned back on for the next frame's layers.
						gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
						gl.glEnable(GL10.GL_TEXTURE_2D);
					}
					/* Frames per second counter. */
					long currentTimeMillis = System.currentTimeMillis();
					engine.lastTick = currentTimeMillis;
					// Once nextFpsTime passes, the count is published and reset; 58 frames counted
					// gives framesPerSecond 58, and this frame counts toward the next second.
					if (currentTimeMillis > engine.nextFpsTime) {
						engine.framesPerSecond = engine.framesThisSecond;
						engine.framesThisSecond = 0;
						engine.nextFpsTime = currentTimeMillis + 1000L;
					}
					engine.framesThisSecond++;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			this.textureLoaded = false;
			this.loadFailed    = false;
		}
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {
	    gl.glViewport(0, 0, width, height);
	    gl.glMatrixMode(GL10.GL_PROJECTION);
	    // gluOrtho2D multiplies the current matrix, so the projection is reset first.
	    gl.glLoadIdentity();
	    // Standard alpha blending, so transparent texels show what is behind them.
	    gl.glEnable(GL10.GL_BLEND);
	    gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
	    gl.glShadeModel(GL10.GL_FLAT);
	    gl.glEnable(GL10.GL_TEXTURE_2D);
	    // The top and bottom are passed as sceneHeight and 0, so y grows downward from the
	    // top-left corner. The viewport follows the real surface size, which scales the scene
	    // extents to fit it.
	    GLU.gluOrtho2D(gl,0, GameEngine.getInstance().sceneWidth, GameEngine.getInstance().sceneHeight, 0);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, quadVertices);

	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	    int[] maxtex = new int[1];
	    gl.glGetIntegerv(GL10.GL_MAX_TEXTURE_SIZE, maxtex, 0);
	    maxTextureSize = maxtex[0];
	    gl.glGetIntegerv(GL10.GL_MAX_TEXTURE_UNITS, maxtex, 0);
	    maxTextureUnits = maxtex[0];
	    // A new GL context holds no textures: every atlas uploaded before is queued to upload again,
	    // and the debug image is read again.
	    TilesetAtlasManager.boundTextureId = -1;
	    TilesetAtlasManager.invalidateAtlases();
	    this.textureLoaded = false;
	    this.debugTextureId = 0;

	    // Uses the scene size; onSurfaceChanged, which GLSurfaceView calls after creation,
	    // replaces it with the surface size.
	    gl.glViewport(0, 0, GameEngine.getInstance().sceneWidth, GameEngine.getInstance().sceneHeight);
	    gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
	    gl.glClearColor(0, 0, 0, 1);
	    gl.glShadeModel(GL10.GL_FLAT);
	    gl.glDisable(GL10.GL_DEPTH_TEST);
	    gl.glEnable(GL10.GL_TEXTURE_2D);
	    gl.glDisable(GL10.GL_DITHER);	    
	    gl.glDisable(GL10.GL_LIGHTING);
	    gl.glClear(GL10.GL_COLOR_BUFFER_BIT|GL10.GL_DEPTH_BUFFER_BIT);
	    
	    // Both client arrays stay on for all draws; the letterbox code turns the coordinate array
	    // back on after drawing its bars.
	    gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
	    gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

	    GLU.gluOrtho2D(gl,0, GameEngine.getInstance().sceneWidth, GameEngine.getInstance().sceneHeight, 0);
	    
	    // Corner order matches quadVertices; portrait swaps sceneWidth and sceneHeight.
	    if (GameEngine.isLandscape()) {

	        /* Set up Texture. */
	        SceneRenderer.rotatedTexCoords = ByteBuffer.allocateDirect(8 * 4);
	        SceneRenderer.rotatedTexCoords.order(ByteOrder.nativeOrder());
	        SceneRenderer.rotatedTexCoords.position(0);

	        SceneRenderer.rotatedTexCoords.putInt(0);
	        SceneRenderer.rotatedTexCoords.putInt(0);
	        
	        SceneRenderer.rotatedTexCoords.putInt(GameEngine.getInstance().sceneWidth);
	        SceneRenderer.rotatedTexCoords.putInt(0);
	       
	        SceneRenderer.rotatedTexCoords.putInt(0);
	        SceneRenderer.rotatedTexCoords.putInt(GameEngine.getInstance().sceneHeight);
	        
	        SceneRenderer.rotatedTexCoords.putInt(GameEngine.getInstance().sceneWidth);
	        SceneRenderer.rotatedTexCoords.putInt(GameEngine.getInstance().sceneHeight);
	        SceneRenderer.rotatedTexCoords.position(0);        

	        
		} else {
	        /* Set up Texture. */
	        SceneRenderer.rotatedTexCoords = ByteBuffer.allocateDirect(8 * 4);
			SceneRenderer.rotatedTexCoords.order(ByteOrder.nativeOrder());
			SceneRenderer.rotatedTexCoords.position(0);

			SceneRenderer.rotatedTexCoords.putInt(0);
			SceneRenderer.rotatedTexCoords.putInt(0);
			
			SceneRenderer.rotatedTexCoords.putInt(GameEngine.getInstance().sceneHeight);
			SceneRenderer.rotatedTexCoords.putInt(0);
			
			SceneRenderer.rotatedTexCoords.putInt(0);
			SceneRenderer.rotatedTexCoords.putInt(GameEngine.getInstance().sceneWidth);
			
			SceneRenderer.rotatedTexCoords.putInt(GameEngine.getInstance().sceneHeight);
			SceneRenderer.rotatedTexCoords.putInt(GameEngine.getInstance().sceneWidth);	        
			SceneRenderer.rotatedTexCoords.position(0);
			
		}

        /* Set up Square: a unit quad as a triangle strip. */
        SceneRenderer.quadVertices = ByteBuffer.allocateDirect(8 * 4);
		SceneRenderer.quadVertices.order(ByteOrder.nativeOrder());

		SceneRenderer.quadVertices.position(0);

		/* Top Left. */
		quadVertices.putFloat(0);
		quadVertices.putFloat(0);
		
		/* Top Right. */
		quadVertices.putFloat(1);
		quadVertices.putFloat(0);
		
		/* Bottom Left. */
		quadVertices.putFloat(0);
		quadVertices.putFloat(1);
		
		/* Bottom Right. */
		quadVertices.putFloat(1);
		quadVertices.putFloat(1);
		// Rewound so pointer calls read from the first vertex.
		quadVertices.position(0);	    
	}
}
