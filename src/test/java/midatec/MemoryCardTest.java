package midatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/**
 * Jobs 3 and 4 on MicroEmulator's memory card: adding a photo from the card (the folder asked for
 * first), and choosing the folder in Настройки, where a root folder is refused.
 */
public class MemoryCardTest {

    @Test
    public void addsAPhotoFromASubfolderAfterChoosingTheFolder() throws Exception {
        Phone phone = Phone.fresh();
        File photos = new File(phone.card, "e/Photos");
        new File(photos, "sub").mkdirs();
        jpeg(new File(photos, "a.jpg"), Color.BLUE, null);
        File b = jpeg(new File(photos, "sub/b.jpg"), Color.BLUE, Color.RED);
        phone.start().toMainList();

        // No folder yet: Добавить warns, and OK leads to the folder list, then to the picker.
        phone.command("Добавить").waitFor("AlertDialog").command("OK");
        phone.waitFor("List");
        // Each open waits for a new List, so the next name is looked for in the subfolder's list.
        open(phone, "e/");
        open(phone, "Photos/");
        phone.command("OK").waitFor("FileBrowser2");
        assertEquals("e/Photos/", phone.get("MidaTec", "photoDirectory"));
        Object grid = Phone.field(phone.current(), "grid");
        assertEquals(Arrays.asList("..", "sub/", "a.jpg"), names(grid));
        // a.jpg has no EXIF thumbnail: the whole picture is scaled.
        assertEquals(Color.BLUE, colour(image(grid, 2)));

        // RIGHT moves from ".." to "sub/", and FIRE opens it.
        phone.game(Phone.RIGHT);
        phone.game(Phone.FIRE);
        Phone.waitUntil("the subfolder", () -> names(Phone.field(phone.current(), "grid")).contains("b.jpg"));
        Object sub = Phone.field(phone.current(), "grid");
        // b.jpg's EXIF thumbnail is red, its picture blue.
        assertEquals(Color.RED, colour(image(sub, 1)));
        // The second LEFT leaves the grid on its first entry: it does not wrap.
        phone.game(Phone.LEFT);
        phone.game(Phone.LEFT);
        assertEquals(0, Phone.field(phone.current(), "index"));
        phone.game(Phone.RIGHT);
        // Назад returns to the grid without adding; the next FIRE opens the same entry again.
        phone.game(Phone.FIRE).waitFor("PhotoViewCanvas").command("Назад").waitFor("FileBrowser2");
        phone.game(Phone.FIRE).waitFor("PhotoViewCanvas").command("Выбрать").waitFor("MainCanvas");

        Object entry = phone.call("ThumbnailList", "getEntry", 0);
        assertEquals("e/Photos/sub/b.jpg", Phone.field(entry, "filePath"));
        assertEquals(b.length(), Phone.field(entry, "sizeBytes"));
        // Both are compared in whole seconds, so a stored time without milliseconds still matches.
        assertEquals(b.lastModified() / 1000, ((Long) Phone.field(entry, "timestamp")) / 1000);
        assertEquals(Color.BLUE, colour((Image) Phone.field(entry, "thumbnail")));

        // On the next start the list's thumbnail is read back from the card.
        Phone.sleep(1000);
        Phone again = new Phone(phone.home).start().toMainList();
        // The list thumbnail is now red from the EXIF rather than the blue scaled picture; colour
        // returns the Color constants, so == compares them.
        Phone.waitUntil("the list thumbnail from EXIF", () -> colour(thumbnail(again)) == Color.RED);
    }

    @Test
    public void settingsFolderChoiceRefusesTheRoot() throws Exception {
        Phone phone = Phone.fresh();
        new File(phone.card, "c/Photos").mkdirs();
        phone.start().toMainList();
        phone.command("Настройки").waitFor("SettingsForm");
        StringItem folder = (StringItem) phone.get("SettingsForm", "defaultFolderItem");
        assertEquals("<не выбрано>", folder.getText());
        choose(folder);
        phone.waitFor("List");
        assertTrue(phone.commands().containsAll(Arrays.asList("OK", "Назад")));

        open(phone, "c/");
        // The root "c/" is refused with a dialog, and photoDirectory stays "".
        phone.command("OK").waitFor("AlertDialog").command("OK");
        assertEquals("", phone.get("MidaTec", "photoDirectory"));
        phone.waitFor("List");
        open(phone, "Photos/");
        phone.command("OK").waitFor("SettingsForm");
        assertEquals("c/Photos/", phone.get("MidaTec", "photoDirectory"));
        assertEquals("c/Photos/", folder.getText());
    }

    /**
     * The folder was removed from the card after it was chosen: Добавить asks for one again and
     * leaves no file connection open.
     */
    @Test
    public void removedFolderIsAskedForAgainWithNoFileLeftOpen() throws Exception {
        Phone phone = Phone.fresh().start().toMainList();
        phone.set("MidaTec", "photoDirectory", "e/Photos/");
        // Counted before Добавить, so a connection left open by the folder check shows as a
        // difference.
        int open = openFiles();
        phone.command("Добавить").waitFor("AlertDialog");
        assertEquals(open, openFiles());
    }

    /** File connections MicroEmulator's memory card has open. */
    private static int openFiles() {
        Object card = org.microemu.microedition.ImplFactory.getCGFImplementation("file:///");
        return ((java.util.List<?>) Phone.field(card, "openConnection")).size();
    }

