/*
 * Camera stand-in (stubs/): JSR-135/JSR-234 API type that MicroEmulator lacks, with the members
 * the MIDlet calls, standard signatures.
 */
package javax.microedition.amms.control.camera;

import javax.microedition.media.Control;

public interface CameraControl extends Control {
    int[] getSupportedStillResolutions();

    void setStillResolution(int index);
}
