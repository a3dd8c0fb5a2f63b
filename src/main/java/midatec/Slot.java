package midatec;

/**
 * Слот: код, тип и значение.
 */
final class Slot {
  /** Код слота. */
  final int code;

  /** Тип слота. */
  final byte kind;

  /** Значение слота. */
  short value;

  /**
   * Starts at 0; it is not among the constructor arguments.
   */
  int pending = 0;
  
  /**
   * Конструирует экземпляр.
   * @param code код слота.
   * @param kind тип слота.
   * @param value значение слота.
   */
  Slot(int code, byte kind, short value) {
    this.code = code;
    this.kind = kind;
    this.value = value;
  }
}
