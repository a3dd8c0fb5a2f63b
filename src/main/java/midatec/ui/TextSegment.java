/*
 * One run of text with its x, colour and style, or an image. Characters collect in a StringBuffer
 * until close() sets text; an append after close restarts the buffer from text, so close must be
 * called again before text is read.
 */
package midatec.ui;

import javax.microedition.lcdui.Image;

final class TextSegment {
    public int x;

    public byte style;

    public int color;

    public String text;

    private StringBuffer buf;

    private Image image;

    public TextSegment(Image image) {
        this.image = image;
        x = 0;
    }

    public TextSegment(int x, int color, int style) {
        this.color = color;
        this.x = x;
        this.style = (byte) style;
        buf = new StringBuffer();
    }

    public final Image getImage() {
        return image;
    }

    public final void close() {
        if (buf != null) {
            text = buf.toString();
            buf = null;
        }
    }

    public final void append(char c) {
        if (buf == null) {
            buf = new StringBuffer(text);
        }
        buf.append(c);
    }
}
