/*
 * Wraps an AlertDialog so callers only construct this object: the constructor builds the dialog
 * with this object as its result listener and shows it at once. When the dialog reports a choice,
 * onResult sends accepted results to handleCommand and rejected ones to a per-id fallback, and
 * some branches open a further AlertController. handleUpdate uses a softkey label to decide
 * between starting a PlatformLinkTask thread and shutting the application down. After each result
 * the controller drops its data, parent screen and dialog, so it handles exactly one result.
 */
package midatec;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import midatec.ui.ResultListener;
import midatec.ui.AlertDialog;

/**
 * This class serves ad intermediate between AlertDialog class
 * and outer world. It exposes convenient way to perform alert dialog handling
 * and hide class implementation details.
 *
 * @see AlertDialog
 */
public final class AlertController implements
        ResultListener,
        UploadStrings {

    private Display display;
    /**
     * Screen restored when the dialog is dismissed; it is also handed to any follow-up dialog
     * opened while handling a result.
     */
    private Displayable parentDisplayable;
    private AlertDialog dialog;
    /**
     * The softkey labels are kept so that id 3 can pass the chosen side's label to handleUpdate.
     */
    private String leftLabel;
    private String rightLabel;

    /**
     * Payload for the id 13 branch, which casts it to Integer, so only an Integer should be
     * stored.
     */
    private Object data;

    /**
     * Creates new AlertController object with specified parameters
     *
     * @param display display used to show the dialog
     * @param parent  displayable shown again when the dialog is closed
     * @param title   dialog title
     * @param message message shown in dialog body
     * @param left    label for left softkey
     * @param right   label for right softkey
     * @param type    dialog type
     */
	public AlertController(
			final Display display, 
			final Displayable parent, 
			final String title, 
			final String message, 
			final String left, 
			final String right, 
			final int type) 
	{
        parentDisplayable = parent;
		// Passing this as the listener routes the dialog's outcome back into onResult.
		dialog = new AlertDialog(display, title, message, left, right, this, type);
        dialog.show();
        this.display = display;
        leftLabel = left;
        rightLabel = right;
	}

    /**
     * Must be called before the user answers, because onResult clears data once it has handled the
     * result.
     */
    public final void setData(final Object o) { data = o; }

    public final void setParentDisplayable(final Displayable displayable) {
        parentDisplayable = displayable;
    }

    /**
     * Handles an accepted result for the given id; the return value is always 0 and carries no
     * information.
     */
    private int handleCommand(final int id) {
	    switch(id) {
            case 0:
            case 12:
            {
                // Id 12 starts the UI on a low-priority thread through BackgroundTask mode 0
                // instead of returning to the parent screen.
                if(id == 12) {
                    new BackgroundTask(0, MainCanvas.instance);
                    break;
                }

                display.setCurrent(parentDisplayable);
                break;
            }
            case 3:
            {
                handleUpdate(leftLabel);
                break;
            }
            case 5:
            case 6:
            case 7:
            {
                // BackgroundTask mode 1 builds a DirectoryBrowser from the boxed id (5, 6 or 7)
                // and stores it in SettingsForm.fileBrowser off the UI thread.
                new BackgroundTask(1, new Integer(id));
                break;
            }
            case 8:
            {
                // If the link thread cannot be created or started, an error dialog with the update
                // URL and a single right softkey is shown over the same parent.
                try {
                    final Thread t = new Thread(new PlatformLinkTask());
                    t.start();
                }
                catch (Exception e) {
	                new AlertController(display, parentDisplayable,
	                        "Ошибка!",
	                        "Для обновления приложения нужно самостоятельно скачать новую версию по адресу "+MainCanvas.updateUrl,
	                        null, "Выход", 3);
                }
                break;
            }
            case 9:
            {
                try {
                    final PlatformLinkTask linkTask = new PlatformLinkTask();
                    // Unlike case 8, this task runs with type 5, and a failure to start it shuts
                    // the application down instead of showing an error.
                    linkTask.type = 5;
                    final Thread t = new Thread(linkTask);
                    t.start();
                }
                catch (Exception e) {
                    MainCanvas.shutdown();
                }
                break;
            }
            case 11:
            {
                MainCanvas.loginScreen.show();
                break;
            }
            case 13: {
                if(data != null) {
                    // The payload is looked up as a hash, and the entry is removed only when a
                    // matching index exists (-1 means no match); either way the main canvas is
                    // shown.
                    final int ndx = ThumbnailList.indexOfHash(((Integer)data).intValue());
                    if(ndx != -1) {
                    	MainCanvas.instance.removeAndRefresh(ndx);
                    }
                }
                display.setCurrent(MainCanvas.instance);
                break;
            }
            case 14:
            {
                // Settings are saved synchronously, not with saveAsync, so they are written before
                // shutdown runs.
                MidaTec.settings.save();
                MainCanvas.shutdown();
                break;
            }
        }

        return 0;
    }

	/**
	 * Any label other than the update label, including null, shuts the application down directly.
	 */
	private void handleUpdate(final String left) {
		if (left != null && left.equals("Обновить")) {
            try {
                final Thread t = new Thread(new PlatformLinkTask());
                t.start();
                // The 250 ms pause lets the link thread start before shutdown; an interrupted
                // sleep is ignored.
                try{Thread.sleep(250);}catch(Exception e){}
                MainCanvas.shutdown();
            }
            catch (Exception e) {
	            new AlertController(display, parentDisplayable,
	                    "Ошибка!",
	                    "Для обновления приложения нужно самостоятельно скачать новую версию по адресу "+MainCanvas.updateUrl,
	                    null, "Выход", 3);
            }
        }
        else {
            MainCanvas.shutdown();
        }
	}

    /**
     * The true branch runs the command for the id. The false branch restores the parent, retries
     * the update choice with the right label, offers follow-up dialogs or shuts down, depending on
     * the id.
     */
    public final void onResult(final int id, final boolean result) {
        if (result) {
            handleCommand(id);
        }
        else {
            switch(id) {
                case 0:
                case 13:
                case 14: {
                    display.setCurrent(parentDisplayable);
                    break;
                }
                case 3: {
                    handleUpdate(rightLabel);
                    break;
                }
                case 8: {
                    // A mandatory update opens another dialog offering only update or exit, so
                    // declining does not return to the main screen.
                    if (MainCanvas.updateMandatory) {
                        new AlertController(display, parentDisplayable,
                                "Ошибка!",
                                "Для продолжения работы необходимо обновить версию приложения",
                                "Обновить", "Выход", 3);
                    }
                    else {
                        display.setCurrent(MainCanvas.instance);
                    }
                    break;
                }
                case 9: {
                    if (MainCanvas.updateOffered && MidaTec.autoUpdate) {
                        // newVersion packs three decimal digits: for 123, 123/100 = 1, 123/10 -
                        // 1*10 = 2 and 123 - 12*10 = 3, giving "1.23"; for 105 the text is "1.05".
                        final String str = "Для скачивания доступна новая версия приложения.<br/>"
                                + "Вы желаете обновить вашу версию 1.01 приложения на версию " + (MainCanvas.newVersion / 100) + "." + ((MainCanvas.newVersion / 10) - ((MainCanvas.newVersion / 100) * 10)) + ((MainCanvas.newVersion) - ((MainCanvas.newVersion / 10) * 10));
                        new AlertController(display, parentDisplayable, "Новая версия", str, "Да", "Нет", 8);
                    }
                    else {
                        display.setCurrent(MainCanvas.instance);
                    }
                    break;
                }
                case 10:
                case 12: {
                    MainCanvas.shutdown();
                    break;
                }
            }
        }

        // These fields are cleared only after every branch has run, because follow-up dialogs
        // created above still read parentDisplayable.
        data = null;
        parentDisplayable = null;
        dialog = null;
    }

}
