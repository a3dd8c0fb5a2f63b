package midatec.xml;

import java.io.IOException;
import java.io.Reader;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

import midatec.error.LoadException;

/**
 * XmlPull parser (1 end of document, 2 start tag, 3 end tag, 4 text) for the dialogs' HTML subset
 * and the service replies, handed on to kXML2 in relaxed mode; its parse errors become
 * LoadException.
 */
public final class XmlParser {
    private final KXmlParser parser = new KXmlParser();

    public final void setInput(Reader reader) {
        try {
            parser.setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", true);
            parser.setInput(reader);
        } catch (XmlPullParserException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    public final int next() throws IOException, LoadException {
        try {
            return parser.next();
        } catch (XmlPullParserException e) {
            throw new LoadException(e.getMessage(), this);
        }
    }

    public final String nextText() throws IOException, LoadException {
        try {
            return parser.nextText();
        } catch (XmlPullParserException e) {
            throw new LoadException(e.getMessage(), this);
        }
    }

    public final String getText() {
        return parser.getText();
    }

    public final String getName() {
        return parser.getName();
    }

    public final int getAttributeCount() {
        return parser.getAttributeCount();
    }

    public final String getAttributeName(int index) {
        return parser.getAttributeName(index);
    }

    public final String getAttributeValue(int index) {
        return parser.getAttributeValue(index);
    }

    public final String getPositionDescription() {
        return parser.getPositionDescription();
    }
}
