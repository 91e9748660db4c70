/*
 * Tests SliceInputStream, a stream over a byte array whose slices are views with their own start.
 * Offsets given to slice, positions and available counts are all relative to the slice, not to the
 * buffer or to the parent's read position.
 */
package app.stream;

import static org.junit.Assert.*;

import java.io.InputStream;

import org.junit.Test;

public class SliceInputStreamTest {
    @Test
    public void slicesCountFromTheirOwnStart() throws Exception {
        byte[] buf = new byte[20];
        for (int i = 0; i < buf.length; i++) {
            buf[i] = (byte) i;
        }
        SliceInputStream s = new SliceInputStream(buf);
        s.skip(2);
        assertEquals(2, s.getPosition());

        // Although the parent has read 2 bytes, slice(5, -1) starts at buffer byte 5 and runs to
        // the end, leaving 15 bytes.
        SliceInputStream rest = (SliceInputStream) s.slice(5, -1);
        assertEquals(15, rest.available());
        assertEquals(5, rest.read());
        rest.skip(3);
        assertEquals(4, rest.getPosition());

        // rest begins at buffer byte 5, so slice(2, 6) covers bytes 7 to 10. The read stops after
        // these four, and the next read returns -1.
        SliceInputStream inner = (SliceInputStream) rest.slice(2, 6);
        byte[] got = new byte[8];
        assertEquals(4, inner.read(got));
        assertArrayEquals(new byte[] {7, 8, 9, 10}, java.util.Arrays.copyOf(got, 4));
        assertEquals(-1, inner.read());
        assertEquals(4, inner.getPosition());

        // inner is exhausted, but a new slice from its offset 1 still starts at byte 8 and leaves
        // 9 and 10.
        InputStream tail = inner.slice(1, -1);
        assertEquals(8, tail.read());
        assertEquals(2, tail.available());
    }

    @Test(expected = IllegalArgumentException.class)
    public void negativeStartIsRefused() {
        new SliceInputStream(new byte[4]).slice(-1, 2);
    }
}
