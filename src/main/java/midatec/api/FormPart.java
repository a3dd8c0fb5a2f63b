package midatec.api;

import midatec.CachedFile;

/**
 * One form field, or a file field when isFile is set. For a file part, value holds the filename
 * and source supplies the bytes.
 */
public final class FormPart {
    public String name;
    public String value;
    public CachedFile source;
    public boolean isFile;

    public FormPart() {
        this.isFile = false;
    }

    public FormPart(String name, String value) {
        this.isFile = false;
        this.name = name;
        this.value = value;
    }

    public FormPart(String name, String filename, CachedFile source) {
        this.name = name;
        this.source = source;
        this.value = filename;
        this.isFile = true;
    }
}
