package app.game.sprite;

import android.view.MotionEvent;

/**
 * Handed in by the engine's caller as GameEngine.touchListener; SceneView calls it on the GL
 * thread with the touch point in scene units.
 */
public interface TouchListener {
	/** The touchable sprite hit nearest its centre to the point. */
	void onSpriteTouch(GameSprite sprite, float x, float y, MotionEvent event);

	/** Every touch event, after onSpriteTouch; hit tells whether a sprite was touched. */
	void onTouch(MotionEvent event, boolean hit);
}
