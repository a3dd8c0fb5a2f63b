package midatec;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import midatec.ui.AlertDialog;

/**
 * Отображает заставку и лицензионное соглашение (которое требуется
 * подтвердить для запуска).
 */
public final class SplashScreen extends Canvas implements Runnable {
	/** глобальный индикатор состояния. */
	protected static SplashScreen instance;
	
	/** изображение сплэш-скрина. */
	private Image splashImage;
	
	/** спрятать заставку через время. */
	private boolean running, paused;
	
	/** ссылка на MainCanvas. */
	private MainCanvas app;
	private Display display;
	
	private AlertDialog licenseDialog;
	private volatile String licenseText;
	
	/** устанавливается при вызове paint(). */
	private static volatile boolean painted = false;

	/**
	 * Конструктор.
	 * @param app ссылка на MainCanvas
	 */
	SplashScreen(MainCanvas app, Display display) {
		this.app = app;
		this.display = display;
		instance = this;
		
		this.setTitle("Яндекс.Фотки");
		
		// paint refreshes the screen size when the canvas size changes.
		MidaTec.screenWidth = this.getWidth();
		MidaTec.screenHeight = this.getHeight();
	}
	
	/**
	 * Запуск приложения.
	 */
	public final void start() {
		try {
			this.splashImage = Image.createImage("/startup.png");
		}
		catch (IOException ex) {
			/** DO NOTHING. */
		}
		this.running = true;
		this.paused = false;
		(new Thread(this)).start();
	}
	
	public static boolean hasPainted()
	{
		return painted;
	}
	
	/**
	 * Отрисовщик изображения.
	 */
	protected final void paint(final Graphics graphics) {
		/** Set up canvas size. */
		MidaTec.screenWidth = this.getWidth();
		MidaTec.screenHeight = this.getHeight();
		
		painted = true;
		
		/** Fill background. */
		graphics.setColor(0xFFFFFF);
		graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
		
		/** Draw splash. */
		if (this.splashImage != null) {
			// With the halved offsets the image is centred.
			graphics.drawImage(
				this.splashImage, (this.getWidth() - this.splashImage.getWidth()) >> 1, 
				(this.getHeight() - this.splashImage.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
		}
		
		/** draw version. */
		graphics.setColor(0x0);
		try {
			// The version line is drawn only after the bitmap font has loaded, since paint can run
			// before it is ready.
			if (BitmapFont.loaded)
			{
				String version = "версия 1.01";
				BitmapFont.drawText(graphics, version, (getWidth() - 
						BitmapFont.stringWidth(version)) >> 1, 
						getHeight() - BitmapFont.getHeight(), 0);
			}
		}
		catch (Exception ex) {
			/** DO NOTHING. */
		}
	}
	
	protected final void showNotify()
	{
		paused = false;
	}
	
	protected final void hideNotify()
	{
		paused = true;
	}
	
	/**
	 * Задержка на некоторое время.
	 */
	public final void run() {
		this.display.setCurrent(this);
		
		try {
			Thread.sleep(10L);
		}
		catch (Exception ex) {
			/** DO NOTHING. */
		}
			
		try {
			this.repaint();
		}
		catch (Exception ex) {
			/** DO NOTHING. */
		}
		
		/** запустить отдельный поток, который ожидает полной загрузки/инициализации. */
		(new Thread(new SettingsLoader())).start();
		
		long startTime = System.currentTimeMillis();
		long interval = 0;
		
		while (this.running)
		{
			this.repaint();
			
			try {
				Thread.sleep(150L);
			}
			catch (Exception e) {
				/** DO NOTHING. */
			}
			
			if (!this.paused)
			{
				long addTime = Math.abs(System.currentTimeMillis() - startTime);
				// A gap over 5 s, such as after the device suspends, counts as only 1 s, so the
				// splash is not cut short.
				if (addTime > 5000L) addTime = 1000L;
				
				interval += addTime;
				startTime = System.currentTimeMillis();
			}
			
			// The loop goes on until the app is initialized and at least about 2 s of visible time
			// has passed; time while hidden is not counted.
			this.running = !MainCanvas.isInitialized();
			this.running |= (interval <= 2000L);
		}
		
		if (MainCanvas.firstRun) 
		/** отобразить лицензионное соглашение до загрузки приложения. */
		{
			// licenseDialog is created only by loadLicense, which must have run before a first
			// start.
			this.licenseDialog.show();
		}
		else {
			/** выполнить задачи по инициализации. */
			new BackgroundTask(0, this.app);
			
			/** подождать полной загрузки MainCanvas. */
			while (!MainCanvas.isReady()) {
				this.repaint();
				try {
					Thread.sleep(150L);
				}
				catch (Exception e) {
					/** DO NOTHING. */
				}
			}
		}
		
		// Clearing the static reference signals that the splash stage is finished.
		instance = null;
	}
	
	/**
	 * Загрузка лицензионного соглашения из ресурса.
	 */
	final void loadLicense() {
		try {
			this.licenseText = MainCanvas.readTextResource("/fotki_license.txt");
			
			/** сократить заголовок, если он не помещается по ширине. */
	        Font font = Font.getDefaultFont();
	        String alertTitle = "Пользовательское соглашение";
	        // The long title is replaced by the short one if it is wider than the screen minus an
	        // 8-pixel margin.
	        if ((font != null) && (font.stringWidth(alertTitle) > (getWidth() - 8))) {
	        	alertTitle = "Соглашение";
	        }
	        
			this.licenseDialog = new AlertDialog(
					this.display, alertTitle,
					this.licenseText, "OK",
					"Выход", MainCanvas.instance, 10, (byte) 0);
		}
		catch (Exception ex) {
			// If the agreement cannot be loaded, the app exits, since it must not start without
			// one.
			MidaTec.instance.notifyDestroyed();
		}
	}
}
