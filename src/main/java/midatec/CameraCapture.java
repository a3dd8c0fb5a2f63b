/*
 * Configures the AMMS camera controls of a realized camera player, takes one still snapshot on a
 * background thread and passes the saved file on for upload. initControls must run first, because
 * it sets player, snapshotControl, zoomControl and autoFocusSupported. startShooting then starts
 * run, which may wait for focus, starts the snapshot and polls volatile flags. Those flags are set
 * from other threads: playerUpdate sets them from player events and cancel or stopFocusing set
 * them from the UI. Static helpers check camera and JPEG-processing support, fill
 * MainCanvas.sizeLabels and the snapshot encodings from the camera's still resolutions, and scale
 * a JPEG through a MediaProcessor. Shared settings such as encodingIndex, photoDirectory and
 * cameraSupported live in static fields of MidaTec and MainCanvas.
 */
package midatec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import javax.microedition.amms.GlobalManager;
import javax.microedition.amms.MediaProcessor;
import javax.microedition.amms.control.camera.CameraControl;
import javax.microedition.amms.control.camera.FlashControl;
import javax.microedition.amms.control.camera.FocusControl;
import javax.microedition.amms.control.camera.SnapshotControl;
import javax.microedition.amms.control.camera.ZoomControl;
import javax.microedition.amms.control.imageeffect.ImageTransformControl;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import midatec.ui.AlertDialog;

/**
 * Производит захват изображения с камеры устройства.
 */
public final class CameraCapture implements Runnable, PlayerListener {
	/** управляющие классы AMMS. */
	private SnapshotControl snapshotControl = null;
	/**
	 * Stays null when the player has no zoom control or getControl throws; onZoomKey checks for
	 * null before every use.
	 */
	private ZoomControl zoomControl = null;
	/**
	 * Set only by initControls when a FocusControl reports auto focus; startShooting and run read
	 * it to decide whether to focus before shooting.
	 */
	private boolean autoFocusSupported = false;
	/**
	 * Kept from initControls so run can fetch the FocusControl again when focusing starts.
	 */
	private Player player = null;
	
	/** ссылки на объекты. */
	private CaptureCanvas canvas;
	
	/** флаги операций. */
	private volatile boolean cancelled = false, shotTaken, shooting;
	/**
	 * focusing is polled by other threads through isFocusing; focusStopped, set by stopFocusing,
	 * ends run's focus wait early.
	 */
	private volatile boolean focusing, focusStopped;
	/**
	 * Set by playerUpdate once the player reports the STARTED state.
	 */
	private volatile boolean playerReady;
	/**
	 * Set by playerUpdate on a STORAGE_ERROR event; run's snapshot wait stops on it and reports an
	 * error.
	 */
	private volatile boolean storageError;
	
	/**
	 * Конструктор.
	 */
	public CameraCapture(CaptureCanvas canvas) {
		this.canvas = canvas;
		this.focusing = false;
		this.playerReady = false;
	}
	
	/**
	 * Остановка операции съемки.
	 */
	final void cancel() {
		// Read by run's wait loops, which then return without showing any alert.
		this.cancelled = true;
	}
	
	/**
	 * Поддерживает ли камера автоматическую фокусировку.
	 */
	public final boolean isAutoFocusSupported() {
		return this.autoFocusSupported;
	}
	
	/**
	 * Идет ли сейчас фокусировка.
	 */
	public final boolean isFocusing() {
		return this.focusing;
	}
	
