/*
 * Camera stand-in (stubs/): JSR-135/JSR-234 API type that MicroEmulator lacks, with the members
 * the MIDlet calls, standard signatures.
 */
package javax.microedition.amms.control.camera;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface FlashControl extends Control {
    int AUTO = 2;

    int[] getSupportedModes();

    void setMode(int mode) throws MediaException;
}
