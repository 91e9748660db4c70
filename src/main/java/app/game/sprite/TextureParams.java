package app.game.sprite;

import javax.microedition.khronos.opengles.GL10;

// 图块纹理参数

public class TextureParams {
	public int minFilter; //(default = 9728, nearest) (linear = 9729)
	public int magFilter; //(default = 9728, nearest) (linear = 9729)
	public int envMode; //(modulate = 8448) (blend = 3042) (decal = 8449) (replace = 7681)

	public TextureParams() {
		// Defaults are nearest filtering in both directions and the modulate texture environment.
		minFilter = GL10.GL_NEAREST; //(default = 9728, nearest) (linear = 9729)
		magFilter = GL10.GL_NEAREST; //(default = 9728, nearest) (linear = 9729)
		envMode = GL10.GL_MODULATE; //(modulate = 8448) (blend = 3042) (decal = 8449) (replace = 7681)
	}
}
