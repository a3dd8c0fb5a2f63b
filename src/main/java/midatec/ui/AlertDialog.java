/*
 * Shows a block of simple HTML as wrapped, scrollable rows on a full-screen canvas, with optional
 * OK and Cancel commands that report to a ResultListener. The markup can use text, <b>, <font
 * color>, <br> and <img src>. The constructors parse it with kXML through parseContent and
 * parseTag into appendText and addLine, which build `lines`, a Vector of row Vectors holding
 * TextSegments that are wrapped at wrapWidth and shifted for the alignment. show() adds the
 * commands, makes the canvas current and starts a thread that polls every 50 ms and moves
 * scrollOffset while up or down is held. The key handlers set the pageScroll fields that this
 * thread reads, and paint draws the visible window of rows plus a scroll bar.
 */
package midatec.ui;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import midatec.BitmapFont;

public final class AlertDialog extends Canvas implements Runnable, CommandListener {

    // 0 idle, 1 scrolling up, 2 scrolling down
    private byte pageScrollKeyCode = 0;

    /**
     * Pixel height of one text row, taken from the bitmap font; all row counts and row y positions
     * are derived from it.
     */
    private static int lineHeight;

    /**
     * Static, so it is shared by every dialog; a key press sets it and a release clears it, and
     * while it is true the run loop re-arms pageScrollTime so a held key keeps scrolling.
     */
    private static boolean scrollRepeat;

    /**
     * True until the first repeat step, which adds a second to the next due time so a held key
     * pauses before repeating.
     */
    private boolean firstrepeat = true;

    /**
     * Number of whole rows that fit; the constructor's estimate is replaced on every paint by
     * canvas height divided by lineHeight.
     */
    private int visibleLines;

    /**
     * Index into lines of the first row drawn; the run loop moves it only between 0 and
     * lines.size() - visibleLines.
     */
    private int scrollOffset;

    /**
     * Laid-out rows, each a Vector of TextSegment; an image that spans several rows appears as one
     * single-element Vector added once for each row it covers.
     */
    private Vector lines;

    static {
        lineHeight = BitmapFont.getHeight();
    }

    private Display display;

    private ResultListener listener;

    private Command leftCommand;

    private Command rightCommand;

    /**
     * Pixels that text may fill before wrapping: the canvas width less the 12 pixels the scroll
     * bar draws and an 8 pixel margin.
     */
    private int wrapWidth;

    private String yesString;

    private String noString;

    /**
     * Passed unchanged as resultId to listener.onResult.
     */
    private int callback;

    /**
     * Time in ms that the run loop compares, plus 60, with the clock to decide when the next
     * scroll step is due; 0 means no step is pending.
     */
    private long pageScrollTime;

    /**
     * One scroll thread serves all dialogs; run loops only while this is its own thread.
     */
    private static volatile Thread thread = null;

    /**
     * The key currently held, or 0; hideNotify uses it to release the key when the canvas is
     * hidden.
     */
    private int lastKey = 0;

    // html processing
    private int cColor = 0x000000;

    /**
     * Set by <b> and cleared by </b>; it has no nesting count.
     */
    private boolean cBold = false;

    /**
     * HCENTER by default; the constructor that takes align sets LEFT, and addLine shifts segments
     * only for RIGHT or HCENTER.
     */
    private int textAlignment = Graphics.HCENTER;

    /**
     * Row being built while parsing; addLine moves it into lines when it wraps or when parsing
     * ends.
     */
    private Vector currentLine;

    /**
     * Open segment that receives characters; null before the first text, and set back to null
     * after an image and at the end of setHtml.
     */
    private TextSegment cSegment;

    /**
     * Pixel x where the next character goes in currentLine; reset to 0 on each new row.
     */
    private int curX = 0;

    /**
     * Records whether the last wrap pushed the row whole instead of splitting it at a break point.
     */
    private boolean fullLine = true;

    /**
     * Constructor
     */
    public AlertDialog() {
        // Leaves lines empty and has no display, labels or listener.
        this(null, null, null, null, null, 0);
    }

