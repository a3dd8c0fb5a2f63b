package midatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

import org.junit.Test;

/**
 * Job 2: Фото, then FIRE saves the shot in the chosen folder, adds it to the list and offers the
 * upload; on a phone with MMAPI's snapshot only and on one with JSR-234, where * and # zoom.
 */
public class CameraTest {

    @Test
    public void snapshotPhoneSavesTheShot() throws Exception {
        // With camera.jsr234 "false" the phone has the MMAPI snapshot only, so cameraSupported
        // reads false.
        Phone phone = viewfinder("false");
        assertEquals(Boolean.FALSE, phone.get("MidaTec", "cameraSupported"));
        shoot(phone);
    }

    @Test
    public void jsr234PhoneZoomsAndSavesTheShot() throws Exception {
        Phone phone = viewfinder("true");
        assertEquals(Boolean.TRUE, phone.get("MidaTec", "cameraSupported"));
        assertEquals(Boolean.TRUE, phone.get("MidaTec", "imageProcessingSupported"));
        // Each * and # press zooms by one step, and the title shows the new factor.
        phone.key('*').waitForTitle(" - 2x");
        phone.key('#').waitForTitle(" - 1x");
        shoot(phone);
    }

    /** A camera that refuses the asked encoding and its default one still gives "encoding=jpeg". */
    @Test
    public void snapshotFallsBackToJpeg() throws Exception {
        Phone phone = viewfinder("false");
        Field field = phone.type("midatec.CaptureCanvas").getDeclaredField("videoControl");
        field.setAccessible(true);
        VideoControl camera = (VideoControl) field.get(phone.current());
        field.set(phone.current(), Proxy.newProxyInstance(camera.getClass().getClassLoader(),
                new Class<?>[] {VideoControl.class}, (proxy, method, args) -> {
                    // Every getSnapshot encoding but "encoding=jpeg" is refused, so the shot is
                    // taken only if the canvas falls back to it.
                    if (method.getName().equals("getSnapshot") && !"encoding=jpeg".equals(args[0])) {
                        throw new MediaException("Unsupported: " + args[0]);
                    }
                    try {
                        return method.invoke(camera, args);
                    } catch (InvocationTargetException e) {
                        // Rethrows the camera's own exception, so the canvas gets the
                        // MediaException rather than a wrapped one.
                        throw e.getCause();
                    }
                }));
        shoot(phone);
    }

    /** FIRE pressed again while a 12-megapixel shot is taken takes no second one, on both phones. */
    @Test
    public void doubleFireTakesOneShot() throws Exception {
        for (String jsr234 : new String[] {"false", "true"}) {
            // A 4000 x 3000 shot is 12 million pixels, slow enough that the second FIRE arrives
            // while it is still being taken.
            Phone phone = viewfinder(jsr234, "encoding=jpeg&width=4000&height=3000");
            phone.key(phone.keyCode(Phone.FIRE), 0).key(phone.keyCode(Phone.FIRE), 0);
            Phone.waitUntil("the shot", () -> listed(phone) > 0);
            // Gives a second shot, if one were taken, time to reach the list before the count is
            // checked.
            Phone.sleep(3000);
            assertEquals(jsr234, 1, listed(phone));
            assertFalse(jsr234, "Ошибка!".equals(phone.current().getTitle()));
        }
    }

    /** A phone without the file API keeps the shot in RMS: a shot too big for it is not listed. */
    @Test
    public void shotTheRecordStoreCannotHoldIsReported() throws Exception {
        // 800 x 600 is 480,000 pixels, stored uncompressed in a BMP.
        Phone phone = viewfinder("false", "encoding=bmp&width=800&height=600");
        phone.set("MidaTec", "fileApiState", (byte) -1);
        phone.game(Phone.FIRE).waitForTitle("Ошибка!");
        assertEquals(0, phone.call("ThumbnailList", "getSize"));
    }

    /**
     * The default encodings list 640 x 480 first, which is the size shoot expects.
     */
    private static Phone viewfinder(String jsr234) throws Exception {
        return viewfinder(jsr234,
                "encoding=jpeg&width=640&height=480 encoding=jpeg&width=320&height=240");
    }

    /** A phone of the kind, its card folder e/photos/ chosen, showing the started camera. */
    private static Phone viewfinder(String jsr234, String encodings) throws Exception {
        // Set before the phone starts, so the started phone is of this kind.
        System.setProperty("video.snapshot.encodings", encodings);
        System.setProperty("camera.jsr234", jsr234);
        Phone phone = Phone.fresh().start().toMainList();
        assertEquals(Boolean.TRUE, phone.get("MidaTec", "snapshotSupported"));
        // mkdir returns true only for a new folder; each fresh phone has an empty card.
        assertTrue(new File(phone.card, "e/photos").mkdir());
        phone.set("MidaTec", "photoDirectory", "e/photos/");
        phone.command("Фото").waitFor("CaptureCanvas");
        // FIRE is pressed only once the player is STARTED.
        Phone.waitUntil("the camera started", () -> {
            Object player = Phone.field(phone.current(), "player");
            return player != null && ((Player) player).getState() == Player.STARTED;
        });
        return phone;
    }

    /**
     * FIRE, then exactly one 640 x 480 file in e/photos/, one list entry and the three upload
     * choices.
     */
    private static void shoot(Phone phone) throws Exception {
        phone.game(Phone.FIRE).waitFor("PhotoUploadCanvas");
        File[] shots = new File(phone.card, "e/photos").listFiles();
        assertEquals(1, shots.length);
        BufferedImage shot = ImageIO.read(shots[0]);
        // The shot has the first listed encoding's size.
        assertEquals(640, shot.getWidth());
        assertEquals(480, shot.getHeight());
        assertEquals(1, phone.call("ThumbnailList", "getSize"));
        assertEquals(Arrays.asList("Да, загрузить", "Загрузить потом", "Дополнительно..."),
                Arrays.asList((String[]) Phone.field(phone.current(), "optionLabels")));
    }

    /** How many photos the list holds. */
    private static int listed(Phone phone) {
        try {
            return ((Vector) phone.get("ThumbnailList", "items")).size();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

}
