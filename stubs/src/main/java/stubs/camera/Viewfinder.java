/*
 * Camera stand-in (stubs/): the camera's JSR-135 VideoControl. In USE_DIRECT_VIDEO mode the
 * started camera's picture is drawn over the MIDlet's Canvas, as a phone's video overlay is, by
 * wrapping MicroEmulator's DisplayAccess; getSnapshot makes a picture in the format asked for.
 */
package stubs.camera;

import java.awt.image.BufferedImage;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * Overlays the started camera's picture on the Canvas by putting a proxy for the MIDlet's
 * DisplayAccess in its place, which paints the picture after each paint. A daemon thread repaints
 * about every 250 ms until the camera closes or the display is replaced.
 */
class Viewfinder implements VideoControl {

    private final CameraPlayer camera;
    private Canvas canvas;
    private int x, y, width, height;
    private volatile boolean visible;
    private DisplayAccess display;

    Viewfinder(CameraPlayer camera) {
        this.camera = camera;
    }

    public Object initDisplayMode(int mode, Object arg) {
        // Only USE_DIRECT_VIDEO on a Canvas is accepted, where JSR-135 also offers
        // USE_GUI_PRIMITIVE.
        if (mode != USE_DIRECT_VIDEO || !(arg instanceof Canvas)) {
            throw new IllegalArgumentException("Only USE_DIRECT_VIDEO on a Canvas");
        }
        canvas = (Canvas) arg;
        // The display size starts as the canvas's size, where JSR-135 starts it at the source's
        // size.
        width = canvas.getWidth();
        height = canvas.getHeight();
        final MIDletAccess midlet = MIDletBridge.getMIDletAccess();
        display = midlet.getDisplayAccess();
        final DisplayAccess overlaid = (DisplayAccess) Proxy.newProxyInstance(
                DisplayAccess.class.getClassLoader(), new Class<?>[] {DisplayAccess.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        Object result;
                        try {
                            result = method.invoke(display, args);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                        if (method.getName().equals("paint") && shown()) {
                            paint((Graphics) args[0]);
                        }
                        return result;
                    }
                });
        midlet.setDisplayAccess(overlaid);
        // The picture moves: repaint while the camera is open, then give the display back.
        Thread refresh = new Thread("viewfinder") {
            public void run() {
                while (camera.getState() != Player.CLOSED && midlet.getDisplayAccess() == overlaid) {
                    if (shown()) {
                        display.repaint();
                    }
                    try {
                        Thread.sleep(250);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (midlet.getDisplayAccess() == overlaid) {
                    midlet.setDisplayAccess(display);
                }
            }
        };
        refresh.setDaemon(true);
        refresh.start();
        return null;
    }

    private boolean shown() {
        return visible && camera.getState() == Player.STARTED && display.getCurrent() == canvas;
    }

    private void paint(Graphics g) {
        BufferedImage frame = camera.picture(width, height);
        g.drawRGB(frame.getRGB(0, 0, width, height, null, 0, width), 0, width, x, y, width, height, false);
    }

    public void setDisplayLocation(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setDisplaySize(int width, int height) throws MediaException {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Display size " + width + "x" + height);
        }
        this.width = width;
        this.height = height;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * A picture made now, as "encoding=jpeg&width=640&height=480" asks; null or a type naming no
     * size gives the camera's first still size (CameraControls.sizes()).
     */
    public byte[] getSnapshot(String imageType) throws MediaException {
        if (imageType == null) {
            imageType = "encoding=jpeg";
        }
        String encoding = parameter(imageType, "encoding");
        String w = parameter(imageType, "width");
        String h = parameter(imageType, "height");
        if (encoding == null) {
            throw new MediaException("No encoding in " + imageType);
        }
        int[] sizes = CameraControls.sizes();
        try {
            return camera.snapshot(encoding, w == null ? sizes[0] : Integer.parseInt(w),
                    h == null ? sizes[1] : Integer.parseInt(h));
        } catch (IllegalArgumentException e) {
            throw new MediaException("Cannot make " + imageType);
        }
    }

    /** The value of name in "name=value&name=value", or null. */
    static String parameter(String type, String name) {
        int at = ("&" + type).indexOf("&" + name + "=");
        if (at < 0) {
            return null;
        }
        int end = type.indexOf('&', at);
        return type.substring(at + name.length() + 1, end < 0 ? type.length() : end);
    }
}
