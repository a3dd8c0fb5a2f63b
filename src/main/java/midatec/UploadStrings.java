/*
 * Holds UI text as constants; each message array is a list of lines to display.
 */
package midatec;

public interface UploadStrings {
	
	public static final String[] uploadMessages = new String[] {
		"Фотографий для отправки нет.",
		"Выберите <Фото> для съемки",
		"новой фотографии или",
		"<Добавить> для отправки",
		"уже имеющихся снимков."};
	
	public static final String[] uploadHints = new String[] {
		"Фотографий для отправки нет.",
		"Выберите <Добавить> для",
		"отправки уже имеющихся",
		"снимков."};
	
	public static final String[] newPhotoHints = new String[] {
		"Фотографий для отправки нет.",
		"Выберите <Фото> для съемки",
		"новой фотографии."};
	
	public static final String[] accessLabels = new String[] {
		"Для всех",
		"Для друзей",
		"Личное"
	};

	/**
	 * Parallel to accessLabels: the label at index i stands for the value at index i, so both
	 * arrays must keep the same length and order.
	 */
	public static final String[] accessValues = new String[] {
		"public",
		"friends",
		"private"
	};
}
