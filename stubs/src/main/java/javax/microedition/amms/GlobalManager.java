/*
 * Camera stand-in (stubs/): JSR-135/JSR-234 API type that MicroEmulator lacks, with the members
 * the MIDlet calls, standard signatures.
 */
package javax.microedition.amms;

import javax.microedition.media.MediaException;

public class GlobalManager {
    public static MediaProcessor createMediaProcessor(String contentType) throws MediaException {
        throw new MediaException("No media processor for " + contentType);
    }
}
