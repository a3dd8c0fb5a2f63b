package midatec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.util.MIDletTimer;

import stubs.service.PhotoService;

/** Jobs 5, 6 and 11 against the photo service stand-in: sign in, upload, the service check. */
public class ServiceTest {
    private PhotoService service;
    private File uploads;
    private Phone phone;

    @Before
    public void startService() throws Exception {
        Properties settings = new Properties();
        try (Reader in = new InputStreamReader(new FileInputStream("stubs/service.properties"),
                StandardCharsets.UTF_8)) {
            settings.load(in);
        }
        // Each test gets an empty upload folder, so listing its files sees only that test's
        // uploads.
        uploads = Files.createTempDirectory("uploads").toFile();
        settings.setProperty("upload_dir", uploads.getPath());
        // Credentials of several RSA blocks, chained by XOR.
        settings.setProperty("password", new String(new char[30]).replace("\0", "se(r)et"));
        service = new PhotoService(settings);
        // The service serves on its own thread until stopService stops it after each test.
        new Thread(service).start();
        phone = Phone.fresh().start().toMainList();
    }

    @After
    public void stopService() throws Exception {
        service.stop();
    }

    private void signIn(String password) {
        phone.waitFor("LoginForm");
        Form form = (Form) phone.current();
        ((TextField) form.get(0)).setString(service.settings.getProperty("login"));
        ((TextField) form.get(1)).setString(password);
        phone.command("OK");
    }

    /** Waits for an AlertDialog that lays out this text. */
    private void dialogText(String contains) {
        final StringBuilder text = new StringBuilder();
        Phone.waitUntil("a dialog with " + contains, () -> {
            // Start over on every poll, or text from an earlier poll would stay in front of the
            // new text.
            text.setLength(0);
            Object lines = Phone.field(phone.current(), "lines");
            // A screen with no lines field is not a laid-out dialog yet, so keep waiting.
            if (lines == null) {
                return false;
            }
            for (Object line : (Vector<?>) lines) {
                text.append(' '); // lines break at a space, which the layout drops
                for (Object segment : (Vector<?>) line) {
                    Object t = Phone.field(segment, "text");
                    // A segment with no text adds nothing, where appending null would add the word
                    // null.
                    text.append(t == null ? "" : t);
                }
            }
            return text.toString().contains(contains);
        });
    }

    /**
     * The requests' timers that are not cancelled, as MicroEmulator keeps them: named after the
     * constructor that made them. The main list's own key timer is started at about the time the
     * list shows, so it is not counted.
     */
    private static int timers() throws Exception {
        Field midlets = MIDletTimer.class.getDeclaredField("midlets");
        midlets.setAccessible(true);
        // MIDletTimer keeps one map of timers per MIDlet context; a missing map for this context
        // counts as no timers.
        Map<?, ?> timers = (Map<?, ?>) ((Map<?, ?>) midlets.get(null)).get(MIDletBridge.getMIDletContext());
        int count = 0;
        for (Object timer : timers == null ? Collections.emptySet() : timers.keySet()) {
            // A timer with no name gives the text null, which never matches.
            count += String.valueOf(Phone.field(timer, "name")).startsWith("midatec.api.HttpTask") ? 1 : 0;
        }
        return count;
    }

    /** Does what should not wait long on a thread of its own, and gives it as long as a screen. */
    private static void soon(String what, Runnable action) {
        Thread thread = new Thread(action);
        thread.start();
        Phone.waitUntil(what, () -> !thread.isAlive());
    }

    @Test
    public void wrongPasswordIsReportedAndNoTokenKept() throws Exception {
        // Counted before the requests, so timers that already run cancel out of the comparison.
        int timers = timers();
        phone.command("Авторизация");
        signIn("wrong");
        dialogText("Пожалуйста, проверьте логин и пароль");
        // An empty session key means no token was stored.
        assertEquals("", phone.get("MidaTec", "sessionKey"));
        // The key and token requests are over, and their timers with them.
        assertEquals(timers, timers());
    }

    /** OK while an upload holds the queue: the wait shows at once, the sign-in follows the upload. */
    @Test
    public void signInWaitsForTheQueueWithoutHoldingTheScreen() throws Exception {
        phone.command("Авторизация").waitFor("LoginForm");
        // Setting 1 holds the queue as an upload would; setting -1 later releases it.
        phone.set("UploadQueue", "currentId", 1);
        // soon fails unless OK returns while the queue is still held.
        soon("OK to come back", () -> signIn(service.settings.getProperty("password")));
        dialogText("Пожалуйста, подождите");
        // The queue is freed only after the wait shows, so the sign-in must go on by itself.
        phone.set("UploadQueue", "currentId", -1);
        Phone.waitUntil("the token", () -> {
            try {
                return service.accountToken().equals(phone.get("MidaTec", "sessionKey"));
            } catch (Exception e) {
                // The condition cannot throw checked exceptions, so they are rethrown unchecked.
                throw new RuntimeException(e);
            }
        });
    }

    /** Runs a POST through the phone's HttpTask, as ApiClient makes one, and waits for its end. */
    @SuppressWarnings("unchecked")
    private Object post(String url, boolean socket, Object... parts) throws Exception {
        Object params = phone.type("midatec.api.RequestParams").getConstructor().newInstance();
        Collections.addAll((Vector<Object>) Phone.field(params, "formParts"), parts);
        // Only the first public constructor is used, so HttpTask must keep taking method, url,
        // socket, params, 3 and null in this order.
        Object task = phone.type("midatec.api.HttpTask").getConstructors()[0]
                .newInstance("POST", url, socket, params, 3, null);
        // The task runs as a Runnable, and this call waits until its run ends.
        soon("the request to end", (Runnable) task);
        return task;
    }

