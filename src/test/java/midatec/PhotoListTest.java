package midatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/**
 * Jobs 7-10 and 12: the list and its keys, the photo menu, Настройки, Справка, Выход and the next
 * start. Photos come from the card through MainCanvas.addPhoto, as the picker's Выбрать adds them.
 */
public class PhotoListTest {

    /** Job 12: UP and DOWN wrap at both ends, a held key repeats, the scroll bar comes on. */
    @Test
    public void listKeysWrapAndRepeat() throws Exception {
        Phone phone = Phone.fresh().start().toMainList();
        addPhotos(phone, 6);
        // The last added photo is selected: index 5 of six.
        assertEquals(5, phone.get("ThumbnailList", "index"));
        assertEquals(Boolean.TRUE, phone.get("ThumbnailList", "scrollable"));
        // DOWN on the last entry wraps to the first, and UP on the first wraps back to the last.
        phone.game(Phone.DOWN);
        assertEquals(0, phone.get("ThumbnailList", "index"));
        phone.game(Phone.UP);
        assertEquals(5, phone.get("ThumbnailList", "index"));
        phone.game(Phone.UP);
        assertEquals(4, phone.get("ThumbnailList", "index"));
        // Held 1700 ms, the key repeats after the first second, so from 4 the index reaches 2 or
        // less.
        phone.hold(Phone.UP, 1700);
        assertTrue((Integer) phone.get("ThumbnailList", "index") <= 2);
    }

    /** Job 12: a window one pixel short of a whole extra row still takes the entry that fills it. */
    @Test
    public void listWindowOnePixelShortOfARow() throws Exception {
        Phone phone = Phone.fresh().start().toMainList();
        // ThumbnailList.height is taken as one row's height.
        int row = (Integer) phone.get("ThumbnailList", "height");
        // laid out as MainCanvas does at start, for a screen of four rows and a row less a pixel
        Constructor<?> layout = phone.type("midatec.ThumbnailList").getDeclaredConstructor(int.class, int.class);
        layout.setAccessible(true);
        // With a 40-pixel row this is 199 pixels; the constructor sets the static layout that
        // index and scrollable are read from.
        layout.newInstance(176, 5 * row - 1);
        addPhotos(phone, 5);
        // Five photos leave the last one selected, and the window scrolls because the fifth row
        // does not fit whole.
        assertEquals(4, phone.get("ThumbnailList", "index"));
        assertEquals(Boolean.TRUE, phone.get("ThumbnailList", "scrollable"));
    }

    /** Job 7: Удалить in the photo menu asks first; the clear key asks the same. */
    @Test
    public void menuDeleteAsksFirst() throws Exception {
        Phone phone = Phone.fresh().start().toMainList();
        addPhotos(phone, 3);
        // FIRE opens the menu of the selected photo, the last one added, p2.jpg.
        phone.game(Phone.FIRE).waitFor("List");
        assertEquals("p2.jpg", phone.current().getTitle());
        // Three DOWNs from the top line.
        menuItem(phone, 3);
        phone.waitForTitle("Удаление").command("Да").waitFor("MainCanvas");
        assertEquals(2, phone.call("ThumbnailList", "getSize"));
        // With p2.jpg gone, entry 1 is p1.jpg.
        assertEquals("p1.jpg", entry(phone, 1, "name"));
        phone.key(-8).waitForTitle("Удаление").command("Нет").waitFor("MainCanvas");
        assertEquals(2, phone.call("ThumbnailList", "getSize"));
    }

    /** Job 7: the photo's Настройки; more than 30 tags asks, and Да keeps the first 30. */
    @Test
    public void photoPropertiesTrimTags() throws Exception {
        Phone phone = Phone.fresh().start().toMainList();
        addPhotos(phone, 1);
        phone.game(Phone.FIRE).waitFor("List");
        menuItem(phone, 2);
        Form form = (Form) phone.waitFor("PhotoEditForm").current();
        ((TextField) item(form, "Название")).setString("Море");
        ((TextField) item(form, "Метки")).setString(tags(33));
        ((ChoiceGroup) form.get(2)).setSelectedIndex(0, true);
        ((ChoiceGroup) item(form, "Доступ")).setSelectedIndex(1, true);
        phone.command("Назад").waitForTitle("Предупреждение!").command("Да").waitFor("List");
        // tags(n) is "мобильное фото" and then t1 to t(n-1), n comma-separated tags: tags(3) is
        // "мобильное фото,t1,t2". Of 33, Да keeps the first 30.
        assertEquals(tags(30), entry(phone, 0, "tags"));
        assertEquals("Море", entry(phone, 0, "title"));
        assertEquals(Boolean.TRUE, entry(phone, 0, "shareToBlog"));
        assertEquals("friends", entry(phone, 0, "access"));
    }