	/**
	 * Must be given a realized player before startShooting is called. Any Throwable not caught by
	 * the inner blocks, such as a null CameraControl or a failing setStillResolution, sets
	 * MidaTec.cameraSupported to false, and that also disables zoom in onZoomKey.
	 */
	final void initControls(Player player) {
		/** Инициализировать контролы с параметрами по умолчанию. */
		try {
			this.player = player;
			CameraControl cameraControl = (CameraControl) player.getControl("javax.microedition.amms.control.camera.CameraControl");
			this.snapshotControl = (SnapshotControl) player.getControl("javax.microedition.amms.control.camera.SnapshotControl");
			
			/** управление увеличением. */
			try {
				this.zoomControl = (ZoomControl) player.getControl("javax.microedition.amms.control.camera.ZoomControl");
			}
			catch (Exception e2) {
				/** DO NOTHING. */
			}
			
			/** разрешение. */
			if (MainCanvas.sizeLabels == null)
			{
				// The resolution list is loaded only while sizeLabels is null; later calls reuse
				// it and keep the chosen encodingIndex.
				loadResolutions(cameraControl);
				MidaTec.encodingIndex = 0;
			}
			
			/** ограничить индекс разрешения размером списка. */
			if ((MainCanvas.sizeLabels != null) && (MidaTec.encodingIndex >= MainCanvas.sizeLabels.length)) {
				// Example: with 3 labels and a stored index of 5, the index becomes 2.
				MidaTec.encodingIndex = MainCanvas.sizeLabels.length - 1;
			}
			
			// The index refers to the camera's supported still resolutions, in the same order that
			// loadResolutions used to build the labels.
			cameraControl.setStillResolution(MidaTec.encodingIndex);
			
			/** автофокус. */
			try {
				// Class.forName throws when the focus API class is absent, and the Throwable catch
				// below then leaves autofocus off instead of failing the whole method.
				Class.forName("javax.microedition.amms.control.camera.FocusControl");
				
				FocusControl focusControl = null;
				
				if ((focusControl = (FocusControl) player.getControl("javax.microedition.amms.control.camera.FocusControl")) != null)
				{
					if (focusControl.isAutoFocusSupported())
					{
						this.autoFocusSupported = true;
					}
				}
			}
			catch (Throwable e2) {
				/** DO NOTHING. */
			}
			
			/** вспышка. */
			try {
				// Same class probe as for focus; if the flash API is missing, the flash mode is
				// simply left unchanged.
				Class.forName("javax.microedition.amms.control.camera.FlashControl");
				
				FlashControl flashControl = null;
				
				if ((flashControl = (FlashControl) player.getControl("javax.microedition.amms.control.camera.FlashControl")) != null)
				{
					try {
						boolean hasFlashControl = false;
						int[] supportedModes = null;
						
						if ((supportedModes = flashControl.getSupportedModes()) != null)
						{
							for (int q = 0; q < supportedModes.length; ++q) 
							{
								/** 2 - автоматический режим вспышки. */
								if (supportedModes[q] == 2)
								{
									hasFlashControl = true; break;
								}
							}
						}
						
						// The mode is set only when the device lists it among its supported modes,
						// and a null mode list leaves the flash untouched.
						if (hasFlashControl)
						{
							flashControl.setMode(2);
						}
					}
					catch (Exception exception) {
						/** DO NOTHING. */
					}
					catch (Error error) {
						/** DO NOTHING. */
					}
				}
			}
			catch (Throwable e2) {
				/** DO NOTHING. */
			}
		}
		catch (Throwable e) {
			// Reached when the camera or snapshot controls cannot be set up.
			MidaTec.cameraSupported = false;
		}
	}
	
