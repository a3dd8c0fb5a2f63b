/*
 * Camera stand-in (stubs/): JSR-135/JSR-234 API type that MicroEmulator lacks, with the members
 * the MIDlet calls, standard signatures.
 */
package javax.microedition.amms.control.camera;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface FocusControl extends Control {
    int AUTO = -1000;

    boolean isAutoFocusSupported();

    int setFocus(int distance) throws MediaException;
}
