/*
 * Camera stand-in (stubs/): the JSR-234 media processor GlobalManager gives for "image/jpeg", with
 * its ImageTransformControl: it reads the JPEG it is given, scales the source rectangle to the
 * target size with javax.imageio and java.awt, and writes the result as a JPEG.
 */
package stubs.camera;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.imageio.ImageIO;
import javax.microedition.amms.MediaProcessor;
import javax.microedition.amms.control.imageeffect.ImageTransformControl;
import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

/**
 * Decodes the image given to setInput; complete() writes it as JPEG, scaled from the source
 * rectangle to the target size only after setEnabled(true).
 */
public class JpegProcessor implements MediaProcessor, ImageTransformControl {

    private BufferedImage source;
    private OutputStream output;
    private int x, y, width, height, targetWidth, targetHeight;
    private boolean enabled;

    public void setInput(InputStream input, int length) throws MediaException {
        try {
            // The length argument is ignored: ImageIO reads the stream itself, where JSR-234 reads
            // length bytes.
            source = ImageIO.read(input);
        } catch (IOException e) {
            throw new MediaException(e.toString());
        }
        if (source == null) {
            throw new MediaException("Not an image");
        }
        width = targetWidth = source.getWidth();
        height = targetHeight = source.getHeight();
    }

    public void setOutput(OutputStream output) {
        this.output = output;
    }

    public void complete() throws MediaException {
        BufferedImage result = source;
        if (enabled) {
            result = new BufferedImage(targetWidth, targetHeight, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = result.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(source, 0, 0, targetWidth, targetHeight, x, y, x + width, y + height, null);
            g.dispose();
        }
        try {
            ImageIO.write(result, "jpeg", output);
        } catch (IOException e) {
            throw new MediaException(e.toString());
        }
    }

    public Control[] getControls() {
        return new Control[] {this};
    }

    public Control getControl(String type) {
        return CameraPlayer.control(getControls(), type);
    }

    public int getSourceWidth() {
        return source.getWidth();
    }

    public int getSourceHeight() {
        return source.getHeight();
    }

    public void setSourceRect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /** Turning (rotation) is not made: the MIDlet asks for none. */
    public void setTargetSize(int width, int height, int rotation) {
        targetWidth = width;
        targetHeight = height;
    }

    public void setEnabled(boolean enable) {
        enabled = enable;
    }
}
