/*
 * Camera stand-in (stubs/): JSR-135/JSR-234 API type that MicroEmulator lacks, with the members
 * the MIDlet calls, standard signatures.
 */
package javax.microedition.amms;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.MediaException;

public interface MediaProcessor extends Controllable {
    void setInput(InputStream input, int length) throws MediaException;

    void setOutput(OutputStream output);

    void complete() throws MediaException;
}
