/*
 * Builds an 8-float direct buffer in native byte order holding one quad's four corners as
 * triangle-strip UV pairs, with the integer corners written as floats.
 */
package app.game.sprite;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** OpenGL UV缓冲区定义 */
public class QuadBuffer {
	public ByteBuffer buffer;

	/** 定义OpenGL的UV坐标
	    Triangle Strip ordering for faces
	    0--1
	    | /|
	    |/ |
	    2--3 */
	public QuadBuffer(int x0, int y0, int x1, int y1) {
		
		buffer = ByteBuffer.allocateDirect(8 * 4); // 8 floats * (4 bytes/float)
		buffer.order(ByteOrder.nativeOrder());
		buffer.position(0);
		buffer.putFloat(x0);
		buffer.putFloat(y0);
		buffer.putFloat(x1);
		buffer.putFloat(y0);
		buffer.putFloat(x0);
		buffer.putFloat(y1);
		buffer.putFloat(x1);
		buffer.putFloat(y1);
		// Rewinding to 0 lets OpenGL read the buffer from its first float.
		buffer.position(0);
	}

}