	/**
	 * Масштабирует JPEG-изображение средствами AMMS.
	 */
	public static Image scaleImage(final int destWidth, final int destHeight,
				final CachedFile fd, int maxWidth, int maxHeight)
	{
		// Returns null for a null file, when no stream opens even after reopen, or on any failure.
		// MidaTec.outOfMemory is cleared first and set only when memory runs out, so a caller can
		// tell that case apart from other nulls.
		if (fd == null)
			return null;
		InputStream is = null;
		MidaTec.outOfMemory = false;
		try {
			is = fd.openStream();
			if (is == null)
			{
				// A null stream gets one reopen and one more attempt before giving up.
				fd.reopen();
				if ((is = fd.openStream()) == null)
				{
					return null;
				}
			}
			
			MediaProcessor processor = GlobalManager.createMediaProcessor("image/jpeg");
			
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			
			// When the file length is zero or negative, available() on the open stream is used as
			// the input length for setInput instead.
			int len = (int) fd.getLength();
			
			if (len <= 0)
				len = is.available();
			
			processor.setInput(is, len);
			processor.setOutput(os);
			
			ImageTransformControl imageTransformControl = (ImageTransformControl) 
			processor.getControl("javax.microedition.amms.control.imageeffect.ImageTransformControl");
			
			// The source size is read before the transform is set up so that computeSize can use
			// it.
			int imageWidth = imageTransformControl.getSourceWidth();
			int imageHeight = imageTransformControl.getSourceHeight();
			
			Offset off = MidaTec.computeSize(destWidth, destHeight, maxWidth, maxHeight, imageWidth, imageHeight);
			
			// The whole source image is used as the source rectangle, so nothing is cropped.
			imageTransformControl.setSourceRect(0, 0, imageTransformControl.getSourceWidth(), 
				imageTransformControl.getSourceHeight());
			
			// off.dx and off.dy come from computeSize and become the output width and height.
			imageTransformControl.setTargetSize(off.dx, off.dy, 0);
			
			// The transform is enabled before complete() so that it applies when processing runs.
			imageTransformControl.setEnabled(true);
			
			try {
				// Processing runs here, and its JPEG output is written into os.
				processor.complete();
			}
			catch (OutOfMemoryError error) {
				// Returning here still runs the finally block, which closes the input stream.
				MidaTec.outOfMemory = true; return null;
			}
			catch (Throwable ex) {
				Log.printLine("p5 " + ex);
				return null;
			}
			
			byte[] buff = os.toByteArray();
			
			try {
				os.close();
			}
			catch (IOException ex) {
				/** DO NOTHING. */
			}
			
			return Image.createImage(buff, 0, buff.length);
		}
		catch (Exception ex) {
			Log.printLine("rm 2 " + ex);
		}
		catch (OutOfMemoryError error) {
			 MidaTec.outOfMemory = true;
		}
		catch (Throwable ex) {
			Log.printLine("rm 4 " + ex);
		}
		finally {
			// The input stream is closed on every path, including the early returns.
			if (is != null) {
				try {
					is.close();
				}
				catch (Exception ex) {
					/** DO NOTHING. */
				}
			}
		}
		return null;
	}
	
	/**
	 * Начать процесс получения снимка с камеры.
	 */
	protected final void startShooting() {
		// one shot per viewfinder: FIRE or 5 pressed again must not start a second one
		if (this.shooting) return;
		// shooting is never cleared in this class, so each instance starts run at most once.
		this.shooting = true;
		// focusing starts true only with autofocus; run clears it when the focusing ends or on
		// cancel, and isFocusing reports it to the canvas.
		this.focusing = this.autoFocusSupported;
		// Cleared here so that a stopFocusing call made before shooting started does not skip the
		// focus wait.
		this.focusStopped = false;
		this.storageError = false;
		/** запустить отдельный поток для ожидания получения снимка. */
		(new Thread(this)).start();
	}
	
	/**
	 * Остановить фокусировку и запустить процесс получения снимка.
	 */
	public final void stopFocusing() {
		// Only ends the focus wait in run; the snapshot starts after that loop exits.
		this.focusStopped = true;
	}
	
