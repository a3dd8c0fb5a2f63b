package midatec;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Растровый шрифт, загружаемый из ресурсов.
 */
public final class BitmapFont {
  private static ImageHeader[][] glyphsA;
  public static int startA, endA;

  private static ImageHeader[][] glyphsB;
  public static int startB, endB;

  private static ImageHeader[][] glyphsC;
  public static int startC, endC;

  private static ImageHeader[] specialGlyphs;
  public static int specialChar;

  private static int[] spaceWidths;

  /**
   * Загружен ли шрифт.
   */
  public static volatile boolean loaded;

  /**
   * Scratch buffer for one glyph; the advance times the font height must stay at or below 4096 pixels.
   */
  private static final int[] pixelBuffer = new int[4096];

  private static final byte[] bitMasks =
    { (byte) 0x01, (byte) 0x02, (byte) 0x04, (byte) 0x08, (byte) 0x10,
     (byte) 0x20, (byte) 0x40, (byte) 0x80 };



  /**
   * Загружает шрифт из ресурсов.
   */
  public static boolean load() {
    // Loading happens once; glyphsA being set is the guard, and loaded is set only after both
    // styles succeed.
    if (glyphsA != null) {
      return true;
    }

    BitmapFont instance = new BitmapFont();

    glyphsA = new ImageHeader[2][];
    glyphsB = new ImageHeader[2][];
    glyphsC = new ImageHeader[2][];
    specialGlyphs = new ImageHeader[2];
    spaceWidths = new int[2];

    // Index 0 is the plain style, 1 the bold one; the style byte used elsewhere indexes these
    // arrays.
    String[] fonts = { "/font_plain.fnt", "/font_bold.fnt" };

    // Загружаем все начертания
    for (int over = 0; over < 2; over++) {
      InputStream in = null;
      try {
        // Получаем поток
        in = instance.getClass().getResourceAsStream(fonts[over]);
        DataInputStream din = new DataInputStream(in);

        // Высота шрифта
        ImageHeader.fontHeight = (byte) (din.readByte() - 1 + 128);

        // Первый диапазон кодов символов
        startA = din.readShort();
        endA = din.readShort();

        // Inclusive range; e.g. start 32 and end 126 give 95 glyphs.
        int countA = endA - startA + 1;
        glyphsA[over] = new ImageHeader[countA];
        for (int i = 0; i < countA; i++) {
          glyphsA[over][i] = new ImageHeader();
          readGlyph(glyphsA[over][i], din);
        }

        // Второй диапазон кодов символов
        startB = din.readShort();
        endB = din.readShort();

        int countB = endB - startB + 1;
        glyphsB[over] = new ImageHeader[countB];
        for (int i = 0; i < countB; i++) {
          glyphsB[over][i] = new ImageHeader();
          readGlyph(glyphsB[over][i], din);
        }

        // Третий диапазон кодов символов
        startC = din.readShort();
        endC = din.readShort();

        int countC = endC - startC + 1;
        glyphsC[over] = new ImageHeader[countC];
        for (int i = 0; i < countC; i++) {
          glyphsC[over][i] = new ImageHeader();
          readGlyph(glyphsC[over][i], din);
        }

        // Специальный символ
        specialChar = din.readShort();
        specialGlyphs[over] = new ImageHeader();
        readGlyph(specialGlyphs[over], din);

        // Ширина пробела берется по символу 'a'
        ImageHeader spaceGlyph = findGlyph('a', (byte) over);

        if (spaceGlyph != null) {
          spaceWidths[over] = spaceGlyph.advance;
        }

      }
      catch (IOException ioe) {
        // A read failure clears glyphsA, so a later load() call reads the fonts again.
        glyphsA = null;
        return false;
      }
      finally {
        try { in.close(); } catch (Exception e) {}
      }
    }

    loaded = true;
    return true;
  }


  /**
   * Считывает глиф шрифта из потока.
   * @param header заголовок образа.
   * @param input поток чтения образа.
   * @throws IOException при чтении образа из потока.
   */
  private static void readGlyph(ImageHeader header, DataInputStream input) throws IOException {
    // The advance width, then the first and last set pixel index in the glyph bitmap.
    header.advance = (byte) (input.readByte() + 128);
    header.firstPixel = (short) (input.readByte() + 128);
    header.lastPixel = (short) (input.readByte() + 128);

    // Читаем данные всего глифа
    int itemCount = header.lastPixel - header.firstPixel + 1;

    // Число байт данных с округлением вверх
    int arrayCount = itemCount >> 3;
    if (itemCount % 8 != 0) {
      arrayCount++;
    }

    header.pixels = new byte[arrayCount];
    for (int i = 0; i < header.pixels.length; i++) {
      header.pixels[i] = (byte) -input.readByte();
    }

  }


