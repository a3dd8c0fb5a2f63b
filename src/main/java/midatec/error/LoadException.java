package midatec.error;

import midatec.xml.XmlParser;

public final class LoadException extends Exception {

    /**
     * Null message or parser drops that part; otherwise the parser position follows in
     * parentheses.
     */
    public LoadException(String message, XmlParser compressingXmlParser) {
        super((message == null ? "" : message + " ")
                + (compressingXmlParser == null ? "" : ("(position:" + compressingXmlParser.getPositionDescription()) + ") ") + "");
    }

    public final void printStackTrace() {
        super.printStackTrace();
    }
}