	/** получение снимка с камеры. */
	public final void run() {
		// Chooses between the file-system and the camera message in the SecurityException handler
		// below.
		boolean fileAccessFailed = false;
		
		/** 
		 * если автофокус поддерживается - то фокусируемся и ждем остановки 
		 * фокусировки (не дольше 2,5 секунды), затем начинаем съемку. 
		 * */
		if (this.autoFocusSupported) {
			this.canvas.setTitle("Фокусировка...");
			
			try {
				Thread.sleep(5L);
			}
			catch (Throwable ex) {
				/** DO NOTHING. */
			}
			
			/** включить автоматическую фокусировку. */
			try {
				((FocusControl) this.player.getControl(
					"javax.microedition.amms.control.camera.FocusControl")).setFocus(-1000);
			}
			catch (MediaException e1) {
				/** not supported or failed. */
			}
			
			// The loop sleeps 150 ms before each check, so the time limit ends it after about 17
			// polls (17 × 150 = 2550 > 2500). Math.abs keeps a clock that moves backward from
			// stretching the wait.
			long st = System.currentTimeMillis();
			
			/** ожидание остановки фокусировки. */
			while (!this.focusStopped) {
				try {
					Thread.sleep(150L);
				}
				catch (Exception e) {
					/** DO NOTHING. */
				}
				
				if (this.cancelled)
				{
					this.focusing = false;
					// This return comes before the try block below, so close() is not called on
					// this path.
					return;
				}
				if (Math.abs(System.currentTimeMillis() - st) > 2500L)
				{
					this.focusing = false;
					break;
				}
			}
			// Also cleared when stopFocusing ended the loop rather than the timeout.
			this.focusing = false;
			
			try {
				this.canvas.setTitle(null);
			}
			catch (Exception e) {
				/** DO NOTHING. */
			}

			try {
				// The photo command is removed only on the autofocus path, once focusing has
				// ended.
				this.canvas.removeCommand(this.canvas.photoCommand);
			}
			catch (Exception e) {
				/** DO NOTHING. */
			}
		}
		
		try {
			/** 
			 * если путь не принят, пробуем указать его с ведущим "/". */
			try {
				// If the directory is rejected, for example "DCIM/", it is retried as "/DCIM/". A
				// path that contains ':' or already starts with '/' is not retried, and the
				// failure is swallowed.
				this.snapshotControl.setDirectory(MidaTec.photoDirectory);
			}
			catch (Exception e) {
				if ((MidaTec.photoDirectory.indexOf(":") < 0) &&
					(!MidaTec.photoDirectory.startsWith("/")))
				{
					this.snapshotControl.setDirectory("/" + MidaTec.photoDirectory);
				}
			}

			this.snapshotControl.setFileSuffix(".jpg");
			// The same Date gives both the file prefix and the shot time later passed to addPhoto.
			Date date = new Date();
			StringBuffer buffer = new StringBuffer();
			buffer.append(MainCanvas.formatDate(date.getTime(), ' '));
			buffer.append("_"); buffer.append(MainCanvas.formatTime(date.getTime(), ' '));
			this.snapshotControl.setFilePrefix(buffer.toString());
			
			// Cleared before start so that only a SHOOTING_STOPPED event after this point ends the
			// wait.
			this.shotTaken = false;
			new WaitDialogListener(this.canvas);
			
			try {
				// An IllegalStateException here is reported as a file-system denial through the
				// SecurityException handler.
				this.snapshotControl.start(1);
			}
			catch (IllegalStateException e) {
				fileAccessFailed = true;
				throw new SecurityException();
			}
			
			// Waits up to 15 s for the shot. A timeout does not throw here; the file lookup below
			// decides the outcome.
			long st = System.currentTimeMillis();
			
			while (!this.shotTaken) {
				try {
					Thread.sleep(150L);
				}
				catch (Exception e) {
					/** DO NOTHING. */
				}
				
				if (this.cancelled) return;
				if (this.storageError || 
					Math.abs(System.currentTimeMillis() - st) > 15000L)
				{
					break;
				}
			}
			
			if (this.storageError)
				throw new AppException(
					"Невозможно получить снимок.<br/>Попробуйте перезапустить приложение.");
			
			// Rebuilds the saved name as prefix + "0000" + suffix. For example, prefix "P" gives
			// "P0000.jpg".
			String fileName = this.snapshotControl.getFilePrefix() + "0000" + 
				this.snapshotControl.getFileSuffix();

			CachedFile fd = null;

			// From here on, any SecurityException is reported as file access being denied.
			fileAccessFailed = true; /** предположительно, доступ к файлам запрещен. */

			// A failed lookup or a missing file gets one more try after 700 ms. A null result then
			// means file access failed, while a missing file means the snapshot never appeared.
			if (((fd = PhotoStore.loadPhoto(MidaTec.photoDirectory + fileName, 
				fileName, true)) == null) || (!fd.exists()))
			{
				try {
					Thread.sleep(700L);
				}
				catch (Exception e) {
					/** DO NOTHING. */
				}
				
				if (this.cancelled) return;
				
				fd = PhotoStore.loadPhoto(MidaTec.photoDirectory + fileName, fileName, true);
			}
			
			if (this.cancelled) return;
			
			if (fd == null)
				throw new SecurityException();
			else if (!fd.exists())
				throw new AppException(
					"Невозможно получить снимок.<br/>Попробуйте перезапустить приложение.");
			
			long length = fd.getLength();

			if (this.cancelled) return;
			
			// The photo is registered in the list before the upload screen opens.
			MidaTec.canvas.addPhoto(null, fd, MidaTec.photoDirectory + fileName, 
				fileName, fileName, length, date.getTime());

			if (this.cancelled) return;

			fd.reopen();
			new PhotoUploadCanvas(this.canvas, fd);
		}
		catch (OutOfMemoryError error) {
			// Every handler shows its alert only when the shot was not cancelled, and each alert
			// passes MidaTec.canvas as the next screen.
			if (!this.cancelled)
			{
				new AlertDialog(MainCanvas.display, "Ошибка!", 
					"Недостаточно памяти.", "OK", null, MidaTec.canvas, 
					12).show();
			}
		}
		catch (SecurityException error) {
			if (!this.cancelled)
			{
				new AlertDialog(MainCanvas.display, "Ошибка!", 
					fileAccessFailed ? "Доступ к файловой системе запрещен." : 
						"Доступ к камере запрещен.", "OK", null, MidaTec.canvas, 
					12).show();
			}
		}
		catch (AppException ex) {
			if (!this.cancelled)
			{
				new AlertDialog(MainCanvas.display, "Ошибка!", 
					ex.getMessage() != null ? ex.getMessage() : 
						"Неизвестная ошибка", 
					"OK", null, MidaTec.canvas, 
					12).show();
			}
		}
		catch (Throwable ex) {
			// Unexpected errors are also logged before the alert.
			Log.printObject(ex);
			if (!this.cancelled)
			{
				new AlertDialog(MainCanvas.display, "Ошибка!", 
				ex.getMessage() != null ? ("Неизвестная ошибка:<br/>" + 
					ex.getMessage()) : "Неизвестная ошибка.", 
					"OK", null, MidaTec.canvas, 
				12).show();
			}
		}
		finally {
			// The capture canvas is always closed, on success, error or cancel.
			this.close();
		}
	}
	
