package app.io;

import java.io.InputStream;

/**
 * A stream that knows its position and can hand out a part of itself as a new stream.
 */
public interface Sliceable {
    /** The position, counted from the stream's own start. */
    long getPosition();

    /** The bytes from start up to end (-1: to the stream's end), counted from its own start. */
    InputStream slice(long start, long end);
}
