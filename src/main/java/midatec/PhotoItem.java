package midatec;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import midatec.ui.OptionList;

/**
 * Визуальное представление мини-постера.
 */
public final class PhotoItem extends Canvas implements UploadStrings {

    /**
     * Используется для генерации хеш-кода.
     */
    private static Random random;

    /**
     * Индекс элемента в списке мини-постеров.
     */
    public int index;

    /**
     * Данные которые представляет элемент.
     */
    private PhotoEntry entry;

    /**
     * Флаг выбран/не выбран.
     */
    private boolean selected;

    /**
     * Иконка для текущего состояния элемента.
     */
    private int state;

    /**
     * Иконки состояния.
     */
    private static Image[] icons;

    /**
     * Подпись.
     */
    private String info;

    /**
     * Размер мини-аватарки в пикселях
     */
    public static int thumbSize;

    /**
     * Смещение (в пикселях) по координате X от начала координат 
     * для вывода подписи к фотографии.
     */
    private static int textX;

    /**
     * Координата Y.
     */
    private int top;

    /**
     * Ширина мини-постера.
     */
    private static int width;

    /**
     * Высота элемента списка.
     */
    private static int height;

    /**
     * Ширина подписи в пикселях.
     */
    private static int textWidth;

    /**
     * Высота строки подписи в пикселях.
     */
    private int lineHeight;

    /**
     * Процент закачки.
     * Выводится в виде ползунка рядом со статусом.
     */
    private volatile int progress;


    /**
     * Координата X строки статуса.
     */
    private static int statusX;
    
    /**
     * Координата Y строки статуса.
     */
    private int statusY;

    /**
     * Ширина ползунка процентов.
     */
    private static int barWidth;

    /**
     * Высота ползунка процентов.
     */
    private int barHeight;
    
    /**
     * Высота шрифта в пикселях.
     */
    private static int fontHeight;

    /**
     * <code>hashCode()</code> результат выполнения этого метода
     * используется в качестве идентификатора элемента (PhotoItem).
     */
    private int hash;

    /**
     * Выставить true если <code>thumbnail</code> равен значению по умолчанию.
     */
    private boolean placeholder;
    
    /**
     * Создание объекта и обновление его визуальных составляющих. 
     * При создании объекта вызывается layout().
     *
     * @param index Индекс элемента в списке элементов.
     * @param entry Объект PhotoEntry, описывающий файл.
     *
     * @see hashCode()
     * @see layout()
     */
    PhotoItem(int index, PhotoEntry entry) {
    	// hash is not -1
    	do {
    	    // Random values are drawn until one is found that is not -1 and is not used by any
    	    // element in the list. That makes hashCode unique within the list.
    	    if (random == null) {
    	        random = new Random();
    	    }
    		hash = random.nextInt();
    	} while (!ThumbnailList.isHashFree(hash));
        placeholder = true;
        // The loop guarantees hash != -1, so the entry is always assigned.
        if (hash != -1)
            this.entry = entry;
        this.index = index;
        selected = false;
        progress = 0;
        if (icons == null) {
            try {
                icons = new Image[5];
                icons[0] = Image.createImage("/stop.png");
                icons[1] = Image.createImage("/loading.png");
                icons[2] = Image.createImage("/loadingNow.png");
                icons[3] = Image.createImage("/error.png");
                icons[4] = Image.createImage("/subsequently.png");
            } catch (IOException e) {
            }
        }
        state = 4;
        lineHeight = BitmapFont.getHeight();
        // thumbSize, textX and the other static fields are recalculated by every new element. All
        // elements share the same geometry.
        thumbSize = lineHeight * 3;
        textX = 1 + thumbSize + (BitmapFont.getHeight() >> 2); 
        fontHeight = BitmapFont.getHeight();
        layout(0);
        // top depends on height, which layout() has just set. Calling layout after this would put
        // the element in the wrong place.
        top = this.index * height;
        statusX = textX + fontHeight + (BitmapFont.getHeight() >> 2);
        statusY = (lineHeight << 1) + 1 + top;
        barWidth = textWidth - fontHeight - 4 + 2;
        barHeight = lineHeight - 4;
        int size;
        // The size is shown in kilobytes, rounded down, but never less than 1. For example, 500
        // bytes shows as 1 KB.
        if ((size = (int) (this.entry.sizeBytes >> 10)) <= 0)
            size = 1;
        info = (new StringBuffer().append(this.entry.dateText).append(", ")
                .append(size).append(" ").append("КБ").toString());
    }

