/*
 * A Reader over a String's characters, copied into a char array and read from a moving position.
 * At the end it returns -1 when len is positive, and 0 for a request of length zero.
 */
package midatec.ui;

import java.io.Reader;

public final class StringCharReader extends Reader {

    private char[] chars;
    private int pos;

    public StringCharReader(String s) {
        this.chars = s.toCharArray();
        this.pos = 0;
    }

    public final void close() {
    }

    public final int read(char[] cbuf, int off, int len) {
        int l = chars.length - pos;
        l = Math.min(l, len);
        if (l > 0) {
            System.arraycopy(chars, pos, cbuf, off, l);
            pos += l;
            return l;
        } else {
            return len > 0 ? -1 : l;
        }
    }
}
