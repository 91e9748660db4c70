/*
 * Exposes a window of a shared byte array as a stream whose position and slice bounds are counted
 * from the window's start, so nested slices stay in the same array.
 */
package app.stream;

import app.io.Sliceable;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class SliceInputStream extends ByteArrayInputStream implements Sliceable {
    public int offset = 0;

    public SliceInputStream(byte[] buf) {
        super(buf);
    }

    public SliceInputStream(byte[] buf, int offset, int length) {
        super(buf, offset, length);
        this.offset = offset;
    }

    @Override
    public long getPosition() {
        return this.pos - this.offset;
    }

    @Override
    public InputStream slice(long start, long end) {
        if (start < 0) {
            throw new IllegalArgumentException("start < 0");
        } else {
            // -1 means "up to the end of this stream"
            if (end == -1L) {
                // For offset 4 and count 10, end becomes 6, which is the window's length.
                end = (long)(this.count - this.offset);
            }

            return new SliceInputStream(this.buf, this.offset + (int)start, (int)(end - start));
        }
    }
}
