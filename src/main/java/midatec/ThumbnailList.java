/*
 * Holds the uploaded-photo rows as PhotoItem objects in one static Vector and keeps the selection,
 * scrolling and painting of that list in static state. The constructor must run first, because
 * PhotoItem reads viewWidth when it lays itself out. addEntry and removeEntry keep items, size and
 * the scrollable flag in step. selectNext and selectPrevious either just move the highlight while
 * rowsAbove or rowsBelow allow it, or call scrollTo. scrollTo recomputes firstVisible and
 * scrollOffset and pushes the offset into every item, so that paint draws only the rows around the
 * selection.
 */
package midatec;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import midatec.ui.ScrollBar;

/**
 * Операции над многоэлементным списком мини-постеров.
 */
public final class ThumbnailList {

    /**
     * Mirrors items.size(). addEntry increments it and removeEntry re-reads it from the Vector.
     */
    private static volatile int size = 0;

    /**
     * -1 means nothing is selected. removeEntry sets it back to -1 when the last item goes.
     */
    private static volatile int index = -1;

    private static volatile Vector items = new Vector();


    /**
     * Видимых строк сверху от текущего элемента.
     */
    private static int rowsAbove;

    /**
     * Видимых строк снизу от текущего элемента.
     */
    private static int rowsBelow;

    /**
     * true, если записей больше, чем помещается в окне списка.
     */
    private static boolean scrollable;

    /**
     * Индекс последнего элемента из которого можно смещать.
     */
    private static int lastScrollIndex;

    /**
     * Часть строки, не помещающаяся в окно списка целиком.
     */
    private static int scrollSlack;

    /**
     * Смещение списка снизу вверх.
     */
    private static int scrollOffset;


    /**
     * Высота элемента (всегда для всех).
     */
    private static int height;

    /**
     * Сколько всего строк в окне списка.
     */
    private static int visibleCount;

    /**
     * Первый видимый элемент списка.
     */
    private static int firstVisible;

    /**
     * Число строк в окне списка, включая частично видимую.
     */
    private static int pageCount;

    /**
     * Высота окна списка.
     */
    private static int viewHeight;

    /**
     * Ширина окна списка.
     */
    static int viewWidth;


    /**
     * All results go to static fields, so the instance itself carries no state. The static height
     * is written through this.
     */
    ThumbnailList(int width, int height) {
        viewHeight = height;
        viewWidth = width;
        // Equals PhotoItem's row height (thumbSize + 2 + 1, with thumbSize three font lines), so
        // row i starts at i * height.
        this.height = 3 * BitmapFont.getHeight() + 2 + 1;
        // With 33 px rows in a 200 px window, visibleCount is 6 whole rows.
        visibleCount = height / this.height;
        pageCount = visibleCount;
        if (height / this.height != visibleCount * this.height) {
            pageCount += 1;
        }
        // With the same numbers this gives 33 - 200 + 198 - 1 = 30. It is used in scrollTo when
        // the list is scrolled to its lower end.
        scrollSlack = this.height - viewHeight + (visibleCount * this.height) - 1;
        new ScrollBar();
    }

    public static void setSelectedIndex(int value) {
        index = value;
    }

    public static int getSelectedIndex() {
        return index;
    }

    public static int getSize() {
        return size;
    }

    /**
     * Сброс списка к начальному состоянию.
     */
    private static void reset() {
        scrollable = false;
        for (int i = 0; i < items.size(); i++) {
            ((PhotoItem) items.elementAt(i)).relayout(0);
            ((PhotoItem) items.elementAt(i)).setScrollOffset(0);
        }
        scrollOffset = 0;
    }

    /**
     * Moves the selection up, wrapping from the first item to the last. Returns false only for an
     * empty list.
     */
    public static boolean selectPrevious() {
        if (size == 0) {
            return false;
        }
        if (--index < 0) {
            index = size - 1;
            // After wrapping, the counters are forced. The branch below then leaves rowsAbove at
            // visibleCount - 1 and rowsBelow at 0, with the last row at the bottom of the window.
            scrollTo(index, false);
            rowsAbove = visibleCount;
            rowsBelow = -1;
        }
        // While rows above remain on screen only the highlight moves. Otherwise scrollTo shifts
        // every row.
        if (rowsAbove > 1) {
            selectIndex(index);
            rowsAbove--;
            rowsBelow++;
        } else {
            scrollTo(index, false);
        }
        return true;
    }

    /**
     * Moves the selection down, wrapping to the first item. Wrapping zeroes scrollOffset, but the
     * items' own offsets change only once scrollTo runs.
     */
    public static boolean selectNext() {
        if (size == 0) {
            return false;
        }
        if (++index > size - 1) {
            index = 0;
            scrollOffset = 0;
        }
        if (rowsBelow > 1) {
            selectIndex(index);
            rowsBelow--;
            rowsAbove++;
        } else {
            scrollTo(index, true);
        }
        return true;
    }

