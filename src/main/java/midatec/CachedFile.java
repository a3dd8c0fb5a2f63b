/*
 * Holds one file's contents either as bytes already in memory or as an open input stream with its
 * length and modification time. A stream-backed instance is read fully into memory at most once by
 * getData, which then drops the stream. openStream hands that stream out once, and reopen fetches
 * a fresh one from the stored path. The no-argument constructor stands for a file that was looked
 * up but not found.
 */
package midatec;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class CachedFile
{
    /**
     * Modification time from the file connection; package-visible and refreshed by reopen.
     */
    long lastModified;
    private long length = 0;

    private InputStream stream = null;
    private byte[] data = null;

    private boolean inMemory = true;
    private boolean found = false;

    private String path;
    
    public CachedFile()
    {
        
    }

    public CachedFile(String path, long lastModified, int length, InputStream stream)
    {
        this.path = path;
        
        this.lastModified = lastModified;
        this.length = length;

        this.stream = stream;
        
        inMemory = false;
        found = true;
    }

    public CachedFile(long lastModified, byte[] data)
    {
        this.lastModified = lastModified;
        this.data = data;
        inMemory = true;
        found = true;
    }

    /**
     * After getData has loaded the bytes, their count is returned instead of the stored size.
     */
    public final long getLength()
    {
        if(data != null) return data.length;
        return length;
    }

    /**
     * Reads the stream fully on the first call and keeps the bytes. Any failure yields null, and
     * the stream is dropped only after a successful read.
     */
    public final byte[] getData()
    {
        try
        {
            if(data != null) return data;
            if(stream == null) return null;
            
            data = PhotoStore.readAll(stream);
                
            stream = null;

            return data;
        }
        catch(Throwable e) {}
        return null;
    }

    /**
     * A stream-backed instance gives out its stream once, because the field is cleared, so a later
     * call returns null until reopen. An in-memory instance wraps its bytes in a new stream on
     * each call.
     */
    public final InputStream openStream()
    {
        InputStream stream = this.stream;
        if(inMemory) stream = new ByteArrayInputStream(getData());

        length = getLength();

        this.stream = null;

        return stream;
    }

    public final boolean isInMemory()
    {
        return inMemory;
    }

    public final boolean exists()
    {
        return found;
    }
    
    /**
     * Does nothing when no path is stored or while a stream is still held; errors are swallowed.
     */
    final void reopen()
    {
        if(path == null || stream != null) return;
        try
        {
	        FileConnection f = null;
	        if((f = FileUtil.openConnection(path, Connector.READ)) != null)
	        {
	            try
	            {
                    lastModified = f.lastModified();
                    InputStream stream = f.openInputStream();
                    int length = (int)f.fileSize();
                    this.stream = stream;
	                this.length = length;
	            }
	            finally
	            {
	                f.close();
	            }
	        }
        }
        catch(Exception e) {}
    }

}
