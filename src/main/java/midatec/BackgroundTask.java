package midatec;

/**
 * This class is used for executing 'heavy' operations in separate thread, in order to release
 * 'main' thread from hard data processing.
 */
public final class BackgroundTask implements Runnable {
    /**
     * Mode 0 starts the UI, 1 builds a DirectoryBrowser, 2 selects a browser entry; other values do
     * nothing.
     */
    private int mode = 0;
    private Object argument;

    /**
     *Creates new BackgroundTask instance with specified mode and argument.
     * Additional thread will be started with new task immediately on instance creating.
     * @param mode Mode of executing task
     * @param argument Instance of object, may be used as task argument for enumerated task type
     */
    public BackgroundTask(final int mode, final Object argument) {
        this.mode = mode;
        this.argument = argument;
	    final Thread t = new Thread(this);
	    // Minimum priority keeps the UI thread responsive.
	    t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    public final void run() {
        switch (mode) {
        	case 0: 
	            ((MainCanvas)argument).startUi();
	        	break;
            case 1:
                SettingsForm.fileBrowser = new DirectoryBrowser(((Integer) argument).intValue());
                break;
	        case 2:
	        	((FileBrowser2)argument).selectEntry();
	        	break;
        }
    }


}
