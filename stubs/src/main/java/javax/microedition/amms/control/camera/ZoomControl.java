/*
 * Camera stand-in (stubs/): JSR-135/JSR-234 API type that MicroEmulator lacks, with the members
 * the MIDlet calls, standard signatures.
 */
package javax.microedition.amms.control.camera;

import javax.microedition.media.Control;

public interface ZoomControl extends Control {
    int getOpticalZoom();

    int getMaxOpticalZoom();

    int setOpticalZoom(int level);

    int getDigitalZoom();

    int getMaxDigitalZoom();

    int setDigitalZoom(int level);
}
