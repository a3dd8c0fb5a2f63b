package midatec;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import midatec.ui.AlertDialog;

/**
 * Служит для показа фотографии в миниатюре с последующей возможностью добавления в очередь.
 */
public final class PhotoViewCanvas extends Canvas implements Runnable, CommandListener, UploadStrings {
  /**
   * Путь на файловой системе.
   */
  private String path;

  /**
   * Название файла.
   */
  private String title;

  /**
   * Команда "Выбрать".
   */
  private Command selectCommand = null;

  /**
   * Команда "Назад".
   */
  private Command backCommand = null;

  /**
   * Изображения фотографии.
   */
  private Image image = null;

  /**
   * Сообщение об ошибке.
   */
  private String message = "";

  /**
   * Форма отображения сообщения об ошибке.
   */
  private AlertDialog messageView = null;

  /**
   * Текущее состояние: 1 - загрузка, 2 - ошибка, 3 - фотография загружена.
   */
  private int state = 0;

  /**
   * Код ошибки.
   */
  private int errorCode = 0;

  /**
   * Признак отдельного режима (без команды "Выбрать").
   */
  private boolean standalone;

  /**
   * Признак того, что показ фотографии прерван.
   */
  public static boolean cancelled;

  /**
   * Время изменения файла фотографии.
   */
  private long timestamp;

  /**
   * Размер фотографии в байтах.
   */
  private long length;

  /**
   * Конструирует экземпляр.
   * @param path путь на файловой системе.
   * @param title название файла.
   * @param standalone признак отдельного режима.
   */
  PhotoViewCanvas(String path, String title, boolean standalone) {
    // Reads the field before it is assigned below, so it is still false here and selectCommand is
    // always created.
    if (!this.standalone) {
      selectCommand = new Command("Выбрать", Command.ITEM, 0);
    }
    backCommand = new Command("Назад", Command.BACK, 1);


    addCommand(backCommand);

    setCommandListener(this);

    // Shows the waiting message; showState adds Select only once the photo is shown (state 3).
    showState(1);

    MainCanvas.display.setCurrent(this);

    // Cleared before the loader thread starts so a stale cancel from a previous view does not
    // suppress this one.
    cancelled = false;
    this.standalone = standalone;
    this.path = path;
    this.title = title;

    new Thread(this).start();
  }

  /**
   * Обрабатывает выбор команды.
   */
  public final void commandAction(Command command, Displayable displayable) {
    try {
      // Возвращаемся в основную форму
      if (standalone) {
        if (command == backCommand) {
          MainCanvas.display.setCurrent(MidaTec.canvas);
          return;
        }
      }
      else {
        if (command == selectCommand) {
          MainCanvas.addPhotoScreen.close();
          MainCanvas.addPhotoScreen = null;
          MidaTec.canvas.addPhoto(image, null, path, title, title, length, timestamp);
          MainCanvas.display.setCurrent(MidaTec.canvas);
        }
        else if (command == backCommand) {
          // In non-standalone mode Back hands control to the add-photo screen, which picks the
          // next display.
          MainCanvas.addPhotoScreen.cancel();
        }

        return;
      }
    }
    catch (Throwable e) {
      return;
    }
  }

  /**
   * Draws the image centred once loaded (state 3); in states 1 and 2 the message view is drawn
   * instead.
   */
  protected final void paint(Graphics g) {
    g.setColor(0xffffff);
    g.fillRect(0, 0, getWidth(), getHeight());

    if (state == 3) {
      if (image != null) {
        g.drawImage(image, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
      }
    }
    else if (messageView != null) {
      messageView.paint(g);
    }
  }

  private void showState(int newState) {
    repaint();
    // States 1 and 2 both use a message view: 2 shows the error text, 1 a wait prompt.
    if (newState == 2 || newState == 1) {
      setTitle("Сообщение");

      messageView = new AlertDialog();
      try {
        messageView.setHtml((newState == 2 ? message : "Пожалуйста, подождите..."));
      }
      catch (Exception e) {
      }
    }
    else {
      messageView = null;
    }

    // При окончании показа изображения включаем возможность его добавления
    if (state != 0 && newState == 3) {
      if (!standalone) {
        addCommand(selectCommand);
      }
    }
    state = newState;
    repaint();
  }


  /**
   * Выполняет в другом потоке. Сам вызвать нельзя.
   */
  public final void run() {
    // Освобождаем память перед загрузкой
    System.gc();
    try {
      // The short pause after gc() gives the VM time to free memory before a large image is
      // decoded.
      Thread.sleep(100);
    }
    catch (Exception e) {
    }

    errorCode = 0;

    try {
      CachedFile file;

      // A null result is treated as access denied, code 1.
      if ((file = PhotoStore.loadPhoto(path, title, true)) == null) {
        // Ошибка доступа.
        errorCode = 1;
      }
      else if (file.exists()) {
        timestamp = file.lastModified;
        image = MidaTec.loadImage(null, file, getWidth(), getHeight(), 0, 0);
        if(image == null) {
          // 3 - фотка не влезает в память.
          // 4 - фотка испорчена или формат не поддерживается.
          errorCode = (MidaTec.outOfMemory ? 3 : 4);
        }

        length = file.getLength();
      }
      else {
        // Фотка не найдена.
        errorCode = 2;
      }
    }
    catch (SecurityException e) {
      errorCode = 1;
    }
    catch (OutOfMemoryError e) {
      errorCode = 3;
    }
    catch (Throwable e) {
      errorCode = 4;
    }

    // Если показ фотографии прерван, результат не выводится.
    if (!cancelled) {
      // Отображаем результат
      setTitle(title);

      // Any error leaves image null, so the error code picks the message; unknown codes fall to
      // the default text.
      if (image == null) {
        switch (errorCode) {
          // Ошибка доступа.
          case 1:
            message =
              "<b>Ошибка!</b>" +
              "<br/>Доступ к файловой системе запрещен.";
            break;

          // Фотка не найдена.
          case 2:
            message =
              "<b>Ошибка!</b>" +
              "<br/>Фотография не найдена.";
            break;
          // Фотка не влезает в память.
          case 3:
            message = "Фотография слишком большая, чтобы ее показать.";
            break;

          // Фотку трубка не потянет.
          default:
            message =
              "Фотография испорчена, либо ее формат не поддерживается телефоном.";
        }

        showState(2);
        return;
      }

      // Выводим фотку, команда "Выбрать" появится
      showState(3);
    }
    else {
      // The cancel flag is consumed here so the next view starts clean.
      cancelled = false;
    }
  }

}
