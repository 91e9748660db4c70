package app.game.sprite;

import javax.microedition.khronos.opengles.GL10;

/**
 * Handed in by the engine's caller as GameEngine.layerListener; SceneRenderer calls it before it
 * draws each of the 16 layers.
 */
public interface LayerListener {
	void onDrawLayer(GL10 gl, float delta, int layer);
}
