package midatec;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletThread;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Test helper: the phone. Runs the MIDlet from target/classes in MicroEmulator without a window,
 * as org.microemu.app.Headless does, through MicroEmulator's own MIDlet class loader, with file RMS
 * and the JSR-75 memory card under a home folder of the test's own. Works it by keys and commands
 * and reads the MIDlet's state through that class loader.
 */
public final class Phone {
    /**
     * Milliseconds any single waitUntil allows before it fails.
     */
    public static final long WAIT = 20000;

    public final File home;
    public final File card;
    private final NoUiDisplayComponent screen = new NoUiDisplayComponent();
    private Common emulator;

    public Phone(File home) {
        this.home = home;
        // MicroEmulator's memory card lives under the home; its roots are the folders in it, e.g.
        // card/e.
        this.card = new File(home, ".microemulator/filesystem");
    }

    /** A phone with a new, empty home folder. */
    public static Phone fresh() throws Exception {
        return new Phone(Files.createTempDirectory("phone").toFile());
    }

    /** Starts the MIDlet; the same home keeps RMS and the card from an earlier start. */
    public Phone start(String... args) throws Exception {
        // An earlier test's MIDlet ends first, while its own home is still set: what it is still
        // saving must not land in this phone's home. Its threads that never end (the upload
        // queue, a dialog's scroll loop) are given a second, not MicroEmulator's five.
        MIDletContext last = MIDletBridge.getMIDletContext();
        // The launcher is MicroEmulator's own and not a MIDlet that needs ending.
        if (last != null && !last.isLauncher()) {
            // A static setting, so it holds for every later ending.
            MIDletThread.graceTerminationPeriod = 1000;
            MIDletBridge.destroyMIDletContext(last);
            waitUntil("the last MIDlet's threads to end", () -> !MIDletThread.hasRunningThreads(last));
        }
        // Set only after the last MIDlet has ended, as the comment above requires.
        System.setProperty("user.home", home.getAbsolutePath());
        // MicroEmulator keeps the home it found first (RMS lives there): point it at this one.
        Field meHome = org.microemu.app.Config.class.getDeclaredField("meHome");
        meHome.setAccessible(true);
        meHome.set(null, null);
        emulator = new Common(new EmulatorContext() {
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return screen; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            public InputStream getResourceAsStream(String name) {
                // Resources come through the MIDlet's class, so they are found on its class
                // loader's classpath, target/classes.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) {
                // Only recorded; returning false means no link is opened. A Vector, because MIDlet
                // threads add to it while the test reads it.
                platformRequests.add(url);
                return false;
            }
        });
        // "--rms file" keeps record stores in files under the home, so a later start with the same
        // home reads them back; the --impl adds the JSR-75 file system.
        List<String> params = new ArrayList<String>(Arrays.asList("--rms", "file",
                "--impl", "org.microemu.cldc.file.FileSystem",
                "--appclasspath", new File("target/classes").getAbsolutePath()));
        params.addAll(Arrays.asList(args));
        // The MIDlet class goes last, after any extra arguments.
        params.add("midatec.MidaTec");
        emulator.initParams(params,
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                J2SEDevice.class);
        emulator.initMIDlet(true);
        return this;
    }

    /** The links the MIDlet asked the phone to open. */
    public final List<String> platformRequests = new Vector<String>();

    public MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    /** True once the MIDlet has ended and MicroEmulator's launcher has taken the phone. */
    public boolean ended() {
        // No context at all also counts as ended.
        return MIDletBridge.getMIDletContext() == null || MIDletBridge.getMIDletContext().isLauncher();
    }

    private DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public Displayable current() {
        try {
            return display().getCurrent();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * From a start to the main list: OK on the agreement (first start only), and Да on the
     * camera or file-API probe's warning where the phone lacks one of them.
     */
    public Phone toMainList() {
        waitUntil("a screen", () -> current() != null);
        // Only the first start shows the agreement, whose OK leads on.
        waitUntil("agreement or main list", () -> screen().equals("MainCanvas") || commands().contains("OK"));
        if (!screen().equals("MainCanvas")) {
            command("OK");
        }
        // A phone lacking the camera or file API shows a warning with Да before the main list.
        waitUntil("main list", () -> (screen().equals("MainCanvas") && commands().contains("Выход"))
                || commands().contains("Да"));
        if (!screen().equals("MainCanvas")) {
            command("Да");
        }
        waitUntil("main list commands", () -> screen().equals("MainCanvas") && commands().contains("Выход"));
        return this;
    }

    /** Simple class name of the current screen, or "" for none. */
    public String screen() {
        Displayable d = current();
        return d == null ? "" : d.getClass().getSimpleName();
    }

    /**
     * Polls every 50 ms until the condition holds, or fails after WAIT; a condition already true
     * returns at once.
     */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + WAIT;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(50);
        }
    }

    public Phone waitFor(final String screenClass) {
        // The message names the screen shown when the wait began.
        waitUntil(screenClass + " (now " + screen() + ")", () -> screenClass.equals(screen()));
        return this;
    }

