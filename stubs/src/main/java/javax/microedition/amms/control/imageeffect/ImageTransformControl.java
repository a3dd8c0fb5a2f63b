/*
 * Camera stand-in (stubs/): JSR-135/JSR-234 API type that MicroEmulator lacks, with the members
 * the MIDlet calls, standard signatures.
 */
package javax.microedition.amms.control.imageeffect;

import javax.microedition.media.Control;

public interface ImageTransformControl extends Control {
    int getSourceWidth();

    int getSourceHeight();

    void setSourceRect(int x, int y, int width, int height);

    void setTargetSize(int width, int height, int rotation);

    void setEnabled(boolean enable);
}
