/*
 * Runs the main thumbnail screen of a photo-upload app: it probes the device, builds the menu
 * commands, handles keys, and routes dialog and network results back to the list and the upload
 * queue. A caller first runs init, which builds the commands, and waitAndInit, which builds the
 * thumbnail list and queue once the splash has painted. startUi then calls checkSupport and either
 * shows a blocking warning dialog or makes this canvas current and starts a 70 ms periodic task
 * and a low-priority loader thread. Menu commands are handed to a new thread that runs serialised
 * under one lock. Dialog answers come back through onResult as numeric event ids, and upload,
 * login and startup replies come back through handleResult. Most state is held in static fields
 * that other classes read and write directly.
 */
package midatec;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import midatec.api.ApiClient;
import midatec.api.StartupInfo;
import midatec.ui.AlertDialog;
import midatec.ui.ResultListener;

/**
 * Only one canvas is expected: the constructor overwrites the static instance. Nearly all other
 * state is static, so it is shared by every caller regardless of which object they hold.
 */
public final class MainCanvas
extends Canvas
implements Runnable, CommandListener, ResultListener, UploadStrings {
    public static MainCanvas instance = null;
    /**
     * 0 means no direction key is held. keyPressed changes it only from 0, and keyReleased puts it
     * back to 0.
     */
    private byte keyState = 0;
    /**
     * True from a key press until the next keyReleased, whatever the key. isKeyDown exposes it.
     */
    private static boolean keyDown = false;
    /**
     * handleResult treats 11 as "login in progress": a failure then clears the session key, and a
     * type 2 reply finishes the login and resets this to 0.
     */
    protected static int state = 0;
    /**
     * Set at the end of init, so isInitialized turns true only after every command object exists.
     */
    private static volatile boolean initialized = false;
    /**
     * Set by checkSupport once the probes have run and the settings are saved, before any warning
     * dialog is decided.
     */
    private static volatile boolean ready = false;
    /**
     * Set when checkSupport showed a blocking dialog. On a later startUi call it skips the probes
     * and goes straight to building the screen.
     */
    private static boolean initFailed = false;
    public static ThumbnailLoader loader = null;
    protected static FileBrowser2 addPhotoScreen = null;
    protected static SettingsForm settingsScreen = null;
    protected static LoginForm loginScreen = null;
    public static Display display = null;
    /**
     * Set by detectNokia. When true, updateSelectCommand adds the select command and run handles
     * it.
     */
    private static boolean nokiaDevice = false;
    /**
     * onResult event 10 clears this the first time it succeeds, so the background task starts only
     * once per run.
     */
    protected static volatile boolean firstRun = true;
    /**
     * Set when tryUpload had to open the login form. A successful login reply then retries the
     * upload of the selected photo.
     */
    protected static boolean uploadAfterLogin = false;
    protected static boolean wasHidden = false;
    private static Command selectCommand = null;
    private static Command photoCommand = null;
    private static Command addCommand = null;
    private static Command loginCommand = null;
    private static Command settingsCommand = null;
    private static Command aboutCommand = null;
    private static Command helpCommand = null;
    private static Command exitCommand = null;
    /**
     * Kept parallel to sizeLabels: pickEncodings sets both, with sizeLabels[i] being the "WxH"
     * text for snapshotEncodings[i].
     */
    private static String[] snapshotEncodings = null;
    protected static String[] sizeLabels = null;
    /**
     * Read by onResult event 16 to find the entry to remove. The value is a photo hash, not a list
     * index.
     */
    public static int pendingHash = -1;
    /**
     * A device code from 0 to 6 set by detectPlatform. It is used to pick default encodings, the
     * clear-key rules and the update file suffix.
     */
    public static int platform = 0;
    public static int newVersion = 0;
    /**
     * Built in handleResult from the startup reply's appInfo plus a size suffix.
     */
    public static String updateUrl = "";
    public static boolean updateOffered = false;
    public static boolean updateMandatory = false;
    /**
     * Cleared by the first startup reply that parses, which stops requestStartupIfEmpty from
     * asking again.
     */
    private static boolean startupNeeded = true;
    public static String newsUrl = "";
    /**
     * Starts at -1, so the first news item with any other id is shown once. The value is saved
     * with the settings afterwards.
     */
    public static int lastNewsId = -1;
    public static String newsAction = null;
    private static String newsText = null;
    /**
     * startUi cancels and replaces the timer and its task on each call, so repeated calls never
     * leave two periodic tasks running.
     */
    private Timer timer;
    private TimerTask timerTask;
    /**
     * keyPressed back-dates this by keyRepeatDelay on each fresh press, and keyReleased zeroes it.
     */
    long lastKeyTime;
    int keyRepeatInterval = 250;
    int keyRepeatDelay = 1000;
    boolean keyReady = true;
    /**
     * Remembered so hideNotify can send a release for a key still held when the screen goes
     * hidden.
     */
    private int lastKeyCode = 0;
    /**
     * Written on the event thread by commandAction and read by the worker thread in run, so it is
     * volatile. A second command arriving before run reads it replaces the first.
     */
    private volatile Command pendingCommand = null;
    /**
     * Static, so every command thread from any canvas runs one at a time.
     */
    private static Object lock = new Object();

    public static String[] getSnapshotEncodings() {
        return snapshotEncodings;
    }

    public static void setSnapshotEncodings(String[] encodings) {
        snapshotEncodings = encodings;
    }

    /**
     * Blocks the caller, polling every 20 ms, until the splash screen reports that it has painted.
     * Only then does it build the thumbnail list at the screen size and start the upload queue.
     */
    public static void waitAndInit() {
        while (!SplashScreen.hasPainted()) {
            try {
                Thread.sleep(20);
            }
            catch (Exception e) {
            }
        }
        new ThumbnailList(MidaTec.screenWidth, MidaTec.screenHeight);
        UploadQueue.init();
    }

    MainCanvas() {
        instance = this;
    }

    /**
     * Must run before startUi: startUi and the key handlers add and compare these command objects.
     * Command priorities run 1 to 8, and only the last command is typed EXIT.
     */
    public final void init() {
        MainCanvas.display = Display.getDisplay(MidaTec.instance);
        selectCommand = new Command("\u0412\u044b\u0431\u0440\u0430\u0442\u044c", Command.SCREEN, 1);
        photoCommand = new Command("\u0424\u043e\u0442\u043e", Command.SCREEN, 2);
        addCommand = new Command("\u0414\u043e\u0431\u0430\u0432\u0438\u0442\u044c", Command.SCREEN, 3);
        loginCommand = new Command("\u0410\u0432\u0442\u043e\u0440\u0438\u0437\u0430\u0446\u0438\u044f", Command.SCREEN, 4);
        settingsCommand = new Command("\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438", Command.SCREEN, 5);
        aboutCommand = new Command("\u041e \u043f\u0440\u043e\u0433\u0440\u0430\u043c\u043c\u0435", Command.SCREEN, 6);
        helpCommand = new Command("\u0421\u043f\u0440\u0430\u0432\u043a\u0430", Command.SCREEN, 7);
        exitCommand = new Command("\u0412\u044b\u0445\u043e\u0434", Command.EXIT, 8);
        this.setTitle("\u042f\u043d\u0434\u0435\u043a\u0441.\u0424\u043e\u0442\u043a\u0438");
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static boolean isReady() {
        return ready;
    }

    /**
     * Sets nokiaDevice when the platform property starts with any entry in the probe list. The
     * loop stops at the first match. A missing property or a security exception leaves the flag
     * false.
     */
    private static void detectNokia() {
        String mp = null;
        try {
            mp = System.getProperty("microedition.platform");
        }
        catch (Exception e) {
        }
        if (mp != null) {
            String[] probe = new String[]{"Nokia", "SonyEricssonK850", "SonyEricssonZ", "Nokia3500", "Nokia8600", "Nokia3109", "Nokia3110", "Nokia6131", "Nokia6086", "Nokia6300", "Nokia6133", "Nokia5200", "Nokia5300", "Nokia6288", "Nokia6085", "Nokia7390", "Nokia8800", "Nokia7373", "Nokia6275", "Nokia6151", "Nokia6126", "Nokia2865", "Nokia6136", "Nokia6131", "Nokia6125", "Nokia6282", "Nokia6233", "Nokia6234", "Nokia6165", "Nokia7370", "Nokia6280", "Nokia6265", "Nokia61110", "Nokia6270"};
            for (int i = 0; i < probe.length; ++i) {
                if (!mp.startsWith(probe[i])) continue;
                nokiaDevice = true;
                break;
            }
        }
    }

    /**
     * Day is not padded, month is zero-padded to two digits, and the year keeps only its last two
     * digits. For day 5, month 3, with '.', the result is "5.03." followed by the two year digits.
     * A space separator adds nothing between the parts, giving "503" plus the year digits.
     */
    public static String formatDate(long ms, char sep) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(ms));
        StringBuffer sb = new StringBuffer();
        sb.append(cal.get(Calendar.DAY_OF_MONTH));
        if (sep != ' ') {
            sb.append(sep);
        }
        String month = String.valueOf(cal.get(Calendar.MONTH) + 1);
        if (month.length() == 1) {
            sb.append('0');
        }
        sb.append(month);
        if (sep != ' ') {
            sb.append(sep);
        }
        String year = String.valueOf(cal.get(Calendar.YEAR));
        // substring(2) drops the first two characters, so a four-digit year keeps its last two
        // digits.
        sb.append(year.substring(2));
        return sb.toString();
    }

    /**
     * Hour is not padded and minutes are zero-padded. Seconds are added only when sep is not ':',
     * and with no separator before them. For 9:05:07, ':' gives "9:05", '-' gives "9-0507", and '
     * ' gives "90507".
     */
    public static String formatTime(long ms, char sep) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(ms));
        StringBuffer sb = new StringBuffer();
        sb.append(cal.get(Calendar.HOUR_OF_DAY));
        if (sep != ' ') {
            sb.append(sep);
        }
        int minutes = cal.get(Calendar.MINUTE);
        if (minutes < 10) {
            sb.append('0');
        }
        sb.append(minutes);
        if (sep != ':') {
            int seconds = cal.get(Calendar.SECOND);
            if (seconds < 10) {
                sb.append('0');
            }
            sb.append(seconds);
        }
        return sb.toString();
    }

    /**
     * The order is: stop the thumbnail loader if one was started, tear down the upload queue, then
     * tell the platform the MIDlet is finished.
     */
    public static void shutdown() {
        if (loader != null) {
            loader.stop();
        }
        UploadQueue.destroy();
        MidaTec.instance.notifyDestroyed();
    }

    /**
     * The index returned by ThumbnailList.addEntry is passed back unchanged. The select command is
     * re-evaluated because the list may have just become non-empty, and the settings save runs
     * asynchronously.
     */
    public final int addPhoto(Image thumb, CachedFile storage, String filePath, String label, String name, long sizeBytes, long mtime) {
        Log.printLine("addPHOTO " + thumb);
        int idx = ThumbnailList.addEntry(new PhotoEntry(thumb, storage, filePath, label, name, sizeBytes, mtime));
        this.updateSelectCommand();
        MidaTec.settings.saveAsync();
        return idx;
    }

    /**
     * Progress is updated only when actionId matches the queue's current upload id. The canvas is
     * repainted in every case.
     */
    public final void refreshItem(int hash, int actionId) {
        if (UploadQueue.getCurrentId() == actionId) {
            ThumbnailList.setProgress(hash);
        }
        this.repaint();
    }

    /**
     * If checkSupport shows a blocking dialog it returns true, and this method only sets
     * initFailed. A later call then skips checkSupport. Otherwise the canvas becomes current,
     * commands are added according to the probe results, and the timer and loader thread start.
     */
    protected final void startUi() {
        boolean unsupportedDevice = initFailed ? false : this.checkSupport();
        if (!unsupportedDevice) {
            MainCanvas.display.setCurrent(this);
            this.updateSelectCommand();
            if (MidaTec.snapshotSupported) {
                this.addCommand(photoCommand);
            }
            // The add-from-files command appears only when the file API state is 1. Other values
            // mean no access, or access not yet granted.
            if (MidaTec.fileApiState == 1) {
                this.addCommand(addCommand);
            }
            this.addCommand(loginCommand);
            this.addCommand(settingsCommand);
            this.addCommand(aboutCommand);
            this.addCommand(helpCommand);
            this.addCommand(exitCommand);
            this.setCommandListener(this);
            if (this.timerTask != null) {
                this.timerTask.cancel();
                this.timerTask = null;
                this.timer.cancel();
                this.timer = null;
            }
            this.timer = new Timer();
            this.timerTask = new PeriodicTask(this);
            // First run is immediate, then every 70 ms.
            this.timer.schedule(this.timerTask, 0, 70);
            // Assigned to the static field before the thread starts, so shutdown can reach it.
            loader = new ThumbnailLoader();
            // The loader thread starts 350 ms after the canvas is made current, and at the lowest
            // priority, so drawing and input come first.
            try {
                Thread.sleep(350);
            }
            catch (Exception e) {
            }
            Thread trd = new Thread(loader);
            trd.setPriority(Thread.MIN_PRIORITY);
            trd.start();
            this.repaint();
        } else {
            // The canvas is not made current here, so the warning dialog shown by checkSupport
            // stays on screen.
            initFailed = true;
        }
    }

    public final void paint(Graphics g) {
        ThumbnailList.paint(g);
    }

    /**
     * Marks the item before queuing it, so the list shows it as sending from the start. The index
     * must be a valid list position because hashAt reads it directly.
     */
    public static void enqueueUpload(int index) {
        ThumbnailList.markSending(index);
        UploadQueue.enqueueId(ThumbnailList.hashAt(index));
    }

    /**
     * Removes the item, saves the settings asynchronously, then refreshes the select command,
     * which disappears when the list becomes empty.
     */
    public final void removePhoto(int idx) {
        ThumbnailList.removeEntry(idx);
        MidaTec.settings.saveAsync();
        this.updateSelectCommand();
        this.repaint();
    }

    /**
     * The hash is mapped to a list index here. Nothing changes if no entry has that hash.
     */
    public static void updatePhotoInfo(int hash, String title, String tags, boolean shareToBlog, boolean queued, int access) {
        PhotoEntry entry;
        if ((entry = ThumbnailList.getEntry(ThumbnailList.indexOfHash(hash))) != null) {
            entry.title = title;
            entry.tags = tags;
            entry.shareToBlog = shareToBlog;
            // access indexes UploadStrings.accessValues, so it must be a valid index into that
            // array.
            entry.access = UploadStrings.accessValues[access];
            entry.queued = queued;
            // The entry is written back at the index looked up again by hash, not by a cached
            // index.
            ThumbnailList.setEntry(ThumbnailList.indexOfHash(hash), entry);
        }
    }

    /**
     * Returns true when it has shown a dialog that must stop startup, and false when startUi
     * should continue. Probes run in a fixed order: platform, device flag, snapshot, camera and
     * image processing (only if snapshot works), file API, then encodings. The results are saved
     * and ready is set before any dialog is chosen.
     */
    private boolean checkSupport() {
        platform = MainCanvas.detectPlatform();
        Log.printLine("det plat = " + platform);
        MainCanvas.detectNokia();
        try {
            MidaTec.snapshotSupported = CaptureCanvas.isSnapshotSupported();
        }
        catch (Throwable t) {
            MidaTec.snapshotSupported = false;
        }
        if (MidaTec.snapshotSupported) {
            try {
                MidaTec.cameraSupported = CameraCapture.isCameraSupported();
                MidaTec.imageProcessingSupported = CameraCapture.isImageProcessingSupported();
            }
            catch (Throwable t) {
                MidaTec.imageProcessingSupported = false;
                MidaTec.cameraSupported = false;
            }
        }
        Log.printLine("135 support = " + MidaTec.snapshotSupported);
        Log.printLine("234 support = " + MidaTec.cameraSupported);
        Log.printLine("234 ImgTrans support = " + MidaTec.imageProcessingSupported);
        // The file API is probed again when probeFileApi is set or its state is 0. probeFileApi is
        // cleared and saved just below, so after this run the probe repeats only while the state
        // stays 0.
        if (MidaTec.probeFileApi || MidaTec.fileApiState == 0) {
            MidaTec.fileApiState = FileBrowser.checkFileApi();
        }
        Log.printLine("75 support = " + MidaTec.fileApiState);
        // Encodings are worked out once per run. Later calls keep the first labels.
        if (sizeLabels == null) {
            sizeLabels = MainCanvas.pickEncodings();
        }
        MidaTec.probeFileApi = false;
        // Saved synchronously, so the probe results are stored before ready turns true and before
        // any dialog appears.
        MidaTec.settings.save();
        ready = true;
        try {
            // No camera path and no file access (-1) leaves nothing to do. Event 3 shuts the app
            // down on either answer.
            if (!MidaTec.snapshotSupported && !MidaTec.cameraSupported && MidaTec.fileApiState == -1) {
                try {
                    Thread.sleep(100);
                }
                catch (Exception e) {
                }
                new AlertDialog(MainCanvas.display, "\u041f\u0440\u0435\u0434\u0443\u043f\u0440\u0435\u0436\u0434\u0435\u043d\u0438\u0435!", "\u041a \u0441\u043e\u0436\u0430\u043b\u0435\u043d\u0438\u044e, \u0432\u0430\u0448 \u0442\u0435\u043b\u0435\u0444\u043e\u043d \u043d\u0435 \u043f\u043e\u0434\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u0435\u0442 \u0432\u043e\u0437\u043c\u043e\u0436\u043d\u043e\u0441\u0442\u044c \u0440\u0430\u0431\u043e\u0442\u044b \u0441 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435\u043c <font color=\"#FF0000\">\u042f</font>\u043d\u0434\u0435\u043a\u0441.\u0424\u043e\u0442\u043a\u0438.", null, "\u0412\u044b\u0445\u043e\u0434", this, 3).show();
                return true;
            }
            // State 0 means file access was not granted. This also uses event 3 and exits
            // whichever button is pressed.
            if (MidaTec.fileApiState == 0) {
                new AlertDialog(MainCanvas.display, "\u041f\u0440\u0435\u0434\u0443\u043f\u0440\u0435\u0436\u0434\u0435\u043d\u0438\u0435!", "\u0414\u043b\u044f \u043f\u043e\u043b\u043d\u043e\u0446\u0435\u043d\u043d\u043e\u0439 \u0440\u0430\u0431\u043e\u0442\u044b \u0441 \u042f\u043d\u0434\u0435\u043a\u0441.\u0424\u043e\u0442\u043a\u0430\u043c\u0438 \u043f\u0435\u0440\u0435\u0437\u0430\u043f\u0443\u0441\u0442\u0438\u0442\u0435 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435 \u0438 \u0440\u0430\u0437\u0440\u0435\u0448\u0438\u0442\u0435 \u0434\u043e\u0441\u0442\u0443\u043f \u043a \u0444\u0430\u0439\u043b\u043e\u0432\u043e\u0439 \u0441\u0438\u0441\u0442\u0435\u043c\u0435.", null, "\u0412\u044b\u0445\u043e\u0434", this, 3).show();
                return true;
            }
            // Files only, no camera. Answering yes to event 15 starts the background task and
            // counts the acceptance, and answering no shuts down. Once the count is at least 1,
            // the method falls through and returns false without a dialog.
            if (!MidaTec.snapshotSupported && !MidaTec.cameraSupported && MidaTec.fileApiState == 1) {
                try {
                    Thread.sleep(100);
                }
                catch (Exception e) {
                }
                // The "continue?" dialogs appear only until warningsAccepted reaches 1. Event 15
                // increments and persists that count.
                if (MidaTec.warningsAccepted < 1) {
                    new AlertDialog(MainCanvas.display, "\u041f\u0440\u0435\u0434\u0443\u043f\u0440\u0435\u0436\u0434\u0435\u043d\u0438\u0435!", "\u041a \u0441\u043e\u0436\u0430\u043b\u0435\u043d\u0438\u044e, \u0432\u0430\u0448 \u0442\u0435\u043b\u0435\u0444\u043e\u043d \u043d\u0435 \u043f\u043e\u0434\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u0435\u0442 \u0440\u0430\u0431\u043e\u0442\u0443 \u0441 \u043a\u0430\u043c\u0435\u0440\u043e\u0439 \u0438\u0437 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044f, \u043b\u0438\u0431\u043e \u043a\u0430\u043c\u0435\u0440\u0430 \u0432\u0440\u0435\u043c\u0435\u043d\u043d\u043e \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u043d\u0430. \u0422\u0435\u043c \u043d\u0435 \u043c\u0435\u043d\u0435\u0435, \u0432\u044b \u0441\u043c\u043e\u0436\u0435\u0442\u0435 \u0437\u0430\u0433\u0440\u0443\u0436\u0430\u0442\u044c \u043d\u0430 <font color=\"#FF0000\">\u042f</font>\u043d\u0434\u0435\u043a\u0441.\u0424\u043e\u0442\u043a\u0438 \u0443\u0436\u0435 \u0441\u043d\u044f\u0442\u044b\u0435 \u0438\u0437\u043e\u0431\u0440\u0430\u0436\u0435\u043d\u0438\u044f \u0441 \u043a\u0430\u0440\u0442\u044b \u043f\u0430\u043c\u044f\u0442\u0438. \u041f\u0440\u043e\u0434\u043e\u043b\u0436\u0438\u0442\u044c?", "\u0414\u0430", "\u041d\u0435\u0442", this, 15).show();
                    return true;
                }
            } else if ((MidaTec.snapshotSupported || MidaTec.cameraSupported) && MidaTec.fileApiState == -1) {
                try {
                    Thread.sleep(100);
                }
                catch (Exception e) {
                }
                if (MidaTec.warningsAccepted < 1) {
                    new AlertDialog(MainCanvas.display, "\u041f\u0440\u0435\u0434\u0443\u043f\u0440\u0435\u0436\u0434\u0435\u043d\u0438\u0435!", "\u041a \u0441\u043e\u0436\u0430\u043b\u0435\u043d\u0438\u044e, \u0432\u0430\u0448 \u0442\u0435\u043b\u0435\u0444\u043e\u043d \u043d\u0435 \u043f\u043e\u0434\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u0435\u0442 \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0443 \u0438\u0437\u043e\u0431\u0440\u0430\u0436\u0435\u043d\u0438\u0439 \u0441 \u043a\u0430\u0440\u0442\u044b \u043f\u0430\u043c\u044f\u0442\u0438, \u043d\u043e \u0442\u0435\u043c \u043d\u0435 \u043c\u0435\u043d\u0435\u0435, \u0432\u044b \u0441\u043c\u043e\u0436\u0435\u0442\u0435 \u0434\u0435\u043b\u0430\u0442\u044c \u0444\u043e\u0442\u043e\u0433\u0440\u0430\u0444\u0438\u0438 \u0438\u0437 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044f \u0438 \u0437\u0430\u0433\u0440\u0443\u0436\u0430\u0442\u044c \u0438\u0445 \u043d\u0430 \u042f\u043d\u0434\u0435\u043a\u0441.\u0424\u043e\u0442\u043a\u0438. \u041f\u0440\u043e\u0434\u043e\u043b\u0436\u0438\u0442\u044c?", "\u0414\u0430", "\u041d\u0435\u0442", this, 15).show();
                    return true;
                }
            }
        }
        catch (Throwable ex) {
        }
        return false;
    }

    /**
     * Returns the size labels and, as a side effect, sets snapshotEncodings and resets the chosen
     * encoding index to 0. If the camera probe succeeds, it returns the current sizeLabels
     * unchanged, which can still be null, and leaves snapshotEncodings as it was.
     */
    private static String[] pickEncodings() {
        String[] encodingStrings;
        String[] labels;
        if (MidaTec.cameraSupported && CameraCapture.probeCamera()) {
            return sizeLabels;
        }
        encodingStrings = null;
        try {
            // A missing property makes encodings null. length() then throws, the catch leaves
            // encodingStrings null, and the platform defaults are used.
            String encodings = System.getProperty("video.snapshot.encodings");
            int encodingIdx = -1;
            int encodingStart = 0;
            String[] parsed = new String[0];
            // Splits the space-separated encoding list
            while (encodingIdx < encodings.length()) {
                do {
                    ++encodingIdx;
                } while (encodingIdx < encodings.length() && ' ' != encodings.charAt(encodingIdx));
                String[] grown = new String[parsed.length + 1];
                System.arraycopy(parsed, 0, grown, 0, parsed.length);
                grown[parsed.length] = encodings.substring(encodingStart, encodingIdx);
                parsed = grown;
                ++encodingIdx;
                encodingStart = encodingIdx;
            }
            encodingStrings = parsed;
        }
        catch (Throwable t) {
        }
        try {
            Log.printLine("video.snapshot.encodings = " + System.getProperty("video.snapshot.encodings"));
        }
        catch (Throwable t) {
            Log.printLine("video.snapshot.encodings = " + null);
        }
        // At most two passes run. If every parsed entry is dropped, the second pass starts from
        // the platform defaults, and each default carries both numbers.
        do {
            if (encodingStrings == null || encodingStrings.length == 0) {
                // Platform 2 defaults to 176x144, platforms 0 and 6 default to 128x96, and every
                // other code defaults to 640x480.
                if (MainCanvas.platform == 2) {
                    encodingStrings = new String[]{"encoding=jpeg&width=176&height=144"};
                } else if (MainCanvas.platform != 0 && MainCanvas.platform != 6) {
                    encodingStrings = new String[]{"encoding=jpeg&width=640&height=480"};
                } else {
                    encodingStrings = new String[]{"encoding=jpeg&width=128&height=96"};
                }
            }
            Vector encodingList = new Vector();
            Vector sizeList = new Vector();
            for (int i = 0; i < encodingStrings.length; ++i) {
                // For "encoding=jpeg&width=176&height=144" the label is "176x144". Only entries
                // where both numbers come back -1 are dropped. An entry with just a width, such as
                // "width=640", is kept with the label "640x-1".
                String size = MainCanvas.parseNumberAfter(encodingStrings[i], "width=") + "x" + MainCanvas.parseNumberAfter(encodingStrings[i], "height=");
                if (size.equals("-1x-1")) continue;
                encodingList.addElement(encodingStrings[i]);
                sizeList.addElement(size);
            }
            encodingStrings = new String[encodingList.size()];
            labels = new String[encodingStrings.length];
            for (int i = 0; i < encodingStrings.length; ++i) {
                encodingStrings[i] = (String)encodingList.elementAt(i);
                labels[i] = (String)sizeList.elementAt(i);
            }
        } while (encodingStrings.length == 0);
        MidaTec.encodingIndex = 0;
        snapshotEncodings = encodingStrings;
        return labels;
    }

    /**
     * Scanning starts right after the first occurrence of key and reads the following run of
     * decimal digits. For "encoding=jpeg&width=176&height=144" with "width=", the result is 176.
     * If no digit follows, the result is -1.
     */
    private static int parseNumberAfter(String s, String key) {
        StringBuffer sb = new StringBuffer();
        int idx = s.indexOf(key);
        idx += key.length();
        while (idx < s.length() && ('0' == s.charAt(idx) || '1' == s.charAt(idx) || '2' == s.charAt(idx) || '3' == s.charAt(idx) || '4' == s.charAt(idx) || '5' == s.charAt(idx) || '6' == s.charAt(idx) || '7' == s.charAt(idx) || '8' == s.charAt(idx) || '9' == s.charAt(idx))) {
            sb.append(s.charAt(idx));
            ++idx;
        }
        return sb.length() > 0 ? Integer.parseInt(sb.toString()) : -1;
    }

    /**
     * Acts only when nokiaDevice is set. The command is always removed first and re-added only
     * when the list has items, so it never shows on an empty list and is never added twice.
     * Exceptions from the platform are ignored.
     */
    private void updateSelectCommand() {
        if (MainCanvas.nokiaDevice) {
            try {
                this.removeCommand(selectCommand);
            }
            catch (Exception e) {
            }
            if (ThumbnailList.getSize() > 0) {
                try {
                    this.addCommand(selectCommand);
                }
                catch (Exception e) {
                }
            }
        }
    }

    /**
     * The login command is shown only while the upload queue has no work, so the user cannot log
     * in again in the middle of an upload.
     */
    private void updateLoginCommand() {
        try {
            this.removeCommand(loginCommand);
        }
        catch (Exception e) {
        }
        if (!UploadQueue.hasWork()) {
            try {
                this.addCommand(loginCommand);
            }
            catch (Exception e) {
            }
        }
    }

    /**
     * Only a press made while no direction key is held updates keyState, lastKeyCode and the
     * timestamp. The clear-key check below runs on every press, held or not.
     */
    protected final void keyPressed(int keyCode) {
        if (this.keyState == 0) {
            this.lastKeyCode = keyCode;
            MainCanvas.keyDown = true;
            int gameAction = 0;
            try {
                gameAction = this.getGameAction(keyCode);
            }
            catch (IllegalArgumentException e) {
            }
            // UP sets keyState 1 and DOWN sets keyState 2. The periodic task reads this through
            // getKeyState.
            if (gameAction == Canvas.UP) {
                this.keyState = 1;
            } else if (gameAction == Canvas.DOWN) {
                this.keyState = 2;
            } else if (gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
                if (ThumbnailList.getSelectedIndex() != -1) {
                    new PhotoMenu().show(ThumbnailList.hashAt(ThumbnailList.getSelectedIndex()));
                }
            }
            this.lastKeyTime = System.currentTimeMillis() - (long)this.keyRepeatDelay;
        }
        // Asks for confirmation through event 13 rather than removing the photo directly.
        if (ThumbnailList.getSelectedIndex() != -1 && this.isClearKey(keyCode)) {
            MainCanvas.confirmRemove(this, ThumbnailList.hashAt(ThumbnailList.getSelectedIndex()));
        }
    }

    /**
     * The key name is checked first, lowercased: "c" and names starting with "clear" count, and
     * names starting with "back" count except on platform 5. A name starting with "back" on
     * platform 5 returns false without checking the raw codes. An unknown key, for which
     * getKeyName throws, falls through to the fixed code list.
     */
    private boolean isClearKey(int keyCode) {
        String keyName = null;
        try {
            keyName = this.getKeyName(keyCode);
        }
        catch (IllegalArgumentException iae) {
        }
        if (keyName != null) {
            keyName = keyName.toLowerCase();
            if (keyName.equals("c") || keyName.startsWith("clear")) {
                return true;
            }
            if (keyName.startsWith("back")) {
                if (MainCanvas.platform != 5) {
                    return true;
                }
                return false;
            }
        }
        if (keyCode == -8 || keyCode == -16 || keyCode == -19 || keyCode == -204) {
            return true;
        }
        // Code -11 counts as clear on every platform except 5, which mirrors the "back" name rule
        // above.
        if (keyCode == -11) {
            if (MainCanvas.platform != 5) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Ignores keyCode: releasing any key clears all key state, even if another key is still held.
     */
    protected final void keyReleased(int keyCode) {
        MainCanvas.keyDown = false;
        this.lastKeyCode = 0;
        this.keyState = 0;
        this.lastKeyTime = 0;
        this.keyReady = true;
    }

    /**
     * A key held while another screen takes over would never get its release, so one is sent here
     * to stop keyState from staying set.
     */
    public final void hideNotify() {
        MainCanvas.wasHidden = true;
        if (this.lastKeyCode != 0) {
            this.keyReleased(this.lastKeyCode);
        }
    }

    /**
     * Without a session key, this opens the login form, sets uploadAfterLogin so the photo is
     * retried after login, and returns false.
     */
    public final boolean tryUpload(int hash) {
        // Returns true when a session key exists and the photo is either queued or not in the
        // list.
        boolean ok = true;
        if (MidaTec.sessionKey != null && MidaTec.sessionKey.length() != 0) {
            MainCanvas.uploadAfterLogin = false;
            int index = ThumbnailList.indexOfHash(hash);
            // Photos of 3 MB or more cannot be uploaded
            if (index != -1 && ThumbnailList.getEntry(index).sizeBytes >> 10 >= 3072) {
                // Uses the same event id 13 and hash data as confirmRemove, so a "yes" goes
                // through the same removal handling.
                AlertController warning = new AlertController(MainCanvas.display, this, "\u041f\u0440\u0435\u0434\u0443\u043f\u0440\u0435\u0436\u0434\u0435\u043d\u0438\u0435!", "\u0424\u043e\u0442\u043e\u0433\u0440\u0430\u0444\u0438\u044f \u043f\u0440\u0435\u0432\u044b\u0448\u0430\u0435\u0442 \u0434\u043e\u043f\u0443\u0441\u0442\u0438\u043c\u044b\u0439 \u0440\u0430\u0437\u043c\u0435\u0440 \u0432 3 \u043c\u0435\u0433\u0430\u0431\u0430\u0439\u0442\u0430 \u0438 \u043d\u0435 \u043c\u043e\u0436\u0435\u0442 \u0431\u044b\u0442\u044c \u043e\u0442\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0430.<br/>\u0423\u0434\u0430\u043b\u0438\u0442\u044c \u0444\u043e\u0442\u043e\u0433\u0440\u0430\u0444\u0438\u044e \u0438\u0437 \u0441\u043f\u0438\u0441\u043a\u0430 \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0438?", "\u0414\u0430", "\u041d\u0435\u0442", 13);
                warning.setData(new Integer(hash));
                return false;
            }
            if (index != -1) {
                MainCanvas.enqueueUpload(index);
            }
        } else {
            loginScreen = new LoginForm(false);
            MainCanvas.uploadAfterLogin = true;
            ok = false;
        }
        return ok;
    }

    /**
     * The list item is marked stopped only when the queue really held that hash, and failed picks
     * how it is marked. The login command is re-checked because the queue may now be idle. The
     * canvas is repainted in every case.
     */
    public final void stopUpload(boolean failed, int hash) {
        if (UploadQueue.cancelId(hash)) {
            ThumbnailList.markStopped(ThumbnailList.indexOfHash(hash), failed);
            this.updateLoginCommand();
        }
        this.repaint();
    }

    public static void viewPhoto(int hash) {
        PhotoEntry entry;
        if ((entry = ThumbnailList.getEntry(ThumbnailList.indexOfHash(hash))) != null) {
            new PhotoViewCanvas(entry.filePath, entry.name, true);
        }
    }

    /**
     * Opens the edit form filled with the entry's current fields. Nothing happens if the hash is
     * not in the list.
     */
    public static void editPhoto(int hash, boolean full) {
        PhotoEntry entry;
        if ((entry = ThumbnailList.getEntry(ThumbnailList.indexOfHash(hash))) != null) {
            new PhotoEditForm(MainCanvas.display, hash, entry.name, entry.title, entry.tags, entry.shareToBlog, entry.queued, entry.access);
        }
    }

    /**
     * The dialog carries the hash as its data. Its event id 13 is handled outside onResult.
     */
    public static void confirmRemove(Displayable parent, int hash) {
        AlertController warning = new AlertController(MainCanvas.display, parent, "\u0423\u0434\u0430\u043b\u0435\u043d\u0438\u0435", "\u0423\u0434\u0430\u043b\u0438\u0442\u044c \u0444\u043e\u0442\u043e\u0433\u0440\u0430\u0444\u0438\u044e \u0438\u0437 \u0441\u043f\u0438\u0441\u043a\u0430 \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0438?", "\u0414\u0430", "\u041d\u0435\u0442", 13);
        warning.setData(new Integer(hash));
    }

    /**
     * The hash must be read before removePhoto runs, because removal shifts the indices. The
     * upload is cancelled first so the queue no longer holds a hash with no list entry.
     */
    public final void removeAndRefresh(int index) {
        UploadQueue.cancelId(ThumbnailList.hashAt(index));
        this.removePhoto(index);
        this.updateSelectCommand();
    }

    /**
     * startupNeeded becomes false once startup info has been parsed, so this refresh happens only
     * before that.
     */
    public static void requestStartupIfEmpty() {
        // Startup info is requested only when the queue is idle and the list is empty.
        if (!UploadQueue.hasWork() && ThumbnailList.getSize() == 0 && startupNeeded) {
            UploadQueue.requestStartup();
        }
    }

    public static boolean hasPhotoDirectory() {
        // A negative file API state (no file API) always returns true. An existing configured directory is
        // preferred over the system photos property.
        if (MidaTec.fileApiState >= 0) {
            if (MidaTec.photoDirectory != null && MidaTec.photoDirectory.length() > 0 && FileBrowser.isDirectory(MidaTec.photoDirectory)) {
                return true;
            }
            // Used only when the configured directory is missing or is not a directory. An empty
            // value or the text "false" means the platform reports no photos folder.
            String property = System.getProperty("fileconn.dir.photos");
            if (property != null && !property.equals("") && !property.toLowerCase().equals("false")) {
                // Strips the "file:///" or "file://localhost/" prefix
                int start = property.indexOf("///");
                if (start != -1) {
                    start += 3;
                } else {
                    start = property.indexOf("localhost/") + 10;
                }
                String path = property.substring(start, property.length());
                boolean exists = false;
                try {
                    exists = FileBrowser.isDirectory(path);
                }
                catch (Throwable t) {
                }
                if (exists) {
                    // Stored, so the next call succeeds through the configured-directory branch
                    // without reading the property again.
                    MidaTec.photoDirectory = path;
                }
                return exists;
            }
            return false;
        }
        return true;
    }

    /**
     * The platform property is matched first, giving codes 1, 5, 2 and 6 in that order of checks.
     * Then vendor-specific classes are probed, giving 0, 1 or 2. Otherwise the result is 4 if the
     * last probed class exists and 3 if not. Any failure gives 3.
     */
    private static int detectPlatform() {
        try {
            String str = System.getProperty("microedition.platform");
            Log.printLine("microedition.platform = " + str);
            if (str == null) {
                str = "";
            }
            if (str.indexOf("Nokia") != -1 || str.indexOf("NOKIA") != -1) {
                return 1;
            }
            if (str.indexOf("Sony") != -1 || str.indexOf("SONY") != -1) {
                return 5;
            }
            if (str.startsWith("MOTOROLA") || str.startsWith("Motorola") || str.startsWith("Moto")) {
                return 2;
            }
            if (str.startsWith("BENQ") || str.startsWith("Benq")) {
                return 6;
            }
            if (MainCanvas.classExists("com.siemens.mp.game.Light")) {
                return 0;
            }
            if (MainCanvas.classExists("com.nokia.mid.ui.DirectUtils")) {
                return 1;
            }
            if (MainCanvas.classExists("com.motorola.phonebook.PhoneBookRecord") || MainCanvas.classExists("com.motorola.multimedia.Lighting") || MainCanvas.classExists("com.motorola.lwt.Button")) {
                return 2;
            }
            if (!MainCanvas.classExists("com.samsung.util.AudioClip")) {
                return 3;
            }
            return 4;
        }
        catch (Throwable e) {
            return 3;
        }
    }

    /**
     * Any Throwable from loading, not only ClassNotFoundException, counts as "class absent".
     */
    private static boolean classExists(String className) {
        try {
            if (Class.forName(className) != null) {
                return true;
            }
            return false;
        }
        catch (Throwable e) {
            return false;
        }
    }

    /**
     * Runs on the UI event thread, so the work is handed to a new thread and the dialogs and forms
     * opened in run do not block event delivery.
     */
    public final void commandAction(Command c, Displayable d) {
        this.pendingCommand = c;
        new Thread(this).start();
    }

    public final void run() {
        // Only one command handler runs at a time. A second command waits here until the first
        // handler returns.
        synchronized (lock) {
            Command c = this.pendingCommand;
            if (c == selectCommand && MainCanvas.nokiaDevice) {
                if (ThumbnailList.getSelectedIndex() != -1) {
                    new PhotoMenu().show(ThumbnailList.hashAt(ThumbnailList.getSelectedIndex()));
                }
            } else if (c == photoCommand) {
                new WaitDialogListener(null);
                try {
                    Thread.sleep(30);
                }
                catch (Exception e) {
                }
                // Photos need a place to be saved, so the capture screen opens only when
                // hasPhotoDirectory succeeds. Otherwise a warning with event 5 is shown.
                if (MainCanvas.hasPhotoDirectory()) {
                    new CaptureCanvas(display);
                } else {
                    new AlertController(display, this, "\u041f\u0440\u0435\u0434\u0443\u043f\u0440\u0435\u0436\u0434\u0435\u043d\u0438\u0435!", "\u041d\u0435\u043e\u0431\u0445\u043e\u0434\u0438\u043c\u043e \u0432\u044b\u0431\u0440\u0430\u0442\u044c \u0434\u0438\u0440\u0435\u043a\u0442\u043e\u0440\u0438\u044e \u0434\u043b\u044f \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u0438\u044f \u0444\u043e\u0442\u043e\u0433\u0440\u0430\u0444\u0438\u0439.", "OK", null, 5);
                }
            } else if (c == addCommand) {
                if (MainCanvas.hasPhotoDirectory()) {
                    addPhotoScreen = new FileBrowser2(false);
                } else {
                    new AlertController(display, this, "\u041f\u0440\u0435\u0434\u0443\u043f\u0440\u0435\u0436\u0434\u0435\u043d\u0438\u0435!", "\u041d\u0435\u043e\u0431\u0445\u043e\u0434\u0438\u043c\u043e \u0432\u044b\u0431\u0440\u0430\u0442\u044c \u0434\u0438\u0440\u0435\u043a\u0442\u043e\u0440\u0438\u044e \u0434\u043b\u044f \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u0438\u044f \u0444\u043e\u0442\u043e\u0433\u0440\u0430\u0444\u0438\u0439.", "OK", null, 6);
                }
            } else if (c == loginCommand) {
                // Ignored while uploads are pending, matching updateLoginCommand, which hides the
                // command then.
                if (!UploadQueue.hasWork()) {
                    loginScreen = new LoginForm(false);
                }
            } else if (c == settingsCommand) {
                settingsScreen = new SettingsForm(display);
            } else if (c == aboutCommand) {
                // Event 2 returns to this canvas on either answer.
                new AlertDialog(display, "\u041e \u043f\u0440\u043e\u0433\u0440\u0430\u043c\u043c\u0435", "<img src=\"/startup.png\"/>\u0412\u0435\u0440\u0441\u0438\u044f 1.01 (348)<br/> \u043e\u0442 27 \u043e\u043a\u0442\u044f\u0431\u0440\u044f 2008 \u0433\u043e\u0434\u0430<br/>\u0434\u043b\u044f J2ME.<br/><br/>(c) \"Example Corp\" ", "OK", null, this, 2).show();
            } else if (c == helpCommand) {
                try {
                    // If reading or showing the help fails, the exception is dropped and the
                    // command does nothing.
                    String text = MainCanvas.readTextResource("/help.txt");
                    new AlertDialog(display, "\u0421\u043f\u0440\u0430\u0432\u043a\u0430", text, "OK", null, this, 1, (byte)0).show();
                }
                catch (Exception e) {}
            } else if (c == exitCommand) {
                new AlertController(display, this, "\u0412\u044b\u0445\u043e\u0434", "\u0412\u044b\u0439\u0442\u0438 \u0438\u0437 \u043f\u0440\u043e\u0433\u0440\u0430\u043c\u043c\u044b?", "\u0414\u0430", "\u041d\u0435\u0442", 14);
            }
        }
    }

    // Converts Windows-1251 bytes to text, mapping the yo letters to ye
    public static String readTextResource(String fileName) {
        int len;
        // A null result from reading the resource gives an empty string.
        byte[] bb = PhotoStore.readAll(fileName.getClass().getResourceAsStream(fileName));
        if (bb == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer(len = bb.length);
        for (int p = 0; p < len; ++p) {
            int u = bb[p] & 255;
            // Bytes 192 to 255 are shifted by 848, so 192 becomes 1040 and 255 becomes 1103. Bytes
            // below 128 are kept as they are.
            if (u >= 192 && u <= 255) {
                u += 848;
            } else {
                switch (u) {
                    case 168:
                        u = 1045;
                        break;
                    case 184:
                        u = 1077;
                        break;
                    case 185:
                        u = 8470;
                        break;
                    default:
                        break;
                }
            }
            sb.append((char)u);
        }
        // Leading and trailing whitespace is trimmed from the decoded text.
        return sb.toString().trim();
    }

    /**
     * command is the dialog's event id and success is the button chosen. On success, ids 1, 2 and
     * 12 (and 10 after the first run) fall through to redisplay this canvas. Other handled ids
     * return from their own case, and unlisted ids do nothing. On failure, ids 1, 2 and 16
     * redisplay the canvas, ids 3, 10 and 15 shut down, and all others do nothing.
     */
    public final void onResult(int command, boolean success) {
        if (success) {
            switch (command) {
                case 1: 
                case 2: 
                case 12: {
                    break;
                }
                case 3: {
                    MainCanvas.shutdown();
                    return;
                }
                // The first success starts background task 0 and saves the settings without
                // returning to the canvas. Later successes fall through and redisplay the canvas.
                case 10: {
                    if (MainCanvas.firstRun) {
                        MainCanvas.firstRun = false;
                        new BackgroundTask(0, this);
                        try {
                            Thread.sleep(1);
                        }
                        catch (Exception e) {
                        }
                        MidaTec.settings.saveAsync();
                        return;
                    }
                    break;
                }
                // Puts the login form back on screen, as held in LoginForm.current.
                case 11: {
                    MainCanvas.display.setCurrent(LoginForm.current);
                    return;
                }
                case 15: {
                    new BackgroundTask(0, this);
                    MidaTec.warningsAccepted++;
                    SettingsStore settings = MidaTec.settings;
                    try {
                        // The count goes into record 1 when the store already has records, and is
                        // added as a new record otherwise. Any store or write error is dropped
                        // silently, and the in-memory count stays incremented.
                        settings.store = RecordStore.openRecordStore("YaFotki101348W", true);
                        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                        DataOutputStream stream = new DataOutputStream(buffer);
                        stream.writeInt(MidaTec.warningsAccepted);
                        stream.close();
                        byte[] data = buffer.toByteArray();
                        if (settings.store.getNumRecords() > 0) {
                            settings.store.setRecord(1, data, 0, data.length);
                            return;
                        }
                        settings.store.addRecord(data, 0, data.length);
                        return;
                    }
                    catch (Exception e) {
                        return;
                    }
                }
                case 16: {
                    // pendingHash is mapped to the current index, which may have shifted since it
                    // was set.
                    int entryIndex = ThumbnailList.indexOfHash(pendingHash);
                    if (entryIndex >= 0) {
                        this.removeAndRefresh(entryIndex);
                    }
                    MainCanvas.display.setCurrent(this);
                    this.repaint();
                    return;
                }
                // This covers ids such as 5, 6, 8, 9, 13 and 14, which get no handling here on
                // success.
                default: {
                    return;
                }
            }
            MainCanvas.display.setCurrent(this);
            this.repaint();
            return;
        }
        switch (command) {
            case 1: 
            case 2: 
            case 16: {
                MainCanvas.display.setCurrent(this);
                this.repaint();
                return;
            }
            case 3: 
            case 15: {
                MainCanvas.shutdown();
                return;
            }
            case 10: {
                MainCanvas.shutdown();
                return;
            }
        }
    }

    /**
     * type picks the reply kind: 1 token, 2 login, 3 upload finished, 4 startup info. On failure,
     * a login in progress (state 11) clears the session key, and a failed upload with a known hash
     * is stopped and marked failed. Every call ends by re-checking the login command.
     */
    public final void handleResult(int hash, boolean failed, byte[] data, int type) {
        if (failed) {
            if (state == 11) {
                MidaTec.sessionKey = "";
            } else if (type == 3 && hash != -1) {
                this.stopUpload(true, hash);
            }
        } else {
            switch (type) {
                case 1: {
                    // A successful type 1 reply requests a token from the queue and hands its id
                    // to the login form.
                    LoginForm.setPendingId(UploadQueue.requestToken());
                    break;
                }
                case 2: {
                    // Type 2 replies are ignored unless a login is in progress.
                    if (state != 11) break;
                    // The password is cleared and saved only when a session key was actually
                    // obtained.
                    if (MidaTec.sessionKey != null && MidaTec.sessionKey.length() > 0) {
                        MidaTec.password = "";
                        MidaTec.settings.save();
                    }
                    state = 0;
                    LoginForm.current = null;
                    MainCanvas.display.setCurrent(this);
                    if (MainCanvas.uploadAfterLogin) {
                        // hashAt returns a hash, and tryUpload expects one.
                        this.tryUpload(ThumbnailList.hashAt(ThumbnailList.getSelectedIndex()));
                    }
                    break;
                }
                case 3: {
                    // A finished upload removes its photo from the list by hash.
                    this.removePhoto(ThumbnailList.indexOfHash(hash));
                    break;
                }
                case 4: {
                    StartupInfo info = ApiClient.parseStartup(data);
                    // A reply that does not parse returns null and is ignored. startupNeeded then
                    // stays true, so the request can be made again.
                    if (info != null) {
                        try {
                            // Any valid startup response turns off the startup request, even if a
                            // later step throws.
                            startupNeeded = false;
                            newVersion = Integer.parseInt(info.currentVersion);
                            StringBuffer jadName = new StringBuffer(info.appInfo);
                            // Drops the last four characters of appInfo and adds a size suffix.
                            // Platforms 3 and 5 get 18x18, 0 gets 24x24, and 4 and 6 get 32x32.
                            // Any other code gets no suffix.
                            jadName.delete(jadName.length() - 4, jadName.length());
                            if (platform == 3) {
                                jadName.append("-18x18.jad");
                            } else if (platform == 0) {
                                jadName.append("-24x24.jad");
                            } else if (platform == 6) {
                                jadName.append("-32x32.jad");
                            } else if (platform == 4) {
                                jadName.append("-32x32.jad");
                            } else if (platform == 5) {
                                jadName.append("-18x18.jad");
                            } else if (platform == 2) {
                                // On platforms 2 and 1 the screen size picks the icon size.
                                if (MidaTec.screenWidth < 240) {
                                    jadName.append("-15x15.jad");
                                } else {
                                    jadName.append("-32x32.jad");
                                }
                            } else if (platform == 1) {
                                // Platform 1: width below 176 gives 18x18 and width 240 or more
                                // gives 64x64. Between those, height 220 gives 18x18 and anything
                                // else gives 32x32. For example, 176x208 gives 32x32.
                                if (MidaTec.screenWidth < 176) {
                                    jadName.append("-18x18.jad");
                                } else if (MidaTec.screenWidth >= 240) {
                                    jadName.append("-64x64.jad");
                                } else if (MidaTec.screenHeight == 220) {
                                    jadName.append("-18x18.jad");
                                } else {
                                    jadName.append("-32x32.jad");
                                }
                            }
                            updateUrl = jadName.toString();
                            MainCanvas.newsUrl = info.newsUrl != null ? info.newsUrl : "";
                            // The build's own number is compared with the reply's versions. For
                            // minVersion 100, currentVersion 102 and autoUpdate on, the update is
                            // offered but not mandatory. A minVersion of 102 makes it mandatory
                            // whatever autoUpdate is.
                            int myVer = 101;
                            int updVer = Integer.parseInt(info.minVersion);
                            updateMandatory = myVer < updVer;
                            if (myVer < updVer || myVer < Integer.parseInt(info.currentVersion) && MidaTec.autoUpdate) {
                                updateOffered = true;
                            }
                            // News is shown only when its text is not empty and its id differs
                            // from the last one shown. The break after it means the update dialog
                            // is not shown in the same reply.
                            if (info.newsInfo != null && MainCanvas.lastNewsId != info.newsId && !info.newsInfo.equals("")) {
                                lastNewsId = info.newsId;
                                newsAction = info.newsUrl;
                                newsText = info.newsInfo;
                                if (newsAction.equals("")) {
                                    // With an empty news link, only a close button is offered.
                                    // Otherwise a go-to button is added. Both use event 9.
                                    new AlertController(display, this, "\u041d\u043e\u0432\u043e\u0441\u0442\u0438", newsText, null, "\u0417\u0430\u043a\u0440\u044b\u0442\u044c", 9);
                                } else {
                                    new AlertController(display, this, "\u041d\u043e\u0432\u043e\u0441\u0442\u0438", newsText, "\u041f\u0435\u0440\u0435\u0439\u0442\u0438", "\u0417\u0430\u043a\u0440\u044b\u0442\u044c", 9);
                                }
                                MidaTec.settings.saveAsync();
                                break;
                            }
                            if (!updateOffered) break;
                            // The version is split as value/100 and two digits of value%100. For
                            // example, 102 gives "1.02".
                            String updateMessage = "\u0414\u043b\u044f \u0441\u043a\u0430\u0447\u0438\u0432\u0430\u043d\u0438\u044f \u0434\u043e\u0441\u0442\u0443\u043f\u043d\u0430 \u043d\u043e\u0432\u0430\u044f \u0432\u0435\u0440\u0441\u0438\u044f \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044f.<br/>\u0412\u044b \u0436\u0435\u043b\u0430\u0435\u0442\u0435 \u043e\u0431\u043d\u043e\u0432\u0438\u0442\u044c \u0432\u0430\u0448\u0443 \u0432\u0435\u0440\u0441\u0438\u044e 1.01 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044f \u043d\u0430 \u0432\u0435\u0440\u0441\u0438\u044e " + newVersion / 100 + "." + newVersion % 100 / 10 + newVersion % 10 + "?";
                            new AlertController(display, this, "\u041d\u043e\u0432\u0430\u044f \u0432\u0435\u0440\u0441\u0438\u044f", updateMessage, "\u0414\u0430", "\u041d\u0435\u0442", 8);
                            break;
                        }
                        catch (Throwable t) {
                        }
                    }
                    break;
                }
            }
        }
        this.updateLoginCommand();
    }

    /**
     * Static accessor for keyState, which is private, so code outside the instance can read it
     * through the canvas passed in.
     */
    static byte getKeyState(MainCanvas canvas) {
        return canvas.keyState;
    }

    /**
     * Repaints only when the selection actually moved. selectPrevious reports false at the top of
     * the list.
     */
    static void scrollUp(MainCanvas canvas) {
        if (ThumbnailList.selectPrevious()) {
            canvas.repaint();
        }
    }

    static void scrollDown(MainCanvas canvas) {
        if (ThumbnailList.selectNext()) {
            canvas.repaint();
        }
    }

    /**
     * Reports the shared keyDown flag, which is set by any press and cleared by any release.
     */
    static boolean isKeyDown() {
        return keyDown;
    }
}