    /** Waits for a screen whose title contains the text. */
    public Phone waitForTitle(final String text) {
        waitUntil("title " + text, () -> {
            Displayable d = current();
            return d != null && d.getTitle() != null && d.getTitle().contains(text);
        });
        return this;
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Labels of the commands on the current screen. */
    public List<String> commands() {
        List<String> labels = new ArrayList<String>();
        for (Command c : commandList()) {
            labels.add(c.getLabel());
        }
        return labels;
    }

    private List<Command> commandList() {
        List<Command> list = new ArrayList<Command>();
        // No screen or no UI for it yet gives an empty list.
        if (current() == null || display().getCurrentUI() == null) {
            return list;
        }
        Vector ui = display().getCurrentUI().getCommandsUI();
        for (int i = 0; i < ui.size(); i++) {
            list.add(((org.microemu.device.ui.CommandUI) ui.elementAt(i)).getCommand());
        }
        return list;
    }

    /** Chooses the command with this label on the current screen, as its soft key does. */
    public Phone command(final String label) {
        waitUntil("command " + label + " on " + screen(), () -> commands().contains(label));
        // Screens add their commands before their listener, and AlertController shows its dialog
        // before it takes the display; no person is that quick.
        waitUntil("a command listener", () -> {
            try {
                Field listener = Displayable.class.getDeclaredField("listener");
                listener.setAccessible(true);
                return listener.get(current()) != null;
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        });
        Object controller = field(current(), "listener");
        if (controller != null && controller.getClass().getSimpleName().equals("AlertController")) {
            waitUntil("the dialog's controller", () -> field(controller, "display") != null);
        }
        for (Command c : commandList()) {
            if (c.getLabel().equals(label)) {
                // Sent through the emulator's display, as a soft key press is, not straight to the
                // listener.
                display().commandAction(c, current());
                return this;
            }
        }
        throw new AssertionError("no command " + label);
    }

    /**
     * Presses a key code and holds it as long as a person does: the list moves on its 70 ms
     * timer and the grid's key thread looks every 50 ms, not on the press, and on a busy machine
     * later; a held key repeats only after a second.
     */
    public Phone key(int keyCode) {
        // 400 ms is below the one-second repeat delay, so one press moves once.
        return key(keyCode, 400);
    }

    /** Holds a key code down for ms, so that it repeats where the screen repeats keys. */
    public Phone key(int keyCode, long ms) {
        display().keyPressed(keyCode);
        // The hold starts once the phone has handled the press, so a pause of this JVM while the
        // press waits in the event queue cannot leave the screen's key timer no time to see it.
        CountDownLatch handled = new CountDownLatch(1);
        display().getDisplay().callSerially(handled::countDown);
        waitUntil("the key press to be handled", () -> handled.getCount() == 0);
        // Even with ms 0 the press has been handled before the release.
        sleep(ms);
        display().keyReleased(keyCode);
        // Gives the screen time to handle the release before the next step.
        sleep(100);
        return this;
    }

    /** Presses the key of a game action (Canvas.UP, Canvas.FIRE, ...). */
    public Phone game(int gameAction) {
        return key(keyCode(gameAction));
    }

    /** Holds the key of a game action down for ms. */
    public Phone hold(int gameAction, long ms) {
        return key(keyCode(gameAction), ms);
    }

    /**
     * The key code the emulated device maps to the game action.
     */
    public int keyCode(int gameAction) {
        return DeviceFactory.getDevice().getInputMethod().getKeyCode(gameAction);
    }

    public static final int FIRE = Canvas.FIRE, UP = Canvas.UP, DOWN = Canvas.DOWN,
            LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT;

    /** A class of the MIDlet, as its class loader has it. */
    public Class<?> type(String name) throws ClassNotFoundException {
        // Classes must come from the MIDlet's loader: the same class loaded by the test's loader
        // is a different class, and its statics are not the ones the MIDlet uses.
        return Class.forName(name, true, midlet().getClass().getClassLoader());
    }

    /** A static field of a MIDlet class, e.g. get("MidaTec", "sessionKey"). */
    public Object get(String className, String field) throws Exception {
        // className is relative to the package midatec, e.g. "ui.AlertDialog".
        Field f = type("midatec." + className).getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    /**
     * Sets a static field of a MIDlet class.
     */
    public void set(String className, String field, Object value) throws Exception {
        Field f = type("midatec." + className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Calls a static method of a MIDlet class with the given arguments. */
    public Object call(String className, String method, Object... args) throws Exception {
        for (Method m : type("midatec." + className).getDeclaredMethods()) {
            // The first method of that name and argument count is called; overloads with equal
            // counts are not told apart.
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(className + "." + method);
    }

    /** A field of a MIDlet object (or its superclasses), or null. */
    public static Object field(Object owner, String name) {
        // A null owner or a missing field gives null rather than an error.
        for (Class<?> c = owner == null ? null : owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (ReflectiveOperationException e) {
                // look in the superclass
            }
        }
        return null;
    }

    /** Adds a JPEG on the card to the list, as the picker's Выбрать does. */
    public void addPhoto(File jpeg) throws Exception {
        // A path relative to the card root, e.g. "e/photos/p0.jpg".
        String path = card.toURI().relativize(jpeg.toURI()).getPath();
        Object canvas = get("MainCanvas", "instance");
        for (Method m : canvas.getClass().getDeclaredMethods()) {
            if (m.getName().equals("addPhoto")) {
                // Calls every method named addPhoto with these seven arguments.
                m.invoke(canvas, null, null, path, jpeg.getName(), jpeg.getName(), jpeg.length(),
                        jpeg.lastModified());
            }
        }
    }

    /** Saves what the screen shows, for a person to look at. */
    public void screenshot(File png) throws Exception {
        display().repaint();
        // Lets the repaint reach the display image; with no image nothing is written.
        sleep(200);
        MutableImage image = screen.getDisplayImage();
        if (image != null) {
            ImageIO.write((BufferedImage) ((J2SEMutableImage) image).getImage(), "png", png);
        }
    }
}
