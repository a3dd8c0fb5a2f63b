/*
 * Opens file connections by path and turns a readable file into a CachedFile. openConnection tries
 * a localhost file URL first and then the host-less form. It reports a missing file with the
 * message "!exists", which readFile turns into an empty CachedFile whose exists() is false.
 */
package midatec;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class FileUtil
{


    /**
     * Returns null on a security refusal, on any other failure to open, or on any error while
     * reading attributes. The connection is closed once the stream has been opened.
     */
    public static CachedFile readFile(String path, boolean exists)
    {
        try
        {
            FileConnection fc = null;
            try
            {
                fc = openConnection(path, Connector.READ);
            }
            catch(SecurityException e) {}
            catch(IOException e)
            {
                boolean err = true;
                if(e.getMessage() != null && e.getMessage().equals("!exists")) err = false;
                if(!err) return new CachedFile();
            }
            if(fc == null) return null;
            
            try
            {
                long lastModified = fc.lastModified();
                InputStream stream = fc.openInputStream();
                int length = (int)fc.fileSize();
                return new CachedFile(path, lastModified, length, stream);
            }
            finally
            {
                fc.close();
            }
        }
        catch(Throwable e) {}
        return null;
    }


    public static FileConnection openConnection(String path, int mode) throws IOException
    {
        FileConnection fc = null;
        try
        {
	        if((fc = (FileConnection)Connector.open("file://localhost/" + path, mode)) == null) throw new IOException();
            // A missing file in read-write mode is created. In other modes the connection is
            // returned as it is.
            if(!fc.exists()) 
            {
                // This throw lands in the catch below, so a missing file is retried with the
                // host-less URL, and "!exists" reaches the caller only if that also finds nothing.
                if(mode == Connector.READ) { fc.close(); throw new IOException("!exists"); }
                else if(mode == Connector.READ_WRITE) fc.create();
            }
        }
        catch(IOException e)
        {
	        if((fc = (FileConnection)Connector.open("file:///" + path, mode)) == null) throw new IOException();
            if(!fc.exists()) 
            {
                if(mode == Connector.READ) { fc.close(); throw new IOException("!exists"); }
                else if(mode == Connector.READ_WRITE) fc.create();
            }
        }
        return fc;
    }
}