    /** A file the phone cannot show gets its error in the preview, and no Выбрать to add it. */
    @Test
    public void previewOfABrokenFileOffersNoSelect() throws Exception {
        Phone phone = Phone.fresh();
        File photos = new File(phone.card, "e/Photos");
        photos.mkdirs();
        // Three bytes that no image decoder reads as a picture.
        Files.write(new File(photos, "bad.jpg").toPath(), new byte[] {1, 2, 3});
        phone.start().toMainList();
        phone.set("MidaTec", "photoDirectory", "e/Photos/");
        phone.command("Добавить").waitFor("FileBrowser2");
        Phone.waitUntil("the grid", () -> names(Phone.field(phone.current(), "grid")).contains("bad.jpg"));
        phone.game(Phone.RIGHT);
        Object preview = phone.game(Phone.FIRE).waitFor("PhotoViewCanvas").current();
        Phone.waitUntil("the error", () -> Integer.valueOf(2).equals(Phone.field(preview, "state")));
        assertEquals(Arrays.asList("Назад"), phone.commands());
        phone.command("Назад").waitFor("FileBrowser2");
    }

    /** A JPEG of one colour; with a thumbnail colour, an Exif APP1 whose IFD1 holds a JPEG thumbnail. */
    private static File jpeg(File file, Color colour, Color thumbnail) throws Exception {
        byte[] main = encode(320, 240, colour);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The first two bytes of main are the JPEG SOI marker; the APP1 goes right after it.
        out.write(main, 0, 2);
        if (thumbnail != null) {
            byte[] thumb = encode(160, 120, thumbnail);
            // TIFF layout: 8-byte header pointing at IFD0 at 8; IFD0 has 0 entries and points at
            // IFD1 at 8 + 2 + 4 = 14; IFD1 has 2 entries, 2 + 2 x 12 bytes, then a 4-byte zero,
            // ending at 14 + 30 = 44, where the thumbnail starts. Tags 513 and 514 hold its offset
            // 44 and its length as LONGs.
            ByteBuffer tiff = ByteBuffer.allocate(44 + thumb.length)
                    .put("MM".getBytes()).putShort((short) 42).putInt(8)
                    .putShort((short) 0).putInt(14)
                    .putShort((short) 2)
                    .putShort((short) 513).putShort((short) 4).putInt(1).putInt(44)
                    .putShort((short) 514).putShort((short) 4).putInt(1).putInt(thumb.length)
                    .putInt(0).put(thumb);
            // The APP1 length counts its own 2 length bytes, the 6-byte "Exif\0\0" and the TIFF
            // data, but not FF E1; with a 1000-byte thumbnail this is 2 + 6 + 1044 = 1052, and it
            // must fit in 16 bits.
            int length = 2 + 6 + tiff.capacity();
            out.write(new byte[] {(byte) 0xFF, (byte) 0xE1, (byte) (length >> 8), (byte) length});
            out.write("Exif\0\0".getBytes());
            out.write(tiff.array());
        }
        // The rest of main after its SOI.
        out.write(main, 2, main.length - 2);
        Files.write(file.toPath(), out.toByteArray());
        return file;
    }

    /**
     * A one-colour width x height picture as JPEG bytes.
     */
    private static byte[] encode(int width, int height, Color colour) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(colour);
        g.fillRect(0, 0, width, height);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** The colour at the middle of an image: red, blue, or null for neither. */
    private static Color colour(Image image) {
        if (image == null) {
            return null;
        }
        int[] rgb = new int[1];
        // The middle pixel keeps away from the edges.
        image.getRGB(rgb, 0, 1, image.getWidth() / 2, image.getHeight() / 2, 1, 1);
        int red = rgb[0] >> 16 & 0xFF, blue = rgb[0] & 0xFF;
        // JPEG shifts a pure colour a little, so ranges are used rather than exact values.
        return red > 150 && blue < 100 ? Color.RED : blue > 150 && red < 100 ? Color.BLUE : null;
    }

    /**
     * The first list entry's thumbnail, or null while the list has none, so a wait keeps polling
     * instead of failing.
     */
    private static Image thumbnail(Phone phone) {
        try {
            return (Image) Phone.field(phone.call("ThumbnailList", "getEntry", 0), "thumbnail");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The grid's names, or none before it has read its folder.
     */
    private static java.util.List<String> names(Object grid) {
        String[] names = (String[]) Phone.field(grid, "names");
        return names == null ? Arrays.asList() : Arrays.asList(names);
    }

    /** The grid's thumbnail of entry i, once its loader has made it. */
    private static Image image(Object grid, int i) {
        // The loader fills images after the grid shows, so wait for this one.
        Phone.waitUntil("thumbnail " + i, () -> ((Image[]) Phone.field(grid, "images"))[i] != null);
        return ((Image[]) Phone.field(grid, "images"))[i];
    }

    /** Selects the folder list's entry and presses FIRE; waits for the next list. */
    private static void open(Phone phone, String name) {
        List list = (List) phone.current();
        // No break: if the name is missing the selection is left as it is.
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(name)) {
                list.setSelectedIndex(i, true);
            }
        }
        phone.game(Phone.FIRE);
        // The next folder list is also a List, so it is told apart from this one by identity.
        Phone.waitUntil("folder " + name, () -> phone.current() != list && phone.screen().equals("List"));
    }

    /** The folder item's command, called as MicroEmulator calls an item's commands. */
    private static void choose(StringItem item) {
        // Only the item's first command is called.
        Vector commands = (Vector) Phone.field(item, "commands");
        ((ItemCommandListener) Phone.field(item, "commandListener")).commandAction((Command) commands.get(0), item);
    }

}
