package midatec.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The image fields are static, so every bar shares the images loaded last.
 */
public final class ScrollBar {

    private static Image thumbImage;

    private static Image trackImage;

    private static Image gripImage;

    private static Image upArrowImage;

    private static Image downArrowImage;

    private static Image dockImage;

    /**
     * Each image loads on its own. A missing one stays null, and drawScrollBar skips it.
     */
    public ScrollBar() {
        try {
            thumbImage = Image.createImage("/scroll_f.png");
        } catch (Exception e) {
        }
        try {
            trackImage = Image.createImage("/scroll_b.png");
        } catch (Exception e) {
        }
        try {
            upArrowImage = Image.createImage("/scroll_u.png");
        } catch (Exception e) {
        }
        try {
            downArrowImage = Image.createImage("/scroll_d.png");
        } catch (Exception e) {
        }
        try {
            dockImage = Image.createImage("/scroll_dock_d.png");
        } catch (Exception e) {
        }
        try {
            gripImage = Image.createImage("/scroll_c.png");
        } catch (Exception e) {
        }
    }

    /**
     * Draws a 12 pixel wide scroll bar ending at the given right edge.
     * 
     * @param g the graphics context
     * @param rightEdge the right edge of the scroll bar
     * @param offsetY the top of the scroll bar
     * @param height the scroll bar's height
     * @param pageHeight the number of visible lines
     * @param contentHeight the total number of lines
     * @param scrollPosition the first visible line
     */
    public static void drawScrollBar(final Graphics g, final int rightEdge,
            final int offsetY, final int height, final int pageHeight,
            final int contentHeight, final int scrollPosition) {
        final int yMin = offsetY;
        final int yMax = offsetY + height;
        final int x1 = rightEdge - 12;
        // background
        g.setClip(x1, offsetY, 12, height);
        if (trackImage != null) {
            for (int y = offsetY; y < yMax + 20; y += 20) {
                g.drawImage(trackImage, x1, y, Graphics.TOP | Graphics.LEFT);
            }
        }
        final int fullLineHeight = yMax - yMin - 1;
        // Box
        {
            // Box height
            int boxHeight = (fullLineHeight) * pageHeight / contentHeight;
            // Draw the scroll box.
            g.setColor(0);
            // Thumbs shorter than 20 pixels are raised to 22.
            if (boxHeight < 20) {
                boxHeight = 20 + 2;
            }
            // Needs contentHeight greater than pageHeight, or this divides by zero. Example: (199
            // - 49) * 15 / 30 = 75 at position 15.
            final int boxStart = (fullLineHeight - boxHeight) * scrollPosition / (contentHeight - pageHeight);
            // thumb
            g.setClip(x1, offsetY + boxStart, 12, boxHeight + 1);
            if (thumbImage != null) {
                for (int y = offsetY + boxStart; y < yMax + 20; y += 20) {
                    g.drawImage(thumbImage, x1, y, Graphics.TOP | Graphics.LEFT);
                }
            }
            // grip
            if (gripImage != null) {
                // Centred on the thumb.
                g.drawImage(gripImage, x1, offsetY + boxStart + (boxHeight / 2), Graphics.VCENTER | Graphics.LEFT);
            }
            // The clip is widened back to the whole bar so the arrows around the thumb can be
            // drawn.
            g.setClip(x1, offsetY, 12, height);
            if (upArrowImage != null) {
                g.drawImage(upArrowImage, x1, offsetY + boxStart - 1, Graphics.TOP | Graphics.LEFT);
            }
            if (downArrowImage != null) {
                // This arrow's lower edge sits two pixels below the thumb's.
                g.drawImage(downArrowImage, x1, offsetY + boxStart + boxHeight + 2, Graphics.BOTTOM | Graphics.LEFT);
            }
            if (dockImage != null) {
                // The dock is drawn at the bottom and again, flipped vertically, at the top.
                g.drawImage(dockImage, x1, yMax, Graphics.BOTTOM | Graphics.LEFT);
                g.drawRegion(dockImage, 0, 0, dockImage.getWidth(), dockImage.getHeight(),
                        Sprite.TRANS_MIRROR_ROT180, x1, offsetY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
