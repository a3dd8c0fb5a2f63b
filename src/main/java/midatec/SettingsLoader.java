/*
 * Performs startup on its own thread: it loads the bitmap font and waits for MainCanvas, then
 * reads a single int into MidaTec.warningsAccepted from a record store separate from the one
 * SettingsStore uses. After that it loads the main settings, loads the license on first run and
 * initialises the canvas. Any failure while reading warningsAccepted is ignored, which leaves its
 * previous value.
 */
package midatec;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

/**
 * Auxiliary class, implementing
 * settings loading in separate thread
 */
final class SettingsLoader implements Runnable {

	public final void run() {
		BitmapFont.load();
		MainCanvas.waitAndInit();

		final SettingsStore settings = MidaTec.settings;
		try {
			settings.store = RecordStore.openRecordStore("YaFotki101348W", true);
			if(0 != settings.store.getNumRecords()) {
				final byte[] buf = settings.store.getRecord(1);
				final DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buf));
				MidaTec.warningsAccepted = dis.readInt();
				dis.close();
			}
			settings.store.closeRecordStore();
		}
		catch(final Exception e)
		{}

		MidaTec.settings.load();

		if(MainCanvas.firstRun)
			SplashScreen.instance.loadLicense();

		MidaTec.canvas.init();
	}

}