    private Object part(Object... args) throws Exception {
        // FormPart constructors are told apart by argument count only.
        for (Constructor<?> c : phone.type("midatec.api.FormPart").getConstructors()) {
            if (c.getParameterCount() == args.length) {
                return c.newInstance(args);
            }
        }
        throw new NoSuchMethodException("FormPart");
    }

    /** A body of several buffers over HttpConnection, as the token request goes, arrives whole. */
    @Test
    public void httpPostSendsTheWholeBody() throws Exception {
        // 4000 times "море " is 20000 characters and 36000 UTF-8 bytes (9 per word), so the body
        // spans several buffers.
        String title = new String(new char[4000]).replace("\0", "море ");
        Object image = phone.type("midatec.CachedFile").getConstructor(long.class, byte[].class)
                .newInstance(0L, new byte[] {1, 2, 3});
        // socket is false here and true in the unreadable-file test.
        Object task = post("http://upload.example:8000/post/", false, part("image", "sea.jpg", image),
                part("token", service.accountToken()), part("title", title));
        assertEquals(200, Phone.field(task, "statusCode"));
        // The service keeps the form fields beside the upload, in a file ending -sea.jpg.txt.
        File stored = uploads.listFiles((dir, name) -> name.endsWith("-sea.jpg.txt"))[0];
        // The title followed by a newline matches only if the body arrived to its last byte.
        assertTrue(new String(Files.readAllBytes(stored.toPath()), StandardCharsets.UTF_8)
                .contains("title=" + title + "\n"));
    }

    /** A photo whose stream cannot be opened ends the upload with an error, not a wait forever. */
    @Test
    public void uploadOfAnUnreadableFileEndsInAnError() throws Exception {
        Object photo = phone.type("midatec.CachedFile")
                .getConstructor(String.class, long.class, int.class, InputStream.class)
                .newInstance("c/sea.jpg", 0L, 100, null);
        Object task = post("http://upload.example:8000/post/", true, part("image", "sea.jpg", photo),
                part("token", service.accountToken()));
        // The task reports 500 for the failed upload; a hang would make soon time out instead.
        assertEquals(500, Phone.field(task, "statusCode"));
    }

    @Test
    public void sendSignsInUploadsThenShowsTheNews() throws Exception {
        // A new TYPE_INT_RGB image is all black; only its bytes are compared later.
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        File jpeg = new File(phone.card, "c/photo.jpg");
        ImageIO.write(image, "jpg", jpeg);
        phone.addPhoto(jpeg);
        Object entry = phone.call("ThumbnailList", "getEntry", 0);
        entry.getClass().getField("title").set(entry, "Закат");
        entry.getClass().getField("tags").set(entry, "море, лето");
        // Kept now because the entry leaves the list, and its progress is read afterwards through
        // this reference.
        Object item = ((Vector<?>) phone.get("ThumbnailList", "items")).get(0);

        // FIRE on the entry opens the photo menu; its first item is Отправить.
        phone.game(Phone.FIRE).waitFor("List").game(Phone.FIRE);
        signIn(service.settings.getProperty("password"));

        // Two files: the photo and the .txt file with its form fields.
        Phone.waitUntil("the upload", () -> uploads.list().length == 2);
        Phone.waitUntil("the entry to leave the list", () -> {
            try {
                return ((Vector<?>) phone.get("ThumbnailList", "items")).isEmpty();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertEquals(service.accountToken(), phone.get("MidaTec", "sessionKey"));
        // The password is cleared once the token is kept.
        assertEquals("", phone.get("MidaTec", "password"));
        assertEquals(Integer.valueOf(100), Phone.field(item, "progress"));
        File stored = uploads.listFiles((dir, name) -> name.endsWith("-photo.jpg"))[0];
        assertArrayEquals(Files.readAllBytes(jpeg.toPath()), Files.readAllBytes(stored.toPath()));
        String fields = new String(Files.readAllBytes(new File(stored.getPath() + ".txt").toPath()),
                StandardCharsets.UTF_8);
        // The fields must come in this order, each ending in a newline, with access_type taken
        // from the default access.
        assertTrue(fields, fields.contains("title=Закат\ntags=море, лето\naccess_type="
                + phone.get("MidaTec", "defaultAccess") + "\n"));

        // The list is empty: the service check brings the stand-in's news.
        dialogText(service.settings.getProperty("news_text"));
    }

    @Test
    public void newerMinVersionRequiresTheUpdate() throws Exception {
        service.settings.setProperty("news_text", "");
        service.settings.setProperty("min_app_version", "102");
        phone.call("MainCanvas", "requestStartupIfEmpty");
        dialogText("1.02"); // the update prompt names the version offered
        // Declining the update brings the notice that it is required.
        phone.command("Нет");
        dialogText("необходимо обновить версию");
        phone.command("Обновить");
        // Обновить ends the MIDlet after a platform request for the download.
        Phone.waitUntil("the MIDlet to end", phone::ended);
        String link = service.settings.getProperty("download_link");
        // The request must start with the link less its last four characters, then a dash: app.jad
        // gives app-.
        assertTrue(phone.platformRequests.toString(),
                phone.platformRequests.get(0).startsWith(link.substring(0, link.length() - 4) + "-"));
    }
}
