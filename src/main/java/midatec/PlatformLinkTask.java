package midatec;

/**
 * Runs a platform request for an external link, then shuts the application down whether or not the
 * request succeeded.
 */
public final class PlatformLinkTask implements Runnable {
	
	PlatformLinkTask() {
		
	}

	/**
	 * 0 opens MainCanvas.updateUrl and 5 opens MainCanvas.newsAction; any other value only shuts
	 * down.
	 */
	public int type = 0;

	public final void run() {
		try {
			if (type == 0) {
				MidaTec.instance.platformRequest(MainCanvas.updateUrl);
			} else if (type == 5) {
				MidaTec.instance.platformRequest(MainCanvas.newsAction);
			}
		} catch (Throwable t) {
		}
		MainCanvas.shutdown();
	}
}