	/**
	 * Поддерживает ли устройство функцию захвата изображений у камеры.
	 * Возвращает true, если поддержка есть.
	 */
	public static boolean isCameraSupported() {
		// Both checks must pass, and the player created for probing is closed in the finally
		// block.
		boolean snapshotsSupported = CaptureCanvas.isSnapshotSupported();
		
		boolean cameraSupported = false;
		
		/** обнаружить информацию о камере: поддержка захвата. */
		try {
			// Class.forName either returns a class or throws, so a missing class ends in the outer
			// catch.
			if (Class.forName("javax.microedition.amms.control.camera.SnapshotControl") != null)
			{
				/** поддержка SnapshotControl есть, попробуем обнаружить объект контрола. */
				Player p = null;
				try {
					p = CaptureCanvas.createPlayer();
					
					p.realize();
					
					/** класс поддержки контрола обнаружен, теперь попробуем его получить. */
					boolean hasCameraControl = 
						p.getControl("javax.microedition.amms.control.camera.CameraControl") != null;
					boolean hasSnapshotControl = 
						p.getControl("javax.microedition.amms.control.camera.SnapshotControl") != null;
					
					cameraSupported = hasCameraControl && hasSnapshotControl;
				}
				catch (Throwable e) {
					/** DO NOTHING. */
				}
				finally {
					if (p != null) {
						try {
							p.close();
						}
						catch (Exception ex) {
							/** DO NOTHING. */
						}
					}
				}
			}
		}
		catch (Throwable e) {
			/* DO NOTHING */
		}
		
		return (snapshotsSupported && cameraSupported);
	}
	