    /** Job 8: every field is taken on Назад (with the 30-tag prompt) and shown again. */
    @Test
    public void settingsAreKeptAndShownAgain() throws Exception {
        Phone phone = Phone.fresh().start().toMainList();
        Form form = (Form) phone.command("Настройки").waitFor("SettingsForm").current();
        ((ChoiceGroup) item(form, "Я.ру")).setSelectedIndex(0, true);
        ((TextField) item(form, "Метки по умолчанию:")).setString(tags(31));
        ((ChoiceGroup) item(form, "Доступ")).setSelectedIndex(2, true);
        ((ChoiceGroup) item(form, "Автообновление")).setSelectedIndex(1, true);
        // 31 tags are one too many, so the same prompt comes.
        phone.command("Назад").waitForTitle("Предупреждение!").command("Да").waitFor("MainCanvas");
        assertEquals(tags(30), phone.get("MidaTec", "defaultTags"));
        form = (Form) phone.command("Настройки").waitFor("SettingsForm").current();
        assertTrue(((ChoiceGroup) item(form, "Я.ру")).isSelected(0));
        assertEquals(tags(30), ((TextField) item(form, "Метки по умолчанию:")).getString());
        assertEquals(2, ((ChoiceGroup) item(form, "Доступ")).getSelectedIndex());
        assertEquals(1, ((ChoiceGroup) item(form, "Автообновление")).getSelectedIndex());
    }

    /** Job 9: Справка scrolls with DOWN and UP, repeating while the key is held. */
    @Test
    public void helpScrolls() throws Exception {
        Phone phone = Phone.fresh().start().toMainList();
        Object help = phone.command("Справка").waitForTitle("Справка").current();
        assertEquals(0, Phone.field(help, "scrollOffset"));
        phone.hold(Phone.DOWN, 1500);
        int offset = (Integer) Phone.field(help, "scrollOffset");
        assertTrue("scrolled " + offset, offset >= 3);
        phone.game(Phone.UP);
        assertEquals(offset - 1, Phone.field(help, "scrollOffset"));
        phone.command("OK").waitFor("MainCanvas");
    }

    /** Job 9: two dialogs shown at once from two threads (a reply's alert, a screen's) both come up. */
    @Test
    public void twoDialogsShownAtOnce() throws Exception {
        Phone phone = Phone.fresh().start().toMainList();
        phone.command("Справка").waitForTitle("Справка");
        Class<?> type = phone.type("midatec.ui.AlertDialog");
        List<Thread> shows = new ArrayList<Thread>();
        for (Constructor<?> c : type.getConstructors()) {
            // Two dialogs from each seven-argument constructor, each shown on a thread of its own.
            for (int i = 0; c.getParameterCount() == 7 && i < 2; i++) {
                Object dialog = c.newInstance(phone.get("MainCanvas", "display"), "Сообщение", "Текст",
                        "OK", null, null, 0);
                shows.add(new Thread(() -> {
                    try {
                        type.getMethod("show").invoke(dialog);
                    } catch (ReflectiveOperationException e) {
                        throw new RuntimeException(e);
                    }
                }));
            }
        }
        shows.forEach(Thread::start);
        // Passes only when both show calls return.
        Phone.waitUntil("both dialogs shown", () -> !shows.get(0).isAlive() && !shows.get(1).isAlive());
    }

