package midatec;

/**
 * Вывод отладочных сообщений в консоль.
 */
public final class Log {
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