	/**
	 * Проверяет доступность обработки JPEG-изображений средствами AMMS.
	 */
	public static boolean isImageProcessingSupported() {
		try {
			/** доступность класса обработки медиа. */
			Class.forName("javax.microedition.amms.MediaProcessor");
			MediaProcessor processor = null;
			try {
				processor = GlobalManager.createMediaProcessor("image/jpeg");
				boolean hasControl = processor.getControl(
						"javax.microedition.amms.control.imageeffect.ImageTransformControl") != null;
				return ((processor != null) && hasControl);
			}
			catch (Throwable e) {
				/** DO NOTHING. */
			}
		}
		catch (Exception ex) {
			/** нет поддержки класса. */;
		}
		catch (Throwable e) {
			/** DO NOTHING. */
		}
		// Any failure, including a missing class or a processor without the transform control,
		// falls through to false.
		return false;
	}
	
	/**
	 * Изменяет увеличение по клавишам * и #.
	 * @return сообщение, которое нужно вывести
	 */
	protected final String onZoomKey(int keyCode) {
		String returnValue = null;
		
		// Zoom values are in hundredths, and each key press moves by 100, which is one whole step.
		// A maximum of 100 means that kind of zoom is unavailable. Star raises optical zoom up to
		// its maximum and then digital zoom; pound lowers optical zoom to 100 first and then
		// digital zoom. Example: optical zoom at 200 with a maximum of 300 becomes 300 on star,
		// and the message ends in " - 3x".
		if (keyCode == Canvas.KEY_STAR) {
			if (MidaTec.cameraSupported && (this.zoomControl != null)) { 
				if ((this.zoomControl.getMaxOpticalZoom() != 100) && 
					(this.zoomControl.getOpticalZoom() != this.zoomControl.getMaxOpticalZoom())) 
				{
					this.zoomControl.setOpticalZoom(this.zoomControl.getOpticalZoom() + 100);
						returnValue = CaptureCanvas.formatResolution(MidaTec.encodingIndex) + 
					" - " + (this.zoomControl.getOpticalZoom() / 100) + "x";
				} else if ((this.zoomControl.getMaxDigitalZoom() != 100) &&
						(this.zoomControl.getDigitalZoom() != this.zoomControl.getMaxDigitalZoom())) {
					this.zoomControl.setDigitalZoom(this.zoomControl.getDigitalZoom() + 100);
					returnValue = CaptureCanvas.formatResolution(MidaTec.encodingIndex) + 
			 		" - " + (this.zoomControl.getDigitalZoom() / 100) + "x";
				}
			}
		} else if ((keyCode == Canvas.KEY_POUND) && MidaTec.cameraSupported && (this.zoomControl != null)) {
			if ((this.zoomControl.getMaxOpticalZoom() != 100) && (this.zoomControl.getOpticalZoom() != 100)) {
				this.zoomControl.setOpticalZoom(this.zoomControl.getOpticalZoom() - 100);
				returnValue = CaptureCanvas.formatResolution(MidaTec.encodingIndex) + 
			 	" - " + (this.zoomControl.getOpticalZoom() / 100) + "x";
			} else {
				if ((this.zoomControl.getMaxDigitalZoom() != 100) && (this.zoomControl.getDigitalZoom() != 100)) {
					this.zoomControl.setDigitalZoom(this.zoomControl.getDigitalZoom() - 100);
					returnValue = CaptureCanvas.formatResolution(MidaTec.encodingIndex) + 
				 	" - " + (this.zoomControl.getDigitalZoom() / 100) + "x";
				}
			}
		}
		// Null when no zoom step was made, for example at the limits or without a zoom control.
		return returnValue;
	}
	
