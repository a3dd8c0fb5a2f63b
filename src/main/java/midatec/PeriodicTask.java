/*
 * Repeats scrolling on the owning canvas while a key is held; a zero lastKeyTime means no repeat
 * is pending. Key state 1 scrolls up and 2 scrolls down.
 */
package midatec;

import java.util.TimerTask;

/**
 * Периодическая задача, выполняющаяся по таймеру.
 */
final class PeriodicTask extends TimerTask {
  /** Канва, от которой создана задача. */
  private final MainCanvas owner;

  /**
   * Кнструирует экземпляр.
   */
  PeriodicTask(MainCanvas owner) {
    this.owner = owner;
  }

  /**
   * Выполняет задачу обновления списка.
   */
  public final void run() {
    if ((owner.lastKeyTime != 0) && (owner.lastKeyTime + owner.keyRepeatInterval <= System.currentTimeMillis())) {

      if (MainCanvas.getKeyState(owner) == 1) {
        MainCanvas.scrollUp(owner);
      }
      else if (MainCanvas.getKeyState(owner) == 2) {
        MainCanvas.scrollDown(owner);
      }

      // While the key stays down the next repeat is rescheduled from now, plus keyRepeatDelay once
      // when keyReady is set. Releasing the key resets lastKeyTime to 0.
      if (MainCanvas.isKeyDown()) {
        owner.lastKeyTime = System.currentTimeMillis();
        if (owner.keyReady) {
          owner.lastKeyTime += owner.keyRepeatDelay;
          owner.keyReady = false;
        }
      }
      else {
        owner.lastKeyTime = 0;
      }
    }
  }
}
