package app.runtime;

import java.io.IOException;
import java.io.Reader;

/**
 * Reads lines through a buffer of the given size. A line ends at "\n", "\r" or "\r\n". eof turns
 * true as soon as nothing follows the line just read; in is null once closed.
 */
public class LineReader {
    public Reader in;
    public boolean eof = false;
    private final char[] buf;
    private int pos = 0;
    private int len = 0;

    public LineReader(Reader in, int size) {
        this.in = in;
        this.buf = new char[size];
    }

    /** The next character without taking it, or -1 at the end. */
    private int peek() throws IOException {
        if (this.pos >= this.len) {
            this.len = Math.max(this.in.read(this.buf, 0, this.buf.length), 0);
            this.pos = 0;
            if (this.len == 0) {
                return -1;
            }
        }
        return this.buf[this.pos];
    }

    /**
     * The next line without its line end, or null at the end. ignoreLF skips a "\n" first, the
     * rest of a "\r\n" whose "\r" ended the line before.
     */
    public String readLine(boolean ignoreLF) throws IOException {
        if (this.in == null) {
            throw new IOException("Stream closed");
        }
        if (ignoreLF && peek() == '\n') {
            this.pos++;
        }
        if (peek() < 0) {
            this.eof = true;
            return null;
        }
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = peek()) >= 0 && c != '\n' && c != '\r') {
            line.append((char) c);
            this.pos++;
        }
        if (c >= 0) {
            this.pos++;
            if (c == '\r' && peek() == '\n') {
                this.pos++;
            }
        }
        this.eof = peek() < 0;
        return line.toString();
    }

    public void close() throws IOException {
        if (this.in != null) {
            this.in.close();
            this.in = null;
        }
    }
}
