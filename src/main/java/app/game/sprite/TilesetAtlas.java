/*
 * Owns one OpenGL texture of a fixed size into which up to fifty Tilesets are packed; the size
 * checks only log warnings. bindTexture generates the texture name on first use and binds only
 * when the name differs from the shared boundTextureId.
 */
package app.game.sprite;

import javax.microedition.khronos.opengles.GL10;

// 图片集

public class TilesetAtlas {
	public int textureId; // 默认值为 -1, OpenGL name
	public int width, height;
	public TextureParams params;
	public Tileset[] tilesets;
	public boolean uploaded;

	public TilesetAtlas(int width, int height) {
		textureId = -1; // OpenGL name
		this.width = width;
		this.height = height;
		if (!GameEngine.isPowerOfTwo(this.width)
				|| !GameEngine.isPowerOfTwo(this.height)) {
			GameLog.logWarning("TilesetAtlas width and height must both be powers of two.");
		}
		if (this.width > SceneRenderer.maxTextureSize
				|| this.height > SceneRenderer.maxTextureSize) {
			GameLog.logWarning("TilesetAtlas too big for GPU ram");
		}
		tilesets = new Tileset[50];
		params = new TextureParams();
		uploaded = false;
	}

	/** 绑定通道 */
	public boolean bindTexture(GL10 gl) {
		if (textureId < 0) {
			int textures[] = new int[1];
			gl.glGenTextures(1, textures, 0);
			textureId = textures[0];
		}
		if (textureId != TilesetAtlasManager.boundTextureId) {
			TilesetAtlasManager.boundTextureId = textureId;
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
		} else {
			// true means the texture was already bound and no GL bind call was made.
			return true;
		}
		return false;
	}
	
}
