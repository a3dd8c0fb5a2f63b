/*
 * Runs on its own thread and fills in thumbnails row by row. It reads each photo through
 * PhotoStore, scales it to the thumbnail box and hands it to ThumbnailList, then repaints. It
 * pauses 100 ms with a gc call between rows. stop() raises a flag that the loop checks after each
 * row.
 */
package midatec;

import javax.microedition.lcdui.Image;

/**
 * Поток загрузки иконок и контроль памяти.
 */
public final class ThumbnailLoader implements Runnable {
    private Object lock = new Object();
    private boolean stopped = false;

    public final void run() {
        try {
            Thread.sleep(100);
        } catch (Exception e) {
        }
        CachedFile file;
        Image thumbnail;
        // getSize is re-read each pass, so rows added while loading are also handled.
        for (int i = 0; i < ThumbnailList.getSize(); i++) {
            synchronized (lock) {
                file = null;
                try {
                    // A failed read leaves file null, and it is still passed to loadImage.
                    file = PhotoStore.loadPhoto(ThumbnailList.getEntry(i).filePath,
                            ThumbnailList.getEntry(i).name, true);
                } catch (Throwable error) {
                }
                thumbnail = MidaTec.loadImage(null, file, 0, 0, PhotoItem.thumbSize
                        -2, PhotoItem.thumbSize-2);
                try {
                    // Errors are swallowed, for example when the row was removed meanwhile.
                    ThumbnailList.setImage(i, thumbnail);
                } catch (Throwable e) {
                }
                MainCanvas.instance.repaint();
                if (stopped) {
                    return;
                }
            }
            System.gc();
            try {
                Thread.sleep(100);
            } catch (Exception e) {
            }
        }
        // Only a run that reaches the end clears the shared loader reference; a stopped run
        // returns before this.
        MainCanvas.loader = null;
    }

    /**
     * Returns after a 300 ms pause without waiting for the loader thread to finish its current
     * row.
     */
    public synchronized void stop() {
        stopped = true;
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
        }
    }
}
