/*
 * MIDlet entry point that holds the application-wide settings and capability flags as static
 * fields, and loads images for thumbnails. loadImage chooses between a given image, the EXIF
 * thumbnail of a cached file, camera scaling and a full decode. It then sizes the result with
 * computeSize and scales it with scaleBitmap. The static outOfMemory flag records whether memory
 * ran out along the way and steers the fallbacks. startApp builds the main canvas and splash
 * screen on the first start, and showAlert attaches alerts to the login form while a login is in
 * progress.
 */
package midatec;

import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import midatec.exif.ExifThumbnail;

public final class MidaTec extends MIDlet {
    public static MidaTec instance;
    public static MainCanvas canvas = null;
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static boolean probeFileApi;
    public static byte fileApiState;
    public static boolean snapshotSupported;
    public static boolean cameraSupported;
    public static boolean imageProcessingSupported;
    public static int encodingIndex;
    public static String defaultTags;
    public static boolean defaultShareToBlog;
    public static String photoDirectory;
    public static String defaultAccess;
    public static boolean autoUpdate;
    public static volatile String login;
    public static volatile String password;
    public static int credentialsHash;
    public static String sessionKey;
    public static int loginErrorCode;
    public static SettingsStore settings;
    public static int warningsAccepted;
    public static volatile boolean outOfMemory;
    /**
     * True until the first startApp, which separates a fresh launch from a resume.
     */
    private boolean firstStart;

    public MidaTec() {
        instance = this;
        warningsAccepted = 0;
        loginErrorCode = -1;
        sessionKey = "";
        photoDirectory = "";
        defaultTags = "мобильное фото";
        defaultShareToBlog = false;
        defaultAccess = UploadStrings.accessValues[0];
        autoUpdate = true;
        encodingIndex = 0;
        probeFileApi = true;
        fileApiState = -1;
        snapshotSupported = false;
        cameraSupported = false;
        firstStart = true;
        login = "";
        password = "";
        credentialsHash = 0;
        settings = new SettingsStore();
    }

    /**
     * Either source or cache supplies the picture, and a given source is only scaled. Returns null
     * when there is nothing to load or memory runs out; in that case it runs a garbage collection
     * and pauses briefly first.
     */
    public static Image loadImage(Image source, CachedFile cache, int destWidth, int destHeight,
                                  int maxW, int maxH) {
        outOfMemory = false;
        Image decoded = null;
        boolean skipDecode = false;
        Object[] decodeResult;

        if (source == null && cache != null) {
            // The EXIF thumbnail becomes the bitmap only when it is larger than the target box. A
            // smaller one is kept as a fallback for when decoding fails.
            decodeResult = decodeAndCheck(cache, destWidth, destHeight, maxW, maxH);
            decoded = (Image) decodeResult[0];
            skipDecode = ((Boolean) decodeResult[1]).booleanValue();
        }

        Image bitmap = skipDecode ? decoded : source;

        try {
            // With image processing supported, camera scaling is tried first; if it and the
            // thumbnail both fail, the full file is decoded, unless memory already ran out.
            if (bitmap == null && cache != null && imageProcessingSupported) {
                bitmap = CameraCapture.scaleImage(destWidth, destHeight, cache, maxW, maxH);
                if (bitmap == null) {
                    bitmap = decoded;
                    if (bitmap == null && !outOfMemory) {
                        cache.reopen();
                        byte[] data = cache.getData();
                        return scaleBitmap(Image.createImage(data, 0, data.length),
                                destWidth, destHeight, maxW, maxH);
                    }
                }
                // Here the fallback thumbnail is returned without going through scaleBitmap.
                return bitmap;
            }

            if (bitmap == null && cache != null) {
                try {
                    cache.reopen();
                    byte[] data = cache.getData();
                    bitmap = Image.createImage(data, 0, data.length);
                } catch (OutOfMemoryError oom) {
                    outOfMemory = true;
                    bitmap = decoded;
                } catch (Throwable t) {
                    bitmap = decoded;
                    // A failure other than running out of memory, with no thumbnail to fall back
                    // on, is also flagged as out of memory.
                    if (bitmap == null) outOfMemory = true;
                }
            }

            return scaleBitmap(bitmap, destWidth, destHeight, maxW, maxH);
        } catch (OutOfMemoryError e) {
            outOfMemory = true;
            System.gc();
            try { Thread.sleep(150L); } catch (Exception ex) { /* ignore */ }
        } catch (Throwable t) {
            // ignore
        }
        return null;
    }

