/*
 * Camera stand-in (stubs/): the phone's camera, the JSR-135 player that Manager.createPlayer
 * answers for "capture://...". Each picture is made when it is asked for: the scene in front of
 * the lens at that moment, with the time on it. Realized, it has a VideoControl (Viewfinder) and,
 * unless started with -Dcamera.jsr234=false (a phone without JSR-234), the JSR-234 camera
 * controls (CameraControls).
 */
package stubs.camera;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class CameraPlayer implements Player {

    /** False for a phone without JSR-234: started with -Dcamera.jsr234=false. */
    public static boolean jsr234() {
        return !"false".equals(System.getProperty("camera.jsr234"));
    }

    private volatile int state = UNREALIZED;
    private final Vector<PlayerListener> listeners = new Vector<PlayerListener>();
    private Control[] controls;
    /** Zoom in hundredths (100 = 1x), set through ZoomControl. */
    int opticalZoom = 100, digitalZoom = 100;

    public void realize() {
        open();
        if (state == UNREALIZED) {
            Viewfinder viewfinder = new Viewfinder(this);
            controls = jsr234() ? new Control[] {viewfinder, new CameraControls(this)}
                    : new Control[] {viewfinder};
            state = REALIZED;
        }
    }

    public void prefetch() {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    public void start() {
        prefetch();
        if (state != STARTED) {
            state = STARTED;
            tell(PlayerListener.STARTED, Long.valueOf(0));
        }
    }

    public void stop() {
        open();
        if (state == STARTED) {
            state = PREFETCHED;
            tell(PlayerListener.STOPPED, Long.valueOf(0));
        }
    }

    public void deallocate() {
        open();
        // A started camera stays started here, where JSR-135's deallocate stops the player first
        // and leaves it realized.
        if (state == PREFETCHED) {
            state = REALIZED;
        }
    }

    public void close() {
        if (state != CLOSED) {
            state = CLOSED;
            tell(PlayerListener.CLOSED, null);
        }
    }

    public long setMediaTime(long now) throws MediaException {
        throw new MediaException("A camera has no media time to set");
    }

    public long getMediaTime() {
        return TIME_UNKNOWN;
    }

    public int getState() {
        return state;
    }

    public long getDuration() {
        return TIME_UNKNOWN;
    }

    public String getContentType() {
        return "image/jpeg";
    }

    /**
     * This stub ignores the count, where JSR-135 throws IllegalArgumentException for 0 and
     * IllegalStateException when the player is started or closed.
     */
    public void setLoopCount(int count) {
    }

    public void addPlayerListener(PlayerListener listener) {
        open();
        listeners.addElement(listener);
    }

    public void removePlayerListener(PlayerListener listener) {
        // This stub accepts a closed player, where JSR-135 throws IllegalStateException.
        listeners.removeElement(listener);
    }

    public Control[] getControls() {
        if (state == UNREALIZED || state == CLOSED) {
            throw new IllegalStateException("Player not realized");
        }
        return (Control[]) controls.clone();
    }

    public Control getControl(String type) {
        // A null type fails with NullPointerException in this stub, where JSR-135 throws
        // IllegalArgumentException.
        return control(getControls(), type);
    }

    /** The control of the named type: a name without a package is one of JSR-135's controls. */
    static Control control(Control[] controls, String type) {
        if (type.indexOf('.') < 0) {
            type = "javax.microedition.media.control." + type;
        }
        for (Control c : controls) {
            for (Class<?> api : c.getClass().getInterfaces()) {
                if (api.getName().equals(type)) {
                    return c;
                }
            }
        }
        return null;
    }

    private void open() {
        if (state == CLOSED) {
            throw new IllegalStateException("Player closed");
        }
    }

    void tell(String event, Object data) {
        for (PlayerListener listener : new Vector<PlayerListener>(listeners)) {
            listener.playerUpdate(this, event, data);
        }
    }

    int zoom() {
        return opticalZoom * digitalZoom / 100;
    }

    /** What the lens sees now, width x height pixels, zoomed about the centre. */
    BufferedImage picture(int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // The scene is drawn in 640x480 units.
        g.translate(width / 2.0, height / 2.0);
        g.scale(width * zoom() / 64000.0, height * zoom() / 48000.0);
        g.translate(-320, -240);
        g.setPaint(new GradientPaint(0, 0, new Color(0x3070C0), 0, 320, new Color(0xB0D8F0)));
        g.fillRect(0, 0, 640, 320);
        g.setColor(new Color(0x4A8A3A));
        g.fillRect(0, 320, 640, 160);
        Date now = new Date();
        // The sun crosses the sky once a minute.
        g.setColor(new Color(0xFFD040));
        g.fillOval(20 + (int) (now.getTime() / 100 % 600), 50, 70, 70);
        g.setColor(new Color(0xA04030));
        g.fillRect(240, 230, 160, 110);
        g.setColor(new Color(0x703020));
        g.fillPolygon(new int[] {220, 320, 420}, new int[] {230, 160, 230}, 3);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 48));
        g.drawString(String.format("%tT", now), 220, 430);
        g.dispose();
        return image;
    }

    /** The picture of this moment in an image format ImageIO writes, e.g. "jpeg". */
    byte[] snapshot(String format, int width, int height) throws MediaException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            if (!ImageIO.write(picture(width, height), format, out)) {
                throw new MediaException("Encoding not supported: " + format);
            }
        } catch (IOException e) {
            throw new MediaException(e.toString());
        }
        return out.toByteArray();
    }
}