    /**
     * Common setup; the sizes come from the canvas size and must be set before any text is parsed,
     * because appendText wraps against wrapWidth.
     */
    private AlertDialog(Display display, String title, String yesLabel, String noLabel,
            ResultListener listener, int callback) {
        lines = new Vector();
        currentLine = new Vector();
        if (title != null) {
            setTitle(title);
        }
        this.display = display;
        scrollOffset = 0;
        // First guess at the visible rows; paint recomputes it without the 10 pixel margin.
        visibleLines = (getHeight() - 10) / lineHeight;
        wrapWidth = getWidth() - 12 - 8;
        this.yesString = yesLabel;
        this.noString = noLabel;
        this.callback = callback;
        this.listener = listener;
        // loads the scroll bar images
        new ScrollBar();
    }

    /**
     * Constructor for left aligned text
     * 
     * @param display
     * @param title
     * @param text
     * @param yesLabel
     * @param noLabel
     * @param listener
     * @param callback
     * @param align
     */
    public AlertDialog(Display display, String title, String text, String yesLabel, String noLabel,
            ResultListener listener, int callback, byte align) {
        this(display, title, yesLabel, noLabel, listener, callback);
        // Must be set before setHtml, because addLine reads textAlignment as each row is finished.
        this.textAlignment = Graphics.LEFT;
        try {
            setHtml(text);
        } catch (Exception e) {

        }
    }

    /**
     * Constructor
     * 
     * @param display
     * @param title
     * @param text
     * @param yesLabel
     * @param noLabel
     * @param listener
     * @param callback
     */
    public AlertDialog(Display display, String title, String text, String yesLabel, String noLabel,
            ResultListener listener, int callback) {
        this(display, title, yesLabel, noLabel, listener, callback);
        try {
            // Text is centred here, since textAlignment starts as HCENTER.
            setHtml(text);
        } catch (Exception e) {

        }
    }

    /**
     * Shows the dialog and starts the scroll thread
     */
    public final void show() {
        // A null label gives no command, so the dialog can have zero, one or two commands.
        if (yesString != null) {
            leftCommand = new Command(yesString, Command.OK, 0);
            addCommand(leftCommand);
        }
        if (noString != null) {
            rightCommand = new Command(noString, Command.CANCEL, 1);
            addCommand(rightCommand);
        }
        display.setCurrent(this);
        setCommandListener(this);

        // Clearing the field, or another dialog's thread taking it, ends the previous run loop, and
        // join waits for it to finish, so only one loop ever scrolls. This can block for about 50 ms.
        Thread t = thread;
        thread = null;
        if (t != null) {
            try {
                t.join();
            } catch (Exception e) {
            }
        }
        // The field is set before start because run loops only while the field holds its own
        // thread; if start came first, run could see a different value and exit at once.
        t = thread = new Thread(this);
        t.start();
        repaint();
    }

    /**
     * @see javax.microedition.lcdui.CommandListener#commandAction(javax.microedition.lcdui.Command, javax.microedition.lcdui.Displayable)
     */
    public final void commandAction(Command c, Displayable d) {
        // Commands are matched by identity with the ones show() created, and any other command is
        // ignored. OK reports true and Cancel false; the dialog does not change the display
        // itself.
        if (c == leftCommand) {
            if (listener != null) {
                listener.onResult(callback, true);
            }
        } else if (c == rightCommand) {
            if (listener != null) {
                listener.onResult(callback, false);
            }
        }
    }