	/**
	 * Завершить работу.
	 */
	private void close() {
		// Used by run's finally block, so the capture canvas closes after every outcome that
		// reaches the snapshot stage.
		if (this.canvas != null) {
			this.canvas.close();
		}
	}
	
	/**
	 * Обработчик событий плеера.
	 */
	public final void playerUpdate(Player player, String event, Object obj) {
		/** Switch on player state. */
		switch (player.getState()) {
		// Runs on the player's event thread; the flags it sets are volatile so that run's polling
		// loop sees them.
		case Player.STARTED: /** плеер запущен */
			this.playerReady = true;
			break;
		}
		
		/** Switch on event type. */
		if (event != null) {
			// Event names are compared as strings against the snapshot events SHOOTING_STOPPED and
			// STORAGE_ERROR.
			if (event.equals("SHOOTING_STOPPED")) {
				this.shotTaken = true;
			}
			else if (event.equals("STORAGE_ERROR")) {
				this.storageError = true;
			}
		}
	}
	
	/**
	 * Reads a flat array of width and height pairs. For example, {640,480,320,240} gives the
	 * labels "640x480" and "320x240" and the encodings "encoding=jpeg&640x480" and
	 * "encoding=jpeg&320x240". A trailing odd entry is dropped by the integer division. It returns
	 * true or throws, for example a NullPointerException for a null control, and callers catch
	 * that.
	 */
	private static boolean loadResolutions(Object cameraControl)
	{
		int[] sizes = ((CameraControl) cameraControl).
			getSupportedStillResolutions();
		
		String[] encodings = new String[sizes.length / 2];
		
		MainCanvas.sizeLabels = new String[sizes.length / 2];
		
		for (int i = 0; i < (sizes.length / 2); i++)
		{
			MainCanvas.sizeLabels[i] = new StringBuffer().append(sizes[i << 1]).append(
				"x").append(sizes[(i << 1) + 1]).toString();
			
			encodings[i] = new StringBuffer().append("encoding=jpeg&").
					append(MainCanvas.sizeLabels[i]).toString();
		}
		
		MainCanvas.setSnapshotEncodings(encodings);
		
		return true;
	}
	
	/**
	 * Creates and realizes a camera player only to fill the resolution lists. It returns true only
	 * when loadResolutions succeeds, and the player is closed in the finally block.
	 */
	public static boolean probeCamera()
	{
		Player p = null;
		try {
			if ((p = CaptureCanvas.createPlayer()) == null)
			{
				return false;
			}
			else
			{
				/** realize. */
				try {
					p.realize();
				}
				catch (Throwable e) {
					return false;
				}
				
				Control cameraControl = p.getControl("javax.microedition.amms.control.camera.CameraControl");
				
				boolean supported = true;
				
				try {
					supported = loadResolutions(cameraControl);
				}
				catch (Throwable e) {
					supported = false;
				}
				
				return supported;
			}
		}
		catch (Throwable e) {
			/** DO NOTHING. */
		}
		finally {
			if (p != null)
			{
				try {
					p.close();
				}
				catch (Exception ex) {
					/** DO NOTHING. */
				}
			}
		}
		return false;
	}
}
