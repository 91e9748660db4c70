package app.game.sprite;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

public class SceneView extends GLSurfaceView {
	public SceneRenderer renderer;
	
	public SceneView(Context context) {
		super(context);
		// Asks for 8 bits per RGBA channel, a 16-bit depth buffer and no stencil; the translucent
		// format lets the surface alpha show what is behind the view.
		setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		getHolder().setFormat(PixelFormat.TRANSLUCENT);
        renderer = new SceneRenderer();            
        setRenderer(renderer);
	}

	public boolean onTouchEvent(final MotionEvent motionEvent) {
		// Runs the handler on the GL thread, so it does not interleave with onDrawFrame, which
		// reads the same engine state. The framework recycles motionEvent once this returns, so
		// the handler gets a copy.
		final MotionEvent event = MotionEvent.obtain(motionEvent);
		queueEvent(new Runnable() {
			public void run() {
				GameEngine engine = GameEngine.getInstance();
				if (engine.touchListener != null) {
					/* The pointer index is packed into the action. */
					int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
					// Converts view pixels to scene units; with screenWidth 1080 and sceneWidth 480,
					// x 540 becomes 240.
					float x = event.getX(pointerIndex) / GameEngine.screenWidth * GameEngine.sceneWidth;
					float y = event.getY(pointerIndex) / GameEngine.screenHeight * GameEngine.sceneHeight;
					GameSprite touched = null;
					if (engine.sprites != null) {
						// Scans a fixed 500 slots, so sprites must have at least 500 entries;
						// empty slots are skipped.
						for (engine.touchIndex = 0; engine.touchIndex < 500; engine.touchIndex++) {
							GameSprite sprite = engine.sprites[engine.touchIndex];
							if (sprite == null || !sprite.isActive()) {
								continue;
							}
							float localX;
							float localY;
							if (sprite.rotation != 0.0f) {
								/* Rotate the touch point back into the sprite's unrotated frame. */
								float distance = sprite.distanceFromCenter(x, y);
								float angle = (float) Math.toRadians(GameEngine.floatMod(
										GameEngine.angleDegrees(sprite.getPivotX(), sprite.getPivotY(), x, y) - sprite.rotation,
										360.0f));
								localX = (float) Math.cos(angle) * distance + sprite.getPivotX();
								localY = (float) Math.sin(angle) * distance + sprite.getPivotY();
							} else {
								localX = x;
								localY = y;
							}
							float left = sprite.posX;
							float top = sprite.posY;
							// Edges count as inside.
							boolean inside = localX >= left && localX <= sprite.getScaledWidth() + left
									&& localY >= top && localY <= sprite.getScaledHeight() + top;
							if (inside) {
								/* Keep the hit sprite closest to the touch point. */
								if (touched == null) {
									touched = sprite;
								} else if (sprite.distanceFromCenter(x, y) < touched.distanceFromCenter(x, y)) {
									touched = sprite;
								}
							}
						}
						if (touched != null) {
							engine.touchListener.onSpriteTouch(touched, x, y, event);
						}
					}
					// onTouch is called for every event, even when nothing was hit or sprites is
					// null.
					engine.touchListener.onTouch(event, touched != null);
				}
			}
		});
		return true;
	}   
}
