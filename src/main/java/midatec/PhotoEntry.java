/*
 * Describes one photo for uploading: path, names, title, tags, access, blog flag, queue and upload
 * state, size, a small thumbnail and a display date. One constructor builds a new entry with the
 * defaults from MidaTec and loads its thumbnail. The other restores every field from stored
 * values. hashCode returns whatever setHash assigned, while equals stays identity comparison.
 */
package midatec;

import java.util.Date;

import javax.microedition.lcdui.Image;

public final class PhotoEntry {
    public String filePath;
    public String name;
    public String label;
    public String title;
    public String tags;
    public String access;
    public boolean shareToBlog;
    public boolean queued;
    public volatile boolean uploading;
    public long sizeBytes;
    public Image thumbnail;
    public long timestamp;
    public String dateText;
    /**
     * Starts at -1 in the first constructor; the second leaves it at 0 until setHash is called.
     */
    private int hash;

    public PhotoEntry(Image source, CachedFile cachedFile, String filePath,
                      String label, String name,
                      long sizeBytes, long timestamp) {
        this.hash = -1;
        this.filePath = filePath;
        this.name = name;
        this.label = label;
        this.title = "";
        this.tags = MidaTec.defaultTags;
        this.access = MidaTec.defaultAccess;
        this.shareToBlog = MidaTec.defaultShareToBlog;
        this.queued = false;
        this.uploading = false;
        this.sizeBytes = sizeBytes;
        // The thumbnail must fit a square three font lines high, less two pixels.
        int thumbSize = 3 * BitmapFont.getHeight();
        this.thumbnail = MidaTec.loadImage(source, cachedFile, 0, 0,
                thumbSize - 2, thumbSize - 2);
        this.timestamp = timestamp;
        this.dateText = MainCanvas.formatDate(this.timestamp, '.');
        String today = MainCanvas.formatDate(new Date().getTime(), '.');
        // Today's photos show only the time, older ones the date.
        if (this.dateText.equals(today)) {
            this.dateText = MainCanvas.formatTime(this.timestamp, ':');
        }
    }

    public PhotoEntry(CachedFile cachedFile, String filePath, String name,
                      String label, String title, String tags,
                      String access, boolean shareToBlog, boolean queued,
                      boolean uploading, long sizeBytes, long timestamp) {
        this.filePath = filePath;
        this.name = name;
        this.label = label;
        this.tags = tags;
        this.title = title;
        this.access = access;
        this.shareToBlog = shareToBlog;
        this.queued = queued;
        this.uploading = uploading;
        this.sizeBytes = sizeBytes;
        int thumbSize = 3 * BitmapFont.getHeight();
        // With neither an image nor a file, loadImage returns null, so a restored entry starts
        // without a thumbnail.
        this.thumbnail = MidaTec.loadImage(null, null, 0, 0,
                thumbSize - 2, thumbSize - 2);
        this.timestamp = timestamp;
        this.dateText = MainCanvas.formatDate(this.timestamp, '.');
        String today = MainCanvas.formatDate(new Date().getTime(), '.');
        if (this.dateText.equals(today)) {
            this.dateText = MainCanvas.formatTime(this.timestamp, ':');
        }
    }

    final void setHash(int h) {
        this.hash = h;
    }

    public final boolean equals(Object other) {
        return super.equals(other);
    }

    public final int hashCode() {
        return this.hash;
    }
}
