/*
 * A pop-up list of strings drawn with the bitmap font. It sizes itself from its widest item and
 * its item count, and paints a bordered gradient box at the y given to setY with the selected row
 * highlighted. Up and down move the selection, wrapping at both ends. Fire or the 5 key passes the
 * selected index to the owning canvas's selectOption.
 */
package midatec.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import midatec.BitmapFont;
import midatec.PhotoUploadCanvas;

public final class OptionList {

    private PhotoUploadCanvas listener;

    private String[] items;

    private int width = 0;

    private int height = 0;

    private int y;

    private int itemHeight = BitmapFont.getHeight() + 2;

    private int selectedIndex = 0;

    public OptionList(PhotoUploadCanvas listener, String[] items) {
        this.listener = listener;
        this.items = items;
        // Four pixels of border; for example 3 items with a row height of 14 give 46.
        this.height = itemHeight * items.length + 4;
        for (int i = 0; i < items.length; i++) {
            int tmpWidth = BitmapFont.stringWidth(items[i]);
            if (tmpWidth > width) {
                width = tmpWidth;
            }
        }
        // 7 pixels of padding on each side, which matches the text x of 7 in paint.
        this.width += 7 + 7;
    }

    public final int getSelectedIndex() {
        return selectedIndex;
    }

    public final void setY(int y) {
        this.y = y;
    }

    public final int getHeight() {
        return height;
    }

    /**
     * Always drawn from x 0; the caller sets only the vertical position.
     */
    public final void paint(Graphics g) {
        // border
        int x = 0;
        final int bColor = 0xD0E0FF;
        final int shadow1 = 0x335996;
        // innerfill
        g.setColor(bColor);
        g.fillRect(x + 2, y + 2, width - 4, height - 4);
        // top and bottom gradients
        drawGradient(g, x + 2, y + 2, width - 4, itemHeight, 0xA9C9FF, bColor);
        drawGradient(g, x + 2, y + height - itemHeight - 2, width - 4, itemHeight, bColor, 0xA9C9FF);
        g.setColor(bColor);
        g.drawLine(x + 3, y, x + width - 2 - 3, y);
        g.fillRect(x, y + 2 + 2, 1, height - 2 - 3);
        g.setColor(0xFFFFFF);
        g.fillRect(x + 1, y + 2, 1, height - 2 - 2);
        g.setColor(0xC9F1FF);
        g.drawLine(x + 2, y + 2 - 1, x + width - 2 - 2, y + 2 - 1);
        g.setColor(shadow1);
        g.drawLine(x + width - 2, y + 2 + 2, x + width - 2, y + height - 2);
        g.drawLine(x + 1, y + height - 2, x + width - 2, y + height - 2);
        // selection highlight
        drawGradient(g, x + 2, y + selectedIndex * itemHeight + 2, width - 4, itemHeight, 0xA2C5FF, 0x406BB0);
        for (int i = 0; i < items.length; i++) {
            if (i == selectedIndex) {
                BitmapFont.drawText(g, items[i], x + 7, y + i * itemHeight + 2, 0xFFFFFF);
            } else {
                BitmapFont.drawText(g, items[i], x + 7, y + i * itemHeight + 2, 0x000000);
            }
        }
    }

    /**
     * Fills h rows one pixel high, stepping each channel in 8.8 fixed point; h of 0 returns early
     * before the division. For example, red going from 0xA9 to 0x40 over 14 rows gives dR = (-105
     * << 8) / 14 = -1920, so row 2 gets 0xA9 - 15 = 0x9A.
     */
    public static void drawGradient(Graphics g, int x, int y, int w, int h, int colorBegin, int colorEnd) {
        if (h == 0) {
            return;
        }
        final int r1 = (colorBegin >> 16) & 0xFF;
        final int g1 = (colorBegin >> 8) & 0xFF;
        final int b1 = (colorBegin) & 0xFF;
        final int r2 = (colorEnd >> 16) & 0xFF;
        final int g2 = (colorEnd >> 8) & 0xFF;
        final int b2 = (colorEnd) & 0xFF;
        final int dR = ((r2 - r1) << 8) / h;
        final int dG = ((g2 - g1) << 8) / h;
        final int dB = ((b2 - b1) << 8) / h;
        for (int i = 0; i < h; i++) {
            g.setColor(r1 + ((dR * i) >> 8), g1 + ((dG * i) >> 8), b1 + ((dB * i) >> 8));
            g.fillRect(x, y + i, w, 1);
        }
    }

    /**
     * Fire or the 5 key selects, and other keys do nothing.
     */
    public final void handleKey(int keyCode, int gameAction) {
        // scroll
        if (gameAction == Canvas.UP) {
            selectedIndex--;
            if (selectedIndex < 0) {
                selectedIndex = items.length - 1;
            }
        } else if (gameAction == Canvas.DOWN) {
            selectedIndex++;
            if (selectedIndex == items.length) {
                selectedIndex = 0;
            }
        } else if (gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
            if (listener != null) {
                listener.selectOption(selectedIndex);
            }
        }
    }

}
