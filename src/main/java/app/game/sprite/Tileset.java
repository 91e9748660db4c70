/*
 * Describes one image that can be packed into a TilesetAtlas: where its pixels come from, its
 * pixel size, its place in the atlas and its UV data. The path constructor reads only the image
 * bounds so that the size is known without decoding pixels; loadBitmap decodes the full image when
 * an atlas upload needs it. setTileSize derives tile counts and refreshes the UVs.
 */
package app.game.sprite;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.HashMap;

// 纹理定义

public class Tileset {
	public static HashMap<String, Tileset> cache = new HashMap<String, Tileset>();

	/** Bitmap or file path to load the image */
	public TilesetSource source;

	// asset pathname
	public String assetPath = null;

	/** image width (px) */
	public int width;

	/** image height (px) */
	public int height;

	/** 图片所用的资源信息 */
	public TilesetVertices vertices;

	public TilesetAtlas atlas; // parent TilesetAtlas

	// location inside the atlas (px)
	public int atlasX, atlasY;

	/** image size divided by tile size */
	public float tilesX, tilesY;

	/** tile size (式样纹理为1) */
	public int tileWidth, tileHeight;

	/** if tileset has been loaded to an atlas */
	public boolean loaded;

	/** 从路径创建图片文件 */
	public Tileset(String aFilePath) {
		this.source = new TilesetSource(aFilePath);
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Bounds-only decoding fills outWidth and outHeight without keeping a bitmap.
		options.inJustDecodeBounds = true;
		try {
			BitmapFactory.decodeFile(aFilePath, options);
		} catch (Exception e) {
			GameLog.logWarning("Tileset asset not found, " + aFilePath);
		}
		this.width = options.outWidth;
		this.height = options.outHeight;
		// The atlas is still null here, so the vertices' updateUvs returns without writing UVs.
		this.vertices = new TilesetVertices(this);
		this.atlas = null;
		tileWidth = 1;
		tileHeight = 1;
		loaded = false;
	}

	public Tileset() {}

	/** 从 bitmap 的方式创建图片文件 */
	public Tileset(Bitmap bmp) {
		this.source = new TilesetSource(bmp);
		this.width = bmp.getWidth();
		this.height = bmp.getHeight();
		this.vertices = new TilesetVertices(this);
		this.atlas = null;
		tileWidth = 1;
		tileHeight = 1;
		loaded = false;
	}

	/** 从尺寸参数和资源中加载 */
	public Bitmap loadBitmap() {
		// A tileset with no source yields null.
		if (this.source == null) {
			return null;
		}
		String message = null;
		switch (this.source.type) {
		case 0: // file path
			Bitmap bmp = null;
			try {
				bmp = BitmapFactory.decodeFile(
						this.source.type == 0 ? this.source.path
								: null);
				// For file sources the full image is decoded on every call.
				return bmp;
			} catch (Exception e) {
				message = this.source.type == 0 ? this.source.path
						: null;
				message = "Tileset asset not found, " + message;
			}
			break;
		case 1: // bitmap
			// A bitmap source returns the held Bitmap itself, not a new decode.
			return this.source.type == 1 ? this.source.bitmap
					: null;
		case 2: // resource
			return BitmapFactory.decodeResource(GameEngine.getInstance().runtime.getResources(),
					this.source.type == 2 ? 0
							: -1);
		default:
			message = "Unknown TilesetType, fatal error!";
		}
		// Reached only after a failed file decode or an unknown source type.
		GameLog.logWarning(message);
		return null;
	}

	/** 释放资源 */
	public void recycleBitmap() {
		switch (this.source.type) {
		case 1: // bitmap
			if (this.source.type == 1 && this.source.bitmap != null) {
				this.source.bitmap.recycle();
			}
			// After this a bitmap-backed tileset returns null from loadBitmap.
			this.source.bitmap = null;
			break;
		}
	}

	/** 设定图片重复处理和排列 */
	public void setTileSize(int tileWidth, int tileHeight) {
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
		// Integer division runs before the float assignment: width 100 with tileWidth 32 gives 3,
		// not 3.125, and a zero tile size throws ArithmeticException.
		this.tilesX = this.width / tileWidth;
		this.tilesY = this.height / tileHeight;
		this.vertices.updateUvs();
	}

	/** 设置图片 */
	public void setBitmap(Bitmap bmp) {
		this.source = new TilesetSource(bmp);
		this.width = bmp.getWidth();
		this.height = bmp.getHeight();
		// The atlas is kept, so the new vertices compute their UVs at once if an atlas is already
		// set.
		this.vertices = new TilesetVertices(this);
		tileWidth = 1;
		tileHeight = 1;
		loaded = false;
	}
}
