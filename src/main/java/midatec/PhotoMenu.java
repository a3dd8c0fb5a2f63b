package midatec;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Контекстное меню фотографии. Показывает опции: Отправить, Удалить и др.
 */
public final class PhotoMenu implements Runnable, CommandListener, UploadStrings {
  /**
   * ID просматриваемой фотографии.
   */
  private int photoId;

  /**
   * Список элементов меню.
   */
  private List menuList;

  /**
   * Команда "Назад".
   */
  private Command backCommand = null;

  /**
   * Признак того, что в режиме отмены отправки.
   */
  private boolean cancelMode;

  /**
   * Выбранная в меню команда.
   */
  private volatile Command selectedCommand = null;

  /**
   * Синхронизирует выполнение метода run().
   */
  private static Object lock = new Object();


  /**
   * Конструирует экземпляр.
   */
  PhotoMenu() {
    // The same Back command object is reused for every list built by show(); run() tells it apart
    // only by its type, not by identity.
    backCommand = new Command("Назад", Command.BACK, 1);
  }


  /**
   * Показывает меню.
   */
  public final void show(int photoId) {
    this.photoId = photoId;

    // A photo missing from the thumbnail list (index -1) still gets a menu, just without a path
    // title.
    int idx = ThumbnailList.indexOfHash(photoId);

    // Показываем меню
    menuList = new List(null, List.IMPLICIT);

    PhotoEntry entry;
    if ((idx != -1) && ((entry = ThumbnailList.getEntry(idx)) != null)) {
      String path = entry.name;
      try {
        menuList.setTitle(path);
      }
      catch (Exception e) {
      }
    }

    // A photo counts as queued both while it is being sent and while it waits, so either case
    // offers "Cancel" in place of "Send".
    boolean queued =
        UploadQueue.getCurrentId() == photoId ||
        UploadQueue.isQueued(photoId);

    // Если фотка уже отправляется или стоит в очереди
    if (queued) {
      // Stored so run() knows what item 0 meant when the menu was built, even if the queue changes
      // meanwhile.
      cancelMode = true;
      menuList.append("Отмена", null);
    }
    else {
      cancelMode = false;
      menuList.append("Отправить", null);
    }
    menuList.append("Посмотреть", null);
    menuList.append("Настройки", null);
    menuList.append("Удалить", null);

    menuList.addCommand(backCommand);

    menuList.setCommandListener(this);

    MainCanvas.display.setCurrent(menuList);
  }


  /**
   * Обрабатывает выбор команды в отдельном потоке.
   */
  public final void commandAction(Command command, Displayable displayable) {
    // Volatile because run() reads it on the thread started below.
    selectedCommand = command;

    // Work runs off the UI callback thread; several quick selections start several threads,
    // serialized by the static lock.
    new Thread(this).start();
  }


  /**
   * Выполняет в другом потоке. Сам вызвать нельзя.
   */
  public final void run() {
    synchronized(lock) {
      boolean canClose = true;

      // Only list selections (SCREEN type) act on an item; Back falls through and just returns to
      // the main screen.
      if (selectedCommand.getCommandType() == Command.SCREEN) {
        int selected = menuList.getSelectedIndex();
        try {
          switch (selected) {
            // Выбранная фотка для основной формы
            case 0:
              // Если "Отмена", просто снимаем флажок
              if (cancelMode) {
                MidaTec.canvas.stopUpload(false, photoId);
              }
              // Если нет - пробуем открыть
              else {
                // Stays on the menu when the photo could not be opened.
                canClose = MidaTec.canvas.tryUpload(photoId);
              }
              break;

            // Показать информацию о фотографии
            case 1:
              MainCanvas.viewPhoto(photoId);
              // Items 1-3 show their own screen, so the main canvas must not replace it.
              canClose = false;
              break;

            // Редактирование фото
            case 2:
              MainCanvas.editPhoto(photoId, false);
              canClose = false;
              break;

            // Удаление фотографии
            case 3:
              MainCanvas.confirmRemove(menuList, photoId);
              canClose = false;
              break;
          }
        }
        catch (Throwable e) {
        }
      }

      // Возвращаемся на основной экран
      if (canClose) {
        MainCanvas.display.setCurrent(MainCanvas.instance);
      }
    }
  }
}
