/*
 * Camera stand-in (stubs/): the camera's JSR-234 controls, which MicroEmulator lacks: still
 * resolutions (the sizes of video.snapshot.encodings), snapshots written to the memory card through
 * the phone's FileConnection, auto focus, flash modes and optical and digital zoom.
 */
package stubs.camera;

import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.amms.control.camera.CameraControl;
import javax.microedition.amms.control.camera.FlashControl;
import javax.microedition.amms.control.camera.FocusControl;
import javax.microedition.amms.control.camera.SnapshotControl;
import javax.microedition.amms.control.camera.ZoomControl;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.media.MediaException;

class CameraControls implements CameraControl, SnapshotControl, FocusControl, FlashControl, ZoomControl {

    private final CameraPlayer camera;
    private final int[] sizes = sizes();
    private int still;
    private String directory = "", prefix = "", suffix = "";
    /** JSR-234's flash modes OFF, AUTO and FORCE; the scene is lit enough for each. */
    private final int[] flashModes = {1, FlashControl.AUTO, 4};

    CameraControls(CameraPlayer camera) {
        this.camera = camera;
    }

    /**
     * The camera's still sizes as width, height pairs: those video.snapshot.encodings names
     * (e.g. "encoding=jpeg&width=640&height=480 encoding=jpeg&width=320&height=240"), else 640x480.
     */
    static int[] sizes() {
        Vector<Integer> pairs = new Vector<Integer>();
        String encodings = System.getProperty("video.snapshot.encodings", "");
        for (String type : encodings.split(" ")) {
            String w = Viewfinder.parameter(type, "width");
            String h = Viewfinder.parameter(type, "height");
            try {
                int width = Integer.parseInt(w);
                int height = Integer.parseInt(h);
                pairs.addElement(width);
                pairs.addElement(height);
            } catch (NumberFormatException e) {
                // names no size
            }
        }
        if (pairs.isEmpty()) {
            return new int[] {640, 480};
        }
        int[] sizes = new int[pairs.size()];
        for (int i = 0; i < sizes.length; i++) {
            sizes[i] = pairs.elementAt(i);
        }
        return sizes;
    }

    public int[] getSupportedStillResolutions() {
        return (int[]) sizes.clone();
    }

    public void setStillResolution(int index) {
        if (index < 0 || index >= sizes.length / 2) {
            throw new IllegalArgumentException("No still resolution " + index);
        }
        still = index;
    }

    public void setDirectory(String directory) {
        this.directory = directory.endsWith("/") ? directory : directory + "/";
    }

    public void setFilePrefix(String prefix) {
        this.prefix = prefix;
    }

    public void setFileSuffix(String suffix) {
        this.suffix = suffix;
    }

    public String getFilePrefix() {
        return prefix;
    }

    public String getFileSuffix() {
        return suffix;
    }

    /**
     * Takes the shot on a thread of its own and writes it as prefix + "0000" + suffix in the
     * directory; the player's listeners then hear SHOOTING_STOPPED, or STORAGE_ERROR with the
     * file's URL.
     */
    public void start(int maxShots) {
        // maxShots is ignored and one shot is always written as 0000, where JSR-234 takes up to
        // maxShots shots.
        final String url = "file:///" + (directory.startsWith("/") ? directory.substring(1) : directory)
                + prefix + "0000" + suffix;
        final int width = sizes[still * 2], height = sizes[still * 2 + 1];
        new Thread("snapshot") {
            public void run() {
                try {
                    byte[] jpeg = camera.snapshot("jpeg", width, height);
                    FileConnection file = (FileConnection) Connector.open(url, Connector.READ_WRITE);
                    try {
                        if (!file.exists()) {
                            file.create();
                        }
                        OutputStream out = file.openOutputStream();
                        out.write(jpeg);
                        out.close();
                    } finally {
                        file.close();
                    }
                } catch (Exception e) {
                    camera.tell(STORAGE_ERROR, url);
                    return;
                }
                camera.tell(SHOOTING_STOPPED, url);
            }
        }.start();
    }

    public boolean isAutoFocusSupported() {
        return true;
    }

    /** Focusing takes no time here: the scene is always sharp. */
    public int setFocus(int distance) throws MediaException {
        return distance;
    }

    public int[] getSupportedModes() {
        return (int[]) flashModes.clone();
    }

    public void setMode(int mode) throws MediaException {
        for (int m : flashModes) {
            if (m == mode) {
                return;
            }
        }
        throw new IllegalArgumentException("No flash mode " + mode);
    }

    public int getOpticalZoom() {
        return camera.opticalZoom;
    }

    public int getMaxOpticalZoom() {
        return 200;
    }

    public int setOpticalZoom(int level) {
        camera.opticalZoom = zoom(level, getMaxOpticalZoom());
        return camera.opticalZoom;
    }

    public int getDigitalZoom() {
        return camera.digitalZoom;
    }

    public int getMaxDigitalZoom() {
        return 400;
    }

    public int setDigitalZoom(int level) {
        camera.digitalZoom = zoom(level, getMaxDigitalZoom());
        return camera.digitalZoom;
    }

    /** A zoom level in steps of 100, from 100 (1x) to max. */
    private static int zoom(int level, int max) {
        // JSR-234's ZoomControl.NEXT and PREVIOUS lie below 100, so they throw here instead of
        // stepping the zoom.
        if (level < 100) {
            throw new IllegalArgumentException("Zoom " + level);
        }
        return Math.min(level / 100 * 100, max);
    }
}
