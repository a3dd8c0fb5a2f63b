/*
 * Camera stand-in (stubs/): JSR-234's GlobalManager, which MicroEmulator lacks, with the member the
 * MIDlet calls. "image/jpeg" gets a processor that scales JPEGs (stubs.camera.JpegProcessor), unless
 * the phone is one without JSR-234 (-Dcamera.jsr234=false).
 */
package javax.microedition.amms;

import javax.microedition.media.MediaException;

import stubs.camera.CameraPlayer;
import stubs.camera.JpegProcessor;

public class GlobalManager {
    public static MediaProcessor createMediaProcessor(String contentType) throws MediaException {
        if (!CameraPlayer.jsr234() || !"image/jpeg".equals(contentType)) {
            throw new MediaException("No media processor for " + contentType);
        }
        return new JpegProcessor();
    }
}