    /**
     * Job 10: Выход saves; the next start shows the same list and settings and takes up again the
     * upload that was queued (its file is gone by then, so it stops at the file check).
     */
    @Test
    public void exitSavesAndNextStartRestores() throws Exception {
        Phone phone = Phone.fresh().start().toMainList();
        File[] photos = addPhotos(phone, 3);
        Form form = (Form) phone.command("Настройки").waitFor("SettingsForm").current();
        ((ChoiceGroup) item(form, "Доступ")).setSelectedIndex(2, true);
        phone.command("Назад").waitFor("MainCanvas");
        phone.set("MidaTec", "sessionKey", "token");
        phone.set("UploadQueue", "currentId", 77);  // signed in, another upload on its way
        phone.game(Phone.FIRE).waitFor("List");
        // The menu's first line.
        menuItem(phone, 0);
        phone.waitFor("MainCanvas");
        assertEquals(Boolean.TRUE, entry(phone, 2, "queued"));
        File holiday = new File(photos[0].getParentFile(), "holiday-by-the-sea-in-summer-2026.jpg");
        Files.copy(photos[0].toPath(), holiday.toPath());
        phone.addPhoto(holiday);
        // This name is too long for the list, so its label ends in "...".
        assertTrue(((String) entry(phone, 3, "label")).endsWith("..."));  // cut to fit the list
        phone.command("Выход").waitForTitle("Выход").command("Да");
        Phone.waitUntil("the MIDlet to end", phone::ended);
        // Deleted after the exit, so the queued upload on the next start finds no file.
        assertTrue(photos[2].delete());

        Phone again = new Phone(phone.home).start();
        // The next start first shows a screen titled with the queued photo's name; Нет leads on to
        // the main list.
        again.waitForTitle("p2.jpg").command("Нет").waitFor("MainCanvas");
        assertTrue(again.commands().contains("Выход"));
        assertEquals(Arrays.asList("p0.jpg", "p1.jpg", "p2.jpg", holiday.getName()),
                Arrays.asList(entry(again, 0, "name"), entry(again, 1, "name"), entry(again, 2, "name"),
                        entry(again, 3, "name")));
        // Доступ choice 2, set before the exit, comes back as "private".
        assertEquals("private", again.get("MidaTec", "defaultAccess"));
    }

    /** Job 6: a photo of 3 MB or more is not sent; the warning offers to remove it. */
    @Test
    public void photoOfThreeMegabytesIsRefused() throws Exception {
        Phone phone = Phone.fresh().start().toMainList();
        File big = new File(phone.card, "e/big.jpg");
        // 3 << 20 is 3,145,728 bytes, exactly 3 MB.
        Files.write(big.toPath(), new byte[3 << 20]);
        phone.addPhoto(big);
        phone.set("MidaTec", "sessionKey", "token");
        phone.game(Phone.FIRE).waitFor("List");
        menuItem(phone, 0);
        phone.waitForTitle("Предупреждение!").command("Да").waitFor("MainCanvas");
        assertEquals(0, phone.call("ThumbnailList", "getSize"));
        // The refused photo is removed from the list and left out of the queue.
        assertEquals(Boolean.FALSE, phone.call("UploadQueue", "hasWork"));
    }

    // ---- helpers ----
    /** Writes n JPEGs to the card and adds them to the list as the picker's Выбрать does. */
    private static File[] addPhotos(Phone phone, int n) throws Exception {
        File dir = new File(phone.card, "e/photos");
        dir.mkdirs();
        File[] files = new File[n];
        for (int i = 0; i < n; i++) {
            files[i] = new File(dir, "p" + i + ".jpg");
            // A blank 64 x 48 JPEG.
            ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", files[i]);
            phone.addPhoto(files[i]);
        }
        return files;
    }

    /** Picks the n-th line of the photo menu with the keys. */
    private static void menuItem(Phone phone, int n) {
        for (int i = 0; i < n; i++) {
            phone.game(Phone.DOWN);
        }
        phone.game(Phone.FIRE);
    }

    /**
     * The form item with exactly this label.
     */
    private static Item item(Form form, String label) {
        for (int i = 0; i < form.size(); i++) {
            if (label.equals(form.get(i).getLabel())) {
                return form.get(i);
            }
        }
        throw new AssertionError("no item " + label);
    }

    /**
     * Reads a public field of the list's entry at index.
     */
    private static Object entry(Phone phone, int index, String name) throws Exception {
        Object entry = phone.call("ThumbnailList", "getEntry", index);
        // getField finds public fields only, unlike Phone.field.
        return entry.getClass().getField(name).get(entry);
    }

    /**
     * A tag list of n tags, starting with the default one.
     */
    private static String tags(int n) {
        StringBuffer sb = new StringBuffer("мобильное фото");
        for (int i = 1; i < n; i++) {
            sb.append(",t").append(i);
        }
        return sb.toString();
    }
}
