package midatec;

import java.util.Date;

import javax.microedition.lcdui.Image;

public final class PhotoEntry {
    public String title;
    public String path;
    public String author;
    public String description;
    public String album;
    public String size;
    public boolean hidden;
    public boolean visible;
    public volatile boolean loaded;
    public long sizeBytes;
    public Image thumbnail;
    public long timestamp;
    public String dateText;
    private int hash;

    /**
     * Builds a new entry from the app defaults, with a thumbnail box of 3 font lines minus a
     * 2-pixel margin.
     */
    public PhotoEntry(Image source, CachedFile cachedFile, String title,
                      String author, String path,
                      long sizeBytes, long timestamp) {
        this.hash = -1;
        this.title = title;
        this.path = path;
        this.author = author;
        this.description = "";
        this.album = MidaTec.defaultTags;
        this.size = MidaTec.defaultAccess;
        this.hidden = MidaTec.defaultShareToBlog;
        this.visible = false;
        this.loaded = false;
        this.sizeBytes = sizeBytes;
        this.loaded = false;
        int thumbSize = 3 * BitmapFont.getHeight();
        this.thumbnail = MidaTec.loadImage(source, cachedFile, 0, 0,
                thumbSize - 2, thumbSize - 2);
        this.timestamp = timestamp;
        // A date equal to today's date is shown as a time of day instead.
        this.dateText = MainCanvas.formatDate(this.timestamp, '.');
        String today = MainCanvas.formatDate(new Date().getTime(), '.');
        if (this.dateText.equals(today)) {
            this.dateText = MainCanvas.formatTime(this.timestamp, ':');
        }
    }

    /**
     * Restores a stored entry. Because loadImage gets a null source and null cache, the thumbnail
     * is always null here.
     */
    public PhotoEntry(CachedFile cachedFile, String title, String author,
                      String path, String description, String album,
                      String size, boolean hidden, boolean visible,
                      boolean loaded, long sizeBytes, long timestamp) {
        this.title = title;
        this.path = path;
        this.author = author;
        this.album = album;
        this.description = description;
        this.size = size;
        this.hidden = hidden;
        this.visible = visible;
        this.loaded = loaded;
        this.sizeBytes = sizeBytes;
        int thumbSize = 3 * BitmapFont.getHeight();
        this.thumbnail = MidaTec.loadImage(null, null, 0, 0,
                thumbSize - 2, thumbSize - 2);
        this.timestamp = timestamp;
        this.dateText = MainCanvas.formatDate(this.timestamp, '.');
        String today = MainCanvas.formatDate(new Date().getTime(), '.');
        if (this.dateText.equals(today)) {
            this.dateText = MainCanvas.formatTime(this.timestamp, ':');
        }
    }

    /**
     * hash starts at -1 until set. UploadQueue identifies entries by this value, and -1 means
     * none.
     */
    final void setHash(int h) {
        this.hash = h;
    }

    /**
     * Equality stays identity-based while hashCode returns the assigned id, so equal objects
     * always share a hash.
     */
    public final boolean equals(Object other) {
        return super.equals(other);
    }

    public final int hashCode() {
        return this.hash;
    }
}
