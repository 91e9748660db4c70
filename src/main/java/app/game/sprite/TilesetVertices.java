/*
 * Converts a Tileset's pixel rectangle inside its atlas into normalized UVs and writes them into a
 * direct 8-float buffer in triangle-strip corner order. updateUvs does nothing until the tileset
 * has an atlas.
 */
package app.game.sprite;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** 图片定义 */
public class TilesetVertices {

	public Tileset tileset;
	// texture coordinates and sizes
	public int offsetX = 0;
	public int trimRight = 0;
	public int offsetY = 0;
	public int trimBottom = 0;
	public float minU, minV, maxU, maxV;
	public ByteBuffer buffer;
	
	/** 创建或更新顶点的纹理UV坐标 */
	public TilesetVertices(Tileset t) {
		tileset = t;
		buffer = ByteBuffer.allocateDirect(8 * 4); // 8 floats
		buffer.order(ByteOrder.nativeOrder());
		updateUvs();
	}

	/** 创建或更新纹理UV坐标 */
	public void updateUvs() {
		Tileset t = this.tileset;
		TilesetAtlas atlas = t.atlas;
		if (atlas == null) {
			return;
		}
		// Offsets and trims shrink the rectangle inward in pixels before it is normalized; e.g.
		// atlasX 64, width 32 in a 256-wide atlas with no trim gives minU 0.25 and maxU 0.375.
		minU = this.offsetX + t.atlasX;
		minV = this.offsetY + t.atlasY;
		maxU = t.atlasX + t.width - this.trimRight;
		maxV = t.atlasY + t.height - this.trimBottom;
		minU = minU / atlas.width;
		minV = minV / atlas.height;
		maxU = maxU / atlas.width;
		maxV = maxV / atlas.height;
		// Triangle Strip ordering for faces
		// 0--1
		// | /|
		// |/ |
		// 2--3
		buffer.position(0);
		buffer.putFloat(minU); // 0
		buffer.putFloat(minV);
		buffer.putFloat(maxU); // 1
		buffer.putFloat(minV);
		buffer.putFloat(minU); // 2
		buffer.putFloat(maxV);
		buffer.putFloat(maxU); // 3
		buffer.putFloat(maxV);
		buffer.position(0);
	}
}