    // screen stuff
    public final void paint(final Graphics g) {
        // clean screen
        g.setColor(0xFFFFFF);
        final int canvasheight = getHeight();
        final int canvaswidth = getWidth();
        g.fillRect(0, 0, canvaswidth, canvasheight);
        // text block (displays part of it, using scroll of course)
        visibleLines = canvasheight / lineHeight;
        // Top margin is a quarter of the pixels left below the last full row; for example a height
        // of 100 with lineHeight 12 leaves 4 pixels, so text starts at y 1.
        int y = (canvasheight % lineHeight) >> 2;
        final int stopLine = Math.min(scrollOffset + visibleLines, lines.size());
        for (int i = scrollOffset; i < stopLine; i++) {
            Vector line = (Vector) lines.elementAt(i);
            for (int j = 0; j < line.size(); j++) {
                TextSegment segment = (TextSegment) line.elementAt(j);
                // Image rows hold the same segment object, so the code finds the row where the
                // image starts, draws it once and skips the rows it covers.
                if (segment.getImage() != null) {
                    // find the first line of the image
                    int n = i;
                    // Walks back while the previous row holds this same segment (equals is not
                    // overridden in TextSegment, so this is an identity test). It can walk above
                    // scrollOffset, which places a partly scrolled image at a negative y.
                    iloop: while (i > 0) {
                        Vector prevLine = (Vector) lines.elementAt(i - 1);
                        boolean eq = false;
                        for (int k = 0; k < prevLine.size(); k++) {
                            if (prevLine.elementAt(k).equals(segment)) {
                                // previous line contains image
                                eq = true;
                                break;
                            }
                        }
                        if (eq) {
                            i--;
                        } else {
                            break iloop;
                        }
                    }
                    final int startLine = y + lineHeight * (i - scrollOffset);
                    g.drawImage(segment.getImage(), segment.x + 5, startLine, Graphics.TOP
                            | Graphics.LEFT);
                    // Restores the row index, then advances past every following row whose first
                    // element is this image.
                    i = n;
                    for (; i < stopLine; i++) {
                        Vector nextLine = (Vector) lines.elementAt(i);
                        if (nextLine.isEmpty() || !nextLine.elementAt(0).equals(segment)) {
                            break;
                        }
                    }
                    // Steps back one row because the outer for loop adds one; the break leaves the
                    // rest of this row.
                    i--;
                    break;
                } else {
                    // Text goes at the segment's x plus a 5 pixel margin, in the row's slot within
                    // the window.
                    BitmapFont.drawStyledText(g, segment.text, segment.x + 5, y + lineHeight
                            * (i - scrollOffset), segment.color, segment.style);
                }
            }
        }
        // The bar is drawn only when rows overflow the window, which also keeps contentHeight -
        // pageHeight above 0 for the division in drawScrollBar.
        if (lines.size() > visibleLines) {
            // scroll bar
            ScrollBar.drawScrollBar(g, canvaswidth, 0, canvasheight, visibleLines,
                    lines.size(), scrollOffset);
        }
    }

    /**
     * @see java.lang.Runnable#run()
     */
    public final void run() {
        // Ends once show() on any dialog clears or replaces the static thread field.
        while (thread == Thread.currentThread()) {
            try {
                Thread.sleep(50);
            } catch (Exception e) {
            }
            if (pageScrollTime != 0) {
                // Timing example: keyPressed back-dates pageScrollTime, so the first step fires on
                // the next poll. That step re-arms it to now plus 1000 ms, so the second step
                // comes about a second later. After that each step re-arms to now, and with 50 ms
                // polling the next check past 60 ms comes at about 100 ms.
                if (pageScrollTime + 60 <= System.currentTimeMillis()) {
                    if (pageScrollKeyCode == 1) {
                        if (scrollOffset > 0) {
                            scrollOffset--;
                            repaint();
                        }
                    } else if (pageScrollKeyCode == 2) {
                        // scroll down
                        if (scrollOffset < lines.size() - visibleLines) {
                            scrollOffset++;
                            repaint();
                        }
                    }
                    if (scrollRepeat) {
                        {
                            pageScrollTime = System.currentTimeMillis();
                            if (firstrepeat) {
                                pageScrollTime += 1000;
                                firstrepeat = false;
                            }
                        }
                    } else {
                        // Without repeat, a single step is taken and the timer stops.
                        pageScrollTime = 0;
                    }
                }
            }
        }
    }

    /**
     * @see javax.microedition.lcdui.Canvas#keyPressed(int)
     */
    protected final void keyPressed(int keyCode) {
        // While an up or down scroll is active, further presses are ignored and the held key keeps
        // control.
        if (pageScrollKeyCode == 0) {
            lastKey = keyCode;
            scrollRepeat = true;
            // Stays 0 for a key with no game action, so that key scrolls nothing but is still
            // recorded in lastKey.
            int gameAction = 0;
            try {
                gameAction = getGameAction(keyCode);
            } catch (IllegalArgumentException e) {
                // key code without a game action
            }
            if (gameAction == Canvas.UP) {
                pageScrollKeyCode = 1;
            } else if (gameAction == Canvas.DOWN) {
                pageScrollKeyCode = 2;
            }
            // Back-dated by a second, so the run loop's first check (this time plus 60 ms) is
            // already met.
            pageScrollTime = System.currentTimeMillis() - 1000;
        }
    }