    private void layout(int shift) {
        // shift narrows the text, for example by 12 px for the scroll bar.
        textWidth = ThumbnailList.viewWidth - thumbSize - 2 - (BitmapFont.getHeight() >> 1) - shift;
        if (BitmapFont.stringWidth(entry.name) > textWidth) {
            String shortened = entry.name;

            // The name is cut one character at a time until it fits together with "...". The
            // result goes into entry.label, which is what gets drawn.
            while (BitmapFont.stringWidth(new StringBuffer().append(shortened)
                    .append("...").toString()) > textWidth) {
                shortened = entry.name.substring(0, shortened.length() - 1);
            }
            entry.label = new StringBuffer().append(shortened).append("...").toString();
        }
        width = ThumbnailList.viewWidth - shift;
        height = thumbSize + 2 + 1;
        barWidth = textWidth - fontHeight - 4 + 2;
    }

    public PhotoEntry getEntry() {
        return entry;
    }

    /**
     * A null image does not clear the placeholder flag. paint() sets it again and loads the
     * default icon.
     */
    public void setImage(Image image) {
        if (image != null) {
            placeholder = false;
        }
        entry.thumbnail = image;
    }

    public void setEntry(PhotoEntry newEntry) {
        entry = newEntry;
    }

    public void relayout(int shift) {
        layout(shift);
    }

    public void markSending() {
        progress = 0;
        state = 1;
        entry.queued = true;
    }

    /**
     * The first call moves the state to "loading now" and turns on the progress bar. Later calls
     * only change the percentage.
     */
    public void setProgress(int value) {
        progress = value;
        if (!entry.uploading) {
            state = 2;
            entry.uploading = true;
        }
    }

    public void markDeferred() {
        state = 0;
        entry.queued = false;
        progress = 0;
        entry.uploading = false;
    }

    public void setError() {
        state = 3;
        entry.queued = false;
        entry.uploading = false;
        progress = 0;
    }

    public void select() {
        selected = true;
    }

    public void deselect() {
        selected = false;
    }

    /**
     * The position is derived from the index, so after the index changes the offset has to be set
     * again.
     */
    public void setScrollOffset(int offset) {
        top = index * height + offset;
        statusY = (lineHeight << 1) + 1 + top;
    }
    
        public void paint(Graphics g) {
        if (selected)
            OptionList.drawGradient(g, 0, top, width, height, 0xf1f7ff, 0xafcdff);
        else {
            g.setColor(0xffffff);
            g.fillRect(0, top, width, height);
        }

        if (entry.thumbnail == null) {
            entry.thumbnail = FileBrowser2.loadFileIcon();
            placeholder = true;
        }

        // The thumbnail gets a white background when it shows the placeholder and a grey one when
        // it shows a real image.
        g.setColor(placeholder ? 0xffffff : 0xcccccc);
        g.fillRect(2, top+1+1, thumbSize-2, thumbSize-2);
        g.setColor(0);
        g.drawRect(1, top+1, thumbSize - 1, thumbSize - 1);
        // The image is centred and clipped to the thumbnail frame, then the clip is reset to the
        // full canvas.
        g.setClip(2, top+1+1, thumbSize - 2, thumbSize - 2);

        if (entry.thumbnail != null) {
            g.drawImage(entry.thumbnail, 1+((thumbSize - entry.thumbnail.getWidth()) >> 1),
                    top+1+((thumbSize - entry.thumbnail.getHeight()) >> 1),
                    Graphics.LEFT|Graphics.TOP);
        }
        g.setClip(0,0,getWidth(),getHeight());
        BitmapFont.drawText(g, entry.label, textX, top+1, 0);
        BitmapFont.drawText(g, info, textX, top + lineHeight + 1, 0);
        g.drawImage(icons[state], textX, statusY,
                Graphics.LEFT | Graphics.TOP);
        if (entry.uploading) {
            g.setColor(0xffffff);
            g.fillRect(statusX + 1, statusY + 3, barWidth - 2, barHeight - 2);
            if (!selected) {
                g.setColor(0);
            }
            g.drawRect(statusX, statusY + 2, barWidth - 1, barHeight - 1);
            g.setColor(0xafcdff);
            // progress is a percentage from 0 to 100. For example, 50% on a 100 px bar gives
            // 50*98/100 = 49 px of fill.
            g.fillRect(statusX + 1, statusY + 3, progress * (barWidth - 2) / 100, barHeight - 2);
        } else {
            if (entry.queued) {
                BitmapFont.drawText(g, "Отправка...", statusX, statusY, 0);
            } else {
                BitmapFont.drawText(g, "Отложена", statusX, statusY, 0);
            }
        }
        g.setColor(0xafcdff);
        g.drawLine(0, top + height - 1, width - 1, top + height - 1);
    }

    /**
     * Equality is by identifier alone, consistent with hashCode.
     */
    public boolean equals(Object obj) {
    	if (obj == null || obj.hashCode() != hashCode()) {
    		return false;
    	} else {
    		return true;
    	}
    }
    

    /**
     * Хеш-код
     * Используется для связи с объектом PhotoItem 
     * и представляется тип int.
     *
     * @see UploadQueue
     *
     * @return хеш-код. Всегда отличен от -1.
     */
    public int hashCode() {
        return hash;
    }
}
