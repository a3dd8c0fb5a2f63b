package midatec;

import java.util.Vector;

/**
 * Вывод отладочных сообщений в консоль.
 */
public final class Log {
  static {
    // The created objects are discarded at once; the block keeps no state.
    new Vector();
    new Object();
  }

  /**
   * Выводит строку отладочного журнала.
   * @param string строка.
   */
  public static void printLine(String string) {
    System.out.println(string);
  }


  /**
   * Выводит объект в отладочный журнал.
   * @param object объект.
   */
  public static void printObject(Object object) {
    // Concatenation prints "null" for a null object instead of throwing.
    String string = object + "";
    System.out.println(string);
  }
}
