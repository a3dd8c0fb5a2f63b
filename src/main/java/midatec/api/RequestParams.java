package midatec.api;

import java.util.Vector;

/**
 * Request headers and form parts, both stored as FormPart entries.
 */
public final class RequestParams {
    Vector headers;
    Vector formParts;

    public RequestParams() {
        this.headers = new Vector();
        this.formParts = new Vector();
    }
}
