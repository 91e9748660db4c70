/*
 * Records where a Tileset's pixels come from: type 0 holds a file path, type 1 a Bitmap.
 */
package app.game.sprite;

import android.graphics.Bitmap;

// 图片资源

public class TilesetSource {
	public int type; // 0 = file path, 1 = bitmap
	public Bitmap bitmap;
	public String path;

	public TilesetSource(String path) {
		type = 0;
		this.path = path;
	}

	public TilesetSource(Bitmap bitmap) {
		type = 1;
		this.bitmap = bitmap;
	}

}
