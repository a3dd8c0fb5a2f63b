package midatec.api;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import midatec.Log;

/**
 * Builds a multipart request on a producer thread that fills a bounded buffer, which readBytes
 * drains. Both sides coordinate through lock.
 */
public final class MultipartBody implements Runnable {
    private volatile byte[] buffer;
    private volatile int bufferCount;
    private Endpoint target;
    private RequestParams params;
    public static String boundary = "1BEF0A57BE110FD467A";
    private byte[] boundaryBytes;
    private volatile boolean done;
    private Thread thread = null;
    private Object lock = new Object();
    private long totalLength;
    private long textLength;
    private long headerLength;
    private volatile boolean writeHeader;
    private volatile boolean closed;

    public MultipartBody(Endpoint target, RequestParams params) {
        this.params = params;
        this.target = target;
        // Capacity of 10000 bytes. The producer waits once more than 5000 bytes are pending, and
        // appends at most 5000 bytes at a time, so an append always fits.
        this.buffer = new byte[10000];
        this.bufferCount = 0;
        this.totalLength = -1L;
        this.textLength = -1L;
        this.headerLength = -1L;
        this.done = false;
        this.closed = false;

        try {
            this.boundaryBytes = boundary.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
    }

    public final byte[] readChunk() throws EOFException {
        // No more than the producer lets pend before it waits, or both sides would wait.
        return this.readBytes(this.buffer.length / 2, false);
    }

    /**
     * The first call decides whether the raw HTTP request header is included and starts the
     * producer. A later writeBody value is ignored.
     */
    public final byte[] readBytes(int len, boolean writeBody) throws EOFException {
        if (this.thread == null) {
            this.writeHeader = writeBody;
            this.thread = new Thread(this);
            this.thread.start();

            try {
                Thread.sleep(20);
            } catch (Exception ex) {
            }
        }

        synchronized (this.lock) {
            int size = len;

            // Waits for len bytes or for the producer to finish. It returns null after close, and
            // throws EOFException when the body is exhausted and the buffer is empty.
            while (this.bufferCount < len) {
                this.lock.notify();
                if (this.closed) {
                    return null;
                }

                try {
                    this.lock.wait(50);
                } catch (InterruptedException ex1) {
                }

                if (this.done) {
                    break;
                }
            }

            if (this.done) {
                size = this.bufferCount;
                if (this.bufferCount == 0) {
                    throw new EOFException();
                }
            }

            byte[] chunk = new byte[size];
            System.arraycopy(this.buffer, 0, chunk, 0, size);
            // Any leftover bytes are shifted to the front of the buffer so that data always starts
            // at index 0.
            if (size != this.bufferCount) {
                System.arraycopy(this.buffer, size, this.buffer, 0, this.bufferCount - size);
            }

            this.bufferCount -= size;
            return chunk;
        }
    }

    public final void close() {
        this.closed = true;

        synchronized (this.lock) {
            this.lock.notifyAll();
        }
    }

    // Called with the lock held; blocks while the buffer is more than half full.
    private void appendToBuffer(byte[] sourceBytes, int length) {
        // Empty or null input is ignored. While closed, the method returns without waiting so the
        // producer can exit.
        if ((sourceBytes != null) && (sourceBytes.length > 0) && (length > 0)) {

            for (int offset = 0; offset < length; ) {
                int count = Math.min(length - offset, this.buffer.length / 2);
                System.arraycopy(sourceBytes, offset, this.buffer, this.bufferCount, count);
                this.bufferCount += count;
                offset += count;

                while (this.bufferCount > this.buffer.length / 2) {
                    this.lock.notify();
                    if (this.closed) {
                        return;
                    }

                    try {
                        this.lock.wait();
                    } catch (InterruptedException ex1) {
                    }
                }
            }


        }
    }

    /**
     * The producer holds lock throughout; wait() inside appendToBuffer releases it to the
     * consumer.
     */
    public final void run() {
        InputStream inputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        synchronized (this.lock) {
            try {
                if (this.writeHeader) {

                    ByteArrayOutputStream headerStream = this.buildHeader();
                    byte[] headerData = headerStream.toByteArray();
                    this.appendToBuffer(headerData, headerData.length);
                }

                for (int i = 0; i < this.params.formParts.size(); ++i) {
                    FormPart part = (FormPart) this.params.formParts.elementAt(i);
                    byteArrayOutputStream.write("--".getBytes("UTF-8"));
                    byteArrayOutputStream.write(this.boundaryBytes);
                    byteArrayOutputStream.write("\r\nContent-Disposition: form-data; name=\"".getBytes("UTF-8"));
                    byteArrayOutputStream.write(part.name.getBytes("UTF-8"));
                    byteArrayOutputStream.write("\"".getBytes("UTF-8"));
                    if (part.isFile) {
                        byteArrayOutputStream.write("; filename=\"".getBytes("UTF-8"));
                        byteArrayOutputStream.write(part.value.getBytes("UTF-8"));
                        byteArrayOutputStream.write("\"\r\n".getBytes("UTF-8"));
                        byteArrayOutputStream.write("Content-Type: application/octet-stream\r\n".getBytes("UTF-8"));
                        byteArrayOutputStream.write("Content-Transfer-Encoding: binary\r\n".getBytes("UTF-8"));
                        byteArrayOutputStream.write("\r\n".getBytes("UTF-8"));
                        byte[] headerBytes = byteArrayOutputStream.toByteArray();
                        this.appendToBuffer(headerBytes, headerBytes.length);
                        byteArrayOutputStream = new ByteArrayOutputStream();
                        // A file part with no source, or with no stream, ends the body without the
                        // closing boundary.
                        if (part.source == null) {
                            return;
                        }

                        try {
                            if (part.source.isInMemory()) {
                                inputStream = new ByteArrayInputStream(part.source.getData());
                            } else {
                                inputStream = part.source.openStream();
                            }

                            if (inputStream == null) {
                                return;
                            }

                            byte[] b = new byte[2000];
                            do {
                                int readBytes;
                                if ((readBytes = inputStream.read(b)) == -1) {
                                    break;
                                }

                                if (this.closed) {
                                    return;
                                }

                                if (readBytes > 0) {
                                    this.appendToBuffer(b, readBytes);
                                }
                            } while (true);

                            // The CRLF after the file data is left in byteArrayOutputStream, to be
                            // written before the next part's boundary.
                            byteArrayOutputStream.write("\r\n".getBytes("UTF-8"));
                            continue;
                        } finally {
                            if (inputStream != null) {
                                inputStream.close();
                            }
                        }
                    }

                    byteArrayOutputStream.write("\r\n".getBytes("UTF-8"));
                    byteArrayOutputStream.write("\r\n".getBytes("UTF-8"));
                    byteArrayOutputStream.write(part.value.getBytes("UTF-8"));
                    byteArrayOutputStream.write("\r\n".getBytes("UTF-8"));
                }

                byteArrayOutputStream.write("--".getBytes("UTF-8"));
                byteArrayOutputStream.write(this.boundaryBytes);
                byteArrayOutputStream.write("--\r\n".getBytes("UTF-8"));
                byte[] trailingBytes = byteArrayOutputStream.toByteArray();
                this.appendToBuffer(trailingBytes, trailingBytes.length);
            } catch (Exception ex) {
                Log.printLine("breeder ex: " + ex);
                ex.printStackTrace();
            } finally {
                // done is also set after an exception or an early return, so the reader then gets
                // whatever remains and after that EOF.
                this.done = true;
            }
        }
    }

    public final long getLength() {
        if (this.totalLength == -1L) {
            // The total is the header plus the body length, and it is cached after the first call.
            this.totalLength = this.getTextLength() + this.getHeaderLength();
        }

        return this.totalLength;
    }

    private long getTextLength() {
        if (this.textLength == -1L) {
            int byteCount = 0;
            StringBuffer sb = new StringBuffer();

            for (int i = 0; i < this.params.formParts.size(); ++i) {
                FormPart part = (FormPart) this.params.formParts.elementAt(i);
                sb.append("--");
                sb.append(boundary);
                sb.append("\r\nContent-Disposition: form-data; name=\"");
                sb.append(part.name);
                sb.append("\"");
                if (part.isFile) {
                    sb.append("; filename=\"");
                    sb.append(part.value);
                    sb.append("\"\r\nContent-Type: application/octet-stream\r\nContent-Transfer-Encoding: binary\r\n\r\n");
                    // File sizes are added to the count without reading the files. A sum above the
                    // int range overflows.
                    byteCount = (int) ((long) byteCount + part.source.getLength());
                    sb.append("\r\n");
                } else {
                    sb.append("\r\n\r\n");
                    sb.append(part.value);
                    sb.append("\r\n");
                }
            }

            // The ending is counted as "----\r\n" plus the boundary, which is the same number of
            // bytes as the "--boundary--\r\n" actually written.
            sb.append("----\r\n");
            sb.append(boundary);

            try {
                byte[] lengthBytes = sb.toString().getBytes("UTF-8");
                byteCount += lengthBytes.length;
                this.textLength = (long) byteCount;
            } catch (UnsupportedEncodingException e) {
            }
        }

        return this.textLength;
    }

    private long getHeaderLength() {
        if (this.headerLength == -1L) {
            try {
                ByteArrayOutputStream headerOutputStream = this.buildHeader();
                byte[] headerBytes = headerOutputStream.toByteArray();
                this.headerLength = (long) headerBytes.length;
            } catch (IOException ioex) {
            }
        }

        return this.headerLength;
    }

    private ByteArrayOutputStream buildHeader() throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        outputStream.write("POST ".getBytes("UTF-8"));
        outputStream.write(this.target.path.getBytes("UTF-8"));
        outputStream.write(" HTTP/1.1\r\n".getBytes("UTF-8"));
        outputStream.write("Content-Type: multipart/form-data; boundary=".getBytes("UTF-8"));
        outputStream.write(this.boundaryBytes);
        outputStream.write("\r\n".getBytes("UTF-8"));
        outputStream.write("Content-Length: ".getBytes("UTF-8"));
        // This uses the cached textLength, so getTextLength must run before the header is built,
        // or the header says -1. getLength calls it first.
        outputStream.write(Long.toString(this.textLength).getBytes("UTF-8"));
        outputStream.write("\r\n".getBytes("UTF-8"));
        outputStream.write("Host: ".getBytes("UTF-8"));
        outputStream.write(this.target.host.getBytes("UTF-8"));
        outputStream.write(":".getBytes("UTF-8"));
        outputStream.write(this.target.port.getBytes("UTF-8"));
        outputStream.write("\r\n\r\n".getBytes("UTF-8"));
        return outputStream;
    }
}
