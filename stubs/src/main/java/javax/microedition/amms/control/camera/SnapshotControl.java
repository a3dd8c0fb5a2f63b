/*
 * Camera stand-in (stubs/): JSR-135/JSR-234 API type that MicroEmulator lacks, with the members
 * the MIDlet calls, standard signatures.
 */
package javax.microedition.amms.control.camera;

import javax.microedition.media.Control;

public interface SnapshotControl extends Control {
    String SHOOTING_STOPPED = "SHOOTING_STOPPED";
    String STORAGE_ERROR = "STORAGE_ERROR";

    void setDirectory(String directory);

    void setFilePrefix(String prefix);

    void setFileSuffix(String suffix);

    String getFilePrefix();

    String getFileSuffix();

    void start(int maxShots) throws SecurityException;
}