    public static void markSending(int entryIndex) {
        ((PhotoItem) items.elementAt(entryIndex)).markSending();
    }

    /**
     * Finds the row whose hash equals the upload queue's current id. An unknown id leaves every
     * row unchanged.
     */
    public static void setProgress(int progress) {
        int index;
        if ((index = indexOfHash(UploadQueue.getCurrentId())) >= 0) {
            ((PhotoItem) items.elementAt(index)).setProgress(progress);
        }
    }

    /**
     * Linear scan. -1 is the not-found result and is never matched, so a hash of -1 returns -1 at
     * once.
     */
    public static int indexOfHash(int hash) {
        if (hash != -1) {
            for (int i = 0; i < items.size(); i++) {
                if (hashAt(i) == hash) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * A negative or out-of-range index yields -1: elementAt throws, and the exception is caught.
     */
    public static int hashAt(int i) {
        try {
            if (i >= 0) {
                return items.elementAt(i).hashCode();
            }
        } catch (Exception e) {
        }
        return -1;
    }

    /**
     * Called by the PhotoItem constructor until its random hash is neither -1 nor used by a row
     * already in the list.
     */
    static boolean isHashFree(int hash) {
        if (hash == -1 || indexOfHash(hash) != -1) {
            return false;
        }
        return true;
    }

    /**
     * failed switches the row to the error icon; otherwise it shows as deferred. A negative index
     * is ignored.
     */
    public static void markStopped(int entryIndex, boolean failed) {
        if (entryIndex >= 0) {
            if (failed) {
                ((PhotoItem) items.elementAt(entryIndex)).setError();
            } else {
                ((PhotoItem) items.elementAt(entryIndex)).markDeferred();
            }
        }
    }

    /**
     * Returns null outside 0..size-1 instead of throwing.
     */
    public static PhotoEntry getEntry(int entryIndex) {
        if (entryIndex >= 0 && entryIndex < items.size()) {
            return ((PhotoItem) items.elementAt(entryIndex)).getEntry();
        } else {
            return null;
        }
    }

    public static void setImage(int entryIndex, Image newThumbnail) {
        ((PhotoItem) items.elementAt(entryIndex)).setImage(newThumbnail);
    }

    public static void setEntry(int entryIndex, PhotoEntry newEntry) {
        ((PhotoItem) items.elementAt(entryIndex)).setEntry(newEntry);
    }


    /**
     * Clears the flag on every row before setting it on one, so at most one row is highlighted.
     */
    private static void selectIndex(int newIndex) {
        index = newIndex;
        for (int i = 0; i < items.size(); i++) {
            ((PhotoItem) items.elementAt(i)).deselect();
        }
        ((PhotoItem) items.elementAt(index)).select();
    }



    /**
     * Sets the selection and, when the list scrolls, a common offset for all rows. down tells
     * whether the selection came from above.
     */
    private static void scrollTo(int newIndex, boolean down) {
        index = newIndex;
        selectIndex(index);
        if (scrollable) {
            if (down) {
                // Near the top no offset is needed, and every row is put back at index * height.
                if (index < visibleCount - 1) {
                    firstVisible = 0;
                    for (int i = 0; i < items.size(); i++) {
                        ((PhotoItem) items.elementAt(i)).setScrollOffset(0);
                    }
                } else {
                    // With visibleCount 6, height 33 and scrollSlack 30, index 9 of 20 gives
                    // firstVisible 5 and an offset of -(30 + 4 * 33) = -162.
                    firstVisible = index - visibleCount + 2;
                    if (index == size - 1)
                        firstVisible--;
                    scrollOffset= -(scrollSlack + (firstVisible - 1) * height);
                    for (int i = 0; i < items.size(); i++) {
                        ((PhotoItem) items.elementAt(i)).setScrollOffset(scrollOffset);
                    }
                }
            } else {
                // Moving up with room below: index 3 gives firstVisible 3 and an offset of -66, so
                // row 3 starts at 99 - 66 = 33 px. Index 0 is raised to 1 so that the offset is 0.
                if (index <= size - visibleCount) {
                    firstVisible = index;
                    if (index == 0)
                        firstVisible++;
                    scrollOffset = -(firstVisible - 1) * height;
                    for (int i = 0; i < items.size(); i++) {
                        ((PhotoItem) items.elementAt(i)).setScrollOffset(scrollOffset);
                    }
                } else {
                    // Near the end, firstVisible is held at size - visibleCount once index passes
                    // lastScrollIndex, and it is never below 0.
                    firstVisible = index - visibleCount + 2;
                    if (index > lastScrollIndex) {
                        firstVisible = size - visibleCount;
                    }
                    if (firstVisible < 0) {
                        firstVisible = 0;
                    }
                    scrollOffset= -(scrollSlack + (firstVisible - 1) * height);
                    for (int i = 0; i < items.size(); i++) {
                        ((PhotoItem) items.elementAt(i)).setScrollOffset(scrollOffset);
                    }
                }
            }
        } else {
            firstVisible = 0;
        }
        // An upward move counts one more row above. rowsBelow takes what is left of visibleCount
        // after that and the selected row.
        rowsAbove = index - firstVisible;
        if (!down) {
            rowsAbove++;
        }
        rowsBelow = visibleCount - rowsAbove - 1;
    }

    
    /**
     * The new row's index is the current count, so its top is size * height. Its hash is stored in
     * the entry and returned as the row's id.
     */
    public static int addEntry(PhotoEntry entry) {
        PhotoItem item = new PhotoItem(items.size(), entry);
        items.addElement(item);
        entry.setHash(item.hashCode());
        size++;
        // When size first exceeds visibleCount, every row is laid out 12 px narrower. After that
        // only the new row is relaid. PhotoItem keeps its width and text width in static fields,
        // so this also sets the width for all rows; the per-row work is shortening the label.
        if (scrollable == false) {
            if (size > visibleCount) {
                scrollable = true;
                for (int i = 0; i < items.size(); i++) {
                    ((PhotoItem) items.elementAt(i)).relayout(12);
                }
            }
        } else {
            ((PhotoItem) items.elementAt(items.size() - 1)).relayout(12);
            // With 20 rows and visibleCount 6 this is 20 - 10 = 10.
            lastScrollIndex = size - ((visibleCount - 1) << 1);
        }
        // Each addition selects the new last row and scrolls it into view.
        scrollTo(size - 1, true);
        return item.hashCode();
    }

    /**
     * Удаление элемента. В режиме хранения в RMS удаляется
     * и сохранённая копия изображения.
     */
    public static void removeEntry(int i) {
        // In every file API state other than 1, images are kept in RMS, so the record store matching the
        // path is removed as well. Failures are ignored.
        if (MidaTec.fileApiState < 1) {
            try {
                RecordStore.deleteRecordStore("YaFotki101348" + ((PhotoItem) items.elementAt(i)).getEntry().name);
            } catch (Exception e) {
            }
        }
        // Later rows move down one slot, so their index drops by one and their top is recomputed
        // from the current offset.
        items.removeElementAt(i);
        size = items.size();
        for (int j = i; j < size; j++) {
            ((PhotoItem) items.elementAt(j)).index--;
            ((PhotoItem) items.elementAt(j)).setScrollOffset(scrollOffset);
        }
        if (scrollable == true) {
            // Once the rows fit the window again, reset removes the 12 px shift and the offset.
            if (size < pageCount) {
                reset();
            } else {
                ((PhotoItem) items.elementAt(items.size() - 1)).relayout(12);
                lastScrollIndex = size - ((visibleCount - 1) << 1);      
            }
        }
        // Removing the last row selects the new last one. On an empty list this leaves index at -1
        // and skips scrollTo.
        if (i >= size) {
            index = size - 1;
            i = index;
        }
        if (size > 0) {
            scrollTo(i, true);
        }
    }



    public static void paint(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, viewWidth, viewHeight);
        // An empty list shows hint lines centred in the window instead of rows. The set of lines
        // depends on camera support and the file API state.
        if (size == 0) {
            g.setColor(0);
            String[] msg;
            if ((MidaTec.snapshotSupported || MidaTec.cameraSupported) && MidaTec.fileApiState == 1) {
                msg = UploadStrings.uploadMessages;
            } else {
                msg = MidaTec.fileApiState == 1 ? UploadStrings.uploadHints : UploadStrings.newPhotoHints;
            }
            int y;
            // Subtraction binds tighter than the shift, so this is (viewHeight - text height) / 2.
            // The x on the next lines is centred the same way.
            y = viewHeight - (BitmapFont.getHeight() * msg.length) >> 1;
            for (int i = 0; i < msg.length; i++) {
                BitmapFont.drawText(g, msg[i], viewWidth - BitmapFont.stringWidth(msg[i]) >> 1, y + i * BitmapFont.getHeight(), 0);
            }
            return;
        }
        // Only the visible rows, plus one extra on each side for partly visible rows, are painted,
        // bounded to the list.
        for (int i = index - rowsAbove - 1; i <= index + rowsBelow + 1; i++) {
            if (i >= 0 && i < items.size()) {
                ((PhotoItem) items.elementAt(i)).paint(g);
            }
        }
        if (scrollable) {
            // The scroll bar gets the full content height (size * height) and the scrolled
            // distance -scrollOffset + 1.
            ScrollBar.drawScrollBar(g, viewWidth, 0, viewHeight, viewHeight, size * height, -scrollOffset + 1);
        }
    }
}