  /**
   * Возвращает глиф символа.
   * @param value код символа.
   * @param style стиль начертания.
   * @return глиф или null.
   */
  private static ImageHeader findGlyph(char value, byte style) {
    // Ranges are checked in order A, B, C, then the single special code; characters outside all of
    // them have no glyph and are skipped.
    if (value >= startA && value <= endA) {
      return glyphsA[style][value - startA];
    }
    else if (value >= startB && value <= endB) {
      return glyphsB[style][value - startB];
    }
    else if (value >= startC && value <= endC) {
      return glyphsC[style][value - startC];
    }
    else if (value == specialChar) {
      return specialGlyphs[style];
    }
    else {
      return null;
    }
  }



  /**
   * Возвращает ширину строки обычным начертанием.
   * @param string строка.
   * @return ширина строки в пикселях.
   */
  public static int stringWidth(String string) {
    return measureWidth(string, (byte) 0);
  }

  /**
   * Возвращает ширину строки.
   * @param string строка.
   * @param style 0 - обычный, 1 - жирный.
   * @return ширина строки в пикселях.
   */
  public static int measureWidth(String string, byte style) {
    int width = 0;

    // Characters with no glyph add nothing, matching drawStyledText so measured and drawn widths
    // agree.
    for (int i = 0; i != string.length(); i++) {
      char nextChar;

      if ((nextChar = string.charAt(i)) == ' ') {
        width += spaceWidths[style];
      }
      else {
        ImageHeader imageHeader;

        if ((imageHeader = findGlyph(nextChar, style)) != null) {
          // Ширина слота
          width += imageHeader.advance;
        }
      }
    }

    return width;
  }


  /**
   * Возвращает высоту шрифта.
   * @return высота шрифта в пикселях.
   */
  public static int getHeight() {
    return ImageHeader.fontHeight;
  }

  /**
   * Рисует строку в указанную точку обычным начертанием.
   * @param g графический контекст.
   * @param text рисуемая строка.
   * @param x координата x.
   * @param y координата y.
   * @param rgb цвет.
   */
  public static void drawText(Graphics g, String text, int x, int y, int rgb) {
    drawStyledText(g, text, x, y, rgb, (byte) 0);
  }

  /**
   * Рисует строку в указанную точку.
   * @param g графический контекст.
   * @param text рисуемая строка.
   * @param x координата x.
   * @param y координата y.
   * @param rgb цвет.
   * @param style 0 - обычный, 1 - жирный.
   */
  public static void drawStyledText(Graphics g, String text, int x, int y, int rgb, byte style) {
    if (text == null || text.equals("")) {
      return;
    }


    int slotX = x;

    for (int i = 0; i != text.length(); i++) {
      char nextChar;

      if ((nextChar = text.charAt(i)) == ' ') {
        slotX += spaceWidths[style];
      }
      else if ('\n' == nextChar) {
        slotX = x;
        // A newline moves down one font height and back to the starting x.
        y += ImageHeader.fontHeight;
      }
      else {
        ImageHeader glyph;

        if ((glyph = findGlyph(nextChar, style)) != null) {
          Image img;
          int count;

          // Rendered glyphs are cached per character, colour and style, so each combination is
          // built only once.
          if ((img = ImageCache.get(nextChar, rgb, style)) != null) {
            g.drawImage(img, slotX, y, Graphics.LEFT | Graphics.TOP);
          }
          else {
            // Pixels are indexed row by row over a glyph of advance columns by font height rows.
            int imgWidth = glyph.advance * ImageHeader.fontHeight;

            // Быстро очищаем массив, создаем изображение и
            // кэшируем.
            int argb = rgb | 0xff000000;
            for (int z = 0; z < imgWidth; z++) {
              pixelBuffer[z] = 0;

              if ((z >= glyph.firstPixel) && (z <= glyph.lastPixel)) {
                count = z - glyph.firstPixel;

                // Bit count%8 of byte count/8, lowest bit first, marks a set pixel.
                if ((glyph.pixels[count >> 3] & bitMasks[count % 8]) != 0) {
                  pixelBuffer[z] = argb;
                }
              }
            }

            img =
              Image.createRGBImage(
                  pixelBuffer,
                  glyph.advance,
                  ImageHeader.fontHeight,
                  true);
            ImageCache.put(nextChar, rgb, style, img);

            // Рисуем
            g.drawImage(img, slotX, y, Graphics.LEFT | Graphics.TOP);
          }

          // Ширина слота
          slotX += glyph.advance;
        }
      }
    }
  }

}