    private static Image scaleBitmap(Image source, int destWidth, int destHeight, int maxW, int maxH) {
        if (source == null) return null;
        // Clears the flag, so after a successful scale it reads false even if an earlier full
        // decode ran out of memory.
        outOfMemory = false;

        int w = source.getWidth();
        int h = source.getHeight();
        Offset size = computeSize(destWidth, destHeight, maxW, maxH, w, h);

        Image result = Image.createImage(size.dx, size.dy);
        Graphics g = result.getGraphics();

        // nearest-neighbour scaling: copy one source pixel per clipped destination pixel
        int y = 0;
        // Costs one drawImage call per destination pixel, for example 3364 calls for a 58x58
        // thumbnail.
        while (y < size.dy) {
            int x = 0;
            while (x < size.dx) {
                g.setClip(x, y, 1, 1);
                // The offset places source pixel (x*w/dx, y*h/dy) under the one-pixel clip. For
                // example, w=200, dx=100, x=10: the image is drawn at 10-20=-10, so source column
                // 20 lands at column 10.
                g.drawImage(source, x - (x * w) / size.dx, y - (y * h) / size.dy, Graphics.LEFT | Graphics.TOP);
                x++;
            }
            y++;
        }
        return result;
    }

    /**
     * Reads the EXIF thumbnail from a fresh stream and returns it in slot 0. Slot 1 tells whether
     * it exceeds the max box when both max sizes are set, or else the destination size. The stream
     * is closed in every case, and running out of memory sets outOfMemory.
     */
    private static Object[] decodeAndCheck(CachedFile cache, int destWidth, int destHeight,
                                             int maxW, int maxH) {
        Object[] result = new Object[2];
        result[1] = new Boolean(false);
        Image thumb = null;
        boolean shouldScale = false;
        InputStream in = null;

        try {
            in = cache.openStream();
            thumb = ExifThumbnail.loadThumbnail(in);
            if (thumb != null) {
                int tw = thumb.getWidth();
                int th = thumb.getHeight();
                if (maxW != 0 && maxH != 0) {
                    shouldScale = (tw > maxW || th > maxH);
                } else {
                    shouldScale = (tw > destWidth || th > destHeight);
                }
            }
        } catch (OutOfMemoryError oom) {
            outOfMemory = true;
        } catch (Throwable t) {
            shouldScale = false;
        } finally {
            try { if (in != null) in.close(); } catch (Throwable e) { /* ignore */ }
        }

        result[0] = thumb;
        result[1] = new Boolean(shouldScale);
        return result;
    }

    /**
     * With both max sizes non-zero, the picture is fitted inside that box keeping its aspect
     * ratio. For 640x480 in 58x58, 58*640/480 = 77 > 58, so w = 58 and h = 480*58/640 = 43.
     * Otherwise the picture is only shrunk when larger than the destination, comparing aspect
     * ratios in fixed point with 10 fraction bits. For 640x480 into 240x320, 2730 > 1536, so w =
     * 238 and h = 480*240/640 = 180. A picture that already fits keeps its size.
     */
    public static Offset computeSize(int destWidth, int destHeight, int maxW, int maxH,
                                     int outW, int outH) {
        int w = outW;
        int h = outH;
        if (maxW != 0 && maxH != 0) {
            if ((maxH * outW) / outH <= maxW) {
                h = maxH;
                w = (outW * maxH) / outH;
            } else {
                w = maxW;
                h = (outH * maxW) / outW;
            }
        } else if (outW > destWidth || outH > destHeight) {
            if ((outW << 10) / destWidth > (outH << 10) / destHeight) {
                w = destWidth - 2;
                h = (outH * destWidth) / outW;
            } else {
                h = destHeight - 2;
                w = (outW * destHeight) / outH;
            }
        }
        return new Offset(w, h);
    }

    protected final void startApp() {
        if (firstStart) {
            firstStart = false;
            canvas = new MainCanvas();
            new SplashScreen(canvas, Display.getDisplay(this)).start();
            try {
                Thread.sleep(10L);
                return;
            } catch (Exception e) {
                return;
            }
        }
        // Later calls, such as a resume after pauseApp, only repaint the existing canvas.
        if (canvas != null) {
            canvas.repaint();
        }
    }

    protected final void pauseApp() {
        // Only records that the application was paused.
        MainCanvas.wasHidden = true;
    }

    protected final void destroyApp(boolean unconditional) {
        // no cleanup needed
    }

    public static void showAlert(Displayable previous, String title, String message,
                                  String buttonLabel, String cancelLabel, int alertType) {
        AlertController controller = new AlertController(Display.getDisplay(instance),
                previous, title, message, buttonLabel, cancelLabel, alertType);
        // State 11 is set when a login is submitted, so alerts raised during it take
        // LoginForm.current as parent instead of previous.
        if (MainCanvas.state == 11) {
            controller.setParentDisplayable(LoginForm.current);
        }
    }
}