    /**
     * @see javax.microedition.lcdui.Canvas#keyReleased(int)
     */
    protected final void keyReleased(int keyCode) {
        // Resets all scroll state, whichever key is released.
        scrollRepeat = false;
        lastKey = 0;
        pageScrollKeyCode = 0;
        pageScrollTime = 0;
        firstrepeat = true;
    }

    /**
     * @see javax.microedition.lcdui.Canvas#hideNotify()
     */
    public final void hideNotify() {
        // Releases a key that is still held so the run loop stops scrolling while the canvas is
        // hidden.
        if (lastKey != 0) {
            keyReleased(lastKey);
        }
    }

    /**
     * Sets the HTML page text
     * @param text
     */
    public final void setHtml(final String text) {
        // Any parse error ends parsing, and the rows laid out before it are kept.
        final KXmlParser parser = new KXmlParser();
        try {
            // Relaxed: the HTML subset has no single root element.
            parser.setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", true);
            parser.setInput(new StringCharReader(text));
            parseContent(parser);
        } catch (Exception e) {

        }
        // appendText closes segments and rows only on a wrap or a style change, so the last ones
        // are flushed here. If no text was parsed, cSegment is null and the catch skips the flush.
        try {
            cSegment.close();
            if (cSegment.text.length() > 0) {
                currentLine.addElement(cSegment);
            }
            cSegment = null;
            if (currentLine.size() > 0) {
                addLine(currentLine);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Recursive descent: each START_TAG is handled and its content is parsed by a nested call,
     * which returns after handling the matching END_TAG or at END_DOCUMENT. An empty element such
     * as <br/> reports START_TAG and then END_TAG, so the nested call returns at once.
     */
    private void parseContent(final XmlPullParser parser) throws IOException,
            XmlPullParserException {
        done: do {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    parseTag(parser, false);
                    break done;
                case XmlPullParser.TEXT:
                    appendText(parser.getText());
                    break;
                case XmlPullParser.END_DOCUMENT:
                    break done;
                case XmlPullParser.START_TAG:
                    parseTag(parser, true);
                    parseContent(parser);
                    break;
            }
        } while (true);
    }

    /**
     * Tag names are compared in lower case. Unknown tags are ignored, and the end tags of br and
     * img do nothing.
     */
    private void parseTag(final XmlPullParser parser, boolean isBegin) {
        String tagName = parser.getName();
        if (tagName != null) {
            tagName = tagName.toLowerCase();
        }
        if ("br".equals(tagName) && isBegin) {
            appendText("\n");
        } else if ("b".equals(tagName)) {
            cBold = isBegin;
        } else if ("font".equals(tagName)) {
            // 0xFFFFFFFF marks that no colour was found. On </font> the colour returns to 0, which
            // is black, so font colours do not stack.
            int color = isBegin ? 0xFFFFFFFF : 0;
            if (isBegin) {
                try {
                    for (int a = 0; a < parser.getAttributeCount(); a++) {
                        if ("color".equals(parser.getAttributeName(a).toLowerCase())) {
                            // Drops the first character, a leading '#', so #FF0000 parses as
                            // 0xFF0000. A value that fails to parse leaves the marker, and cColor
                            // is unchanged.
                            color = Integer.parseInt(parser.getAttributeValue(a).substring(1),
                                    16);
                        }
                    }
                } catch (Exception e) {

                }
            }
            if (color != 0xFFFFFFFF) {
                cColor = color;
            }
        } else if ("img".equals(tagName) && isBegin) {
            try {
                for (int a = 0; a < parser.getAttributeCount(); a++) {
                    if ("src".equals(parser.getAttributeName(a).toLowerCase())) {
                        // create Image
                        String src = parser.getAttributeValue(a);
                        // When the open segment holds text, it and its row are flushed and the
                        // cursor is reset, so the image rows come after that text.
                        if (cSegment != null && cSegment.text != null && cSegment.text.length() > 0) {
                            cSegment.close();
                            currentLine.addElement(cSegment);
                            addLine(currentLine);
                            currentLine = new Vector();
                            cSegment = null;
                            curX = 0;
                        }
                        Image img = null;
                        int h = 0;
                        try {
                            // src is loaded as a resource name; if loading fails, no rows are
                            // added for the image.
                            img = Image.createImage(src);
                            if (img != null) {
                                // Rows covered, rounded up: an image 30 pixels high with
                                // lineHeight 12 gives 30/12 = 2, plus 1 for the remainder, so 3
                                // rows.
                                h = img.getHeight() / lineHeight;
                                if (img.getHeight() % lineHeight > 0) {
                                    h++;
                                }
                                TextSegment segment = new TextSegment(img);
                                Vector imgArr = new Vector(1);
                                imgArr.addElement(segment);
                                addLine(imgArr);
                                // addLine shifts segment.x on every call for centred or right
                                // alignment. The x after the first call is saved here and restored
                                // below to undo the extra shifts from the repeated rows.
                                int x = segment.x;
                                for (int i = 0; i < h - 1; i++) {
                                    addLine(imgArr); // one line per text row the image covers
                                }
                                segment.x = x;
                            }
                        } catch (IOException e) {
                        }
                    }
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Moves every segment of the row right by its slack: all of it for RIGHT, half of it for
     * HCENTER. For example, wrapWidth 220 and content 100 pixels wide give a shift of 60 when
     * centred. x is changed in place, so adding the same row again shifts it again.
     */
    private void addLine(Vector line) {
        if (textAlignment == Graphics.RIGHT || textAlignment == Graphics.HCENTER) {
            // realigning
            int total = 0;
            for (int i = 0; i < line.size(); i++) {
                final TextSegment segment = (TextSegment) line.elementAt(i);
                total += segment.getImage() != null ? segment.getImage().getWidth()
                        : (segment.text != null ? BitmapFont.measureWidth(segment.text, segment.style)
                                : 0);
            }
            int diff = wrapWidth - total;
            if (textAlignment == Graphics.HCENTER) {
                diff = diff >> 1;
            }
            for (int i = 0; i < line.size(); i++) {
                ((TextSegment) line.elementAt(i)).x += diff;
            }
        }
        lines.addElement(line);
    }

    /**
     * Lays characters into segments and wraps at wrapWidth. A change of colour or style, or a
     * character that would reach wrapWidth, closes the open segment. On overflow the row is either
     * pushed whole or split at the last space or slash, and the tail is carried to the next row.
     */
    private void appendText(String s) {
        if (s == null || s.length() == 0) {
            return;
        }
        int fontToUse;
        if (cBold) {
            fontToUse = 1; // bold
        } else {
            fontToUse = 0; // regular
        }
        // Starts the first segment lazily at curX.
        if (cSegment == null) {
            cSegment = new TextSegment(curX, cColor, fontToUse);
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A newline counts only when it is the whole chunk, as sent for <br>; newlines and
            // carriage returns inside text are dropped, so line breaks in the source do not break
            // rows.
            if ((c == '\n' && s.length() == 1) || (c != '\n' && c != '\r')) {
                // regular character
                if (c == '\t') {
                    // tabulation replaced with spaces
                    c = ' ';
                }

                final String cChar = String.valueOf(c);
                // Wraps when the character is a newline or would end at or past wrapWidth.
                final boolean nextLine = (c != '\n' && curX
                        + BitmapFont.measureWidth(cChar, (byte) fontToUse) < wrapWidth) ? false
                        : true;
                if (!(cSegment.color == cColor && cSegment.style == fontToUse)
                        || nextLine) {
                    // close current segment
                    cSegment.close();
                    currentLine.addElement(cSegment);
                    if (nextLine) {
                        // new line
                        curX = 0;
                        // For a wrapping space or newline, or when there is no break point, the
                        // row is pushed whole; the check further down then drops a wrapping space
                        // at the start of the new row. Otherwise the row is split.
                        fullLine = (c == '\n' || c == ' ') ? true : (findBreak(currentLine) == -1);
                        if (fullLine) {
                            addLine(currentLine);
                            currentLine = new Vector();
                        } else {
                            // split segment
                            int breakPosition = findBreak(currentLine);
                            // Unpacks the value from findBreak: the low 16 bits hold the segment
                            // index, bits 16 to 30 the character index, and bit 31 is set when the
                            // break is a space to drop.
                            int segmentNum = breakPosition & 0xffff;
                            TextSegment segment = (TextSegment) currentLine.elementAt(segmentNum);
                            int breakIndex = (breakPosition >>> 16) & 0x7fff;
                            int dropSpace = (breakPosition >>> 31);
                            Vector currentLine2 = new Vector();
                            // A space at the very start of a segment is removed, and the whole
                            // segment moves down.
                            if (breakIndex == 0 && dropSpace == 1) {
                                segment.text = segment.text.substring(1);
                                segment.x = 0;
                            } else {
                                // The head stays on this row and the text after the break starts
                                // the next row; for example 'hello world' broken at index 5 keeps
                                // 'hello' and carries 'world'. A slash break moves the slash
                                // itself to the next row.
                                String temp = segment.text;
                                segment.text = temp.substring(0, breakIndex);
                                TextSegment segment2 = new TextSegment(0, segment.color,
                                        segment.style);
                                segment2.text = temp.substring(breakIndex + dropSpace);
                                if (segment2.text.length() > 0) {
                                    currentLine2.addElement(segment2);
                                    curX = BitmapFont.measureWidth(segment2.text, segment2.style);
                                }
                                segmentNum++;
                            }
                            // Later segments are collected first and removed afterwards, and each
                            // is placed at the running curX on the new row.
                            Vector moved = new Vector(3);
                            for (int n = segmentNum; n < currentLine.size(); n++) {
                                // shift to currentLine2
                                cSegment = (TextSegment) currentLine.elementAt(n);
                                moved.addElement(cSegment);
                                cSegment.x = curX;
                                curX += BitmapFont.measureWidth(cSegment.text, cSegment.style);
                                currentLine2.addElement(cSegment);
                            }
                            for (int n = 0; n < moved.size(); n++) {
                                currentLine.removeElement(moved.elementAt(n));
                            }
                            addLine(currentLine);
                            currentLine = currentLine2;
                        }
                    }
                    // A fresh segment for this character at the updated curX.
                    cSegment = new TextSegment(curX, cColor, fontToUse);
                }
                // Newlines add no character, and a space at the start of a row is skipped so that
                // wrapped rows do not begin with a blank.
                if (c != '\n' && (curX != 0 || c != ' ')) {
                    cSegment.append(c);
                    curX += BitmapFont.measureWidth(cChar, (byte) fontToUse);
                }
            }
        }
    }

    /**
     * Searches backwards from the end of the row for a space or a single slash; a double slash is
     * stepped over as a pair so it is never split. Returns -1 when there is no break point.
     */
    private static int findBreak(Vector vector) {
        for (int n = vector.size() - 1; n >= 0; n--) {
            TextSegment segment = (TextSegment) vector.elementAt(n);
            final int length = segment.text.length();
            for (int i = length - 1; i >= 0; i--) {
                final char ch = segment.text.charAt(i);
                if (ch == ' ') {
                    return packBreak(1, i, n);
                } else if (ch == '/') {
                    if (i == 0) {
                        return packBreak(0, i, n);
                    }
                    if (segment.text.charAt(i - 1) == '/') {
                        i--;
                    } else {
                        return packBreak(0, i, n);
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Example: a space at index 5 of segment 2 packs to 0x80050002, a negative int that is still
     * distinct from the -1 that means none.
     */
    private static int packBreak(int dropSpace, int charIndex, int segmentIndex) {
        // charIndex must stay below 32768, or it spills into bit 31 and reads as a space break.
        return dropSpace << 31 | charIndex << 16 | segmentIndex & 0xffff;
    }
}
