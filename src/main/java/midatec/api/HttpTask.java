package midatec.api;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;

import midatec.MainCanvas;
import midatec.PhotoStore;
import midatec.UploadStrings;
import midatec.MidaTec;

/**
 * Runs one HTTP request on its own thread, either as a raw socket upload of a multipart body or
 * through HttpConnection, and reports the outcome once to the ResultHandler. The "finished" flag
 * is shared with the timeout and cancel paths so only one of them delivers a result.
 */
public final class HttpTask implements Runnable, UploadStrings {
    private Timer timer;
    private TimeoutTask timeoutTask;
    private Endpoint target;
    private byte[] responseBody;
    private int statusCode;
    private String errorMsg;
    private volatile boolean finished;
    private SocketConnection socket;
    private HttpConnection connection;
    private InputStream input;
    private OutputStream output;
    private RequestParams params;
    private String method;
    private ResultHandler listener;
    private String url;
    private boolean useSocket;
    public static int connectionState;
    private boolean uploadComplete;
    private int requestType;
    private static HttpTask current;
    private int hashOverride = -1;

    public HttpTask(String method, String url, boolean useSocket, RequestParams params, int requestType, ResultHandler listener) {
        this.timer = new Timer();
        this.timeoutTask = null;
        this.target = null;
        this.errorMsg = "";
        this.input = null;
        this.output = null;
        this.listener = listener;
        this.method = method;
        this.params = params;
        this.url = url;
        this.useSocket = useSocket;
        // Only the most recently constructed task is reachable through cancelRequest, and
        // connectionState is shared by all tasks.
        current = this;
        connectionState = -1;
        uploadComplete = false;
        this.requestType = requestType;
    }

    public final void run() {
        statusCode = 0;
        MultipartBody body = null;
        try {
            boolean http = url.indexOf("http://") >= 0 || url.indexOf("https://") >= 0;
            if (!http) {
                url = "http://" + url;
            }

            Endpoint endpoint = new Endpoint();
            endpoint.host = url;
            endpoint.path = "";
            endpoint.port = "80";

            int idx = endpoint.host.indexOf("http://");

            if (idx == 0) {
                endpoint.host = endpoint.host.substring(7);
            }

            idx = endpoint.host.indexOf("/");
            if (idx > 0) {
                endpoint.path = endpoint.host.substring(idx);
                endpoint.host = endpoint.host.substring(0, idx);
            } else {
                throw new IOException();
            }

            idx = endpoint.host.indexOf(":");
            if (idx > 0) {
                endpoint.port = endpoint.host.substring(idx + 1);
                endpoint.host = endpoint.host.substring(0, idx);
            }
            target = endpoint;

            if (method.equals("POST")) {
                body = new MultipartBody(target, params);
            }

            // The first timeout covers only connecting; it is cancelled once the socket streams
            // are open, so the upload itself runs without a timer.
            timer.schedule(timeoutTask = new TimeoutTask(this), 60 * 1000);

            if (useSocket) {

                String socketUrl = "socket://" + target.host + ":" + target.port;


                connectionState = 0;

                // The true argument asks Connector to throw on a connection timeout.
                socket = (SocketConnection) Connector.open(socketUrl, Connector.READ_WRITE, true);

                if (socket != null) {
                    connectionState = 1;
                }

                // A timeout or cancel may have fired while the connection was opening; returning
                // here skips the listener call, which is made only when finished is still false.
                if (finished) {
                    return;
                }

                try {
                    socket.setSocketOption(SocketConnection.SNDBUF, 8192);
                } catch (Exception e3) {
                }

                output = socket.openOutputStream();
                input = socket.openInputStream();

                try {
                    if (timeoutTask != null) {
                        timeoutTask.cancel();
                    }
                } catch (Exception e) {
                }

                if (finished) {
                    return;
                }

                if (body != null) {
                    writeBody(body);
                }
                try {
                    Thread.sleep(50);
                } catch (Exception ex) {
                }

                if (!finished) {
                    // Once the whole body has been written, a later timeout is reported as success
                    // rather than failure.
                    uploadComplete = true;

                    try {
                        timeoutTask = new TimeoutTask(HttpTask.this);
                        // The response read gets its own 20 second timeout.
                        timer.schedule(timeoutTask, 20 * 1000);
                    } catch (Exception exc) {
                    }

                    boolean success = true;
                    try {
                        responseBody = PhotoStore.readAll(input);
                        if (responseBody == null || responseBody.length == 0) {
                            success = false;
                        } else {
                            try {
                                // Success is judged only by "200 OK" appearing anywhere in the raw
                                // response, including the status line and headers.
                                success = new String(responseBody).indexOf("200 OK") != -1;
                            } catch (Exception e1) {
                            }
                        }
                    } catch (Exception e2) {
                        // A read error after a complete upload is treated as success with a
                        // synthetic "200 OK" body.
                        responseBody = "200 OK".getBytes();
                        success = true;
                    }

                    if (!success) {
                        // 10417 and 10403 are local codes outside the HTTP range, used to tell
                        // these failures apart from server statuses.
                        statusCode = 10417;
                    } else {
                        statusCode = 200;
                    }
                }
            } else {
                sendRequest(body);
            }

            try {
                if (timeoutTask != null) {
                    timeoutTask.cancel();
                }
            } catch (Exception ee2) {
            }

        } catch (InterruptedException e4) {
            statusCode = 500;
            errorMsg = "Ошибка соединения с сервером.<br/>Код ошибки 1.";
        } catch (ConnectionNotFoundException e5) {
            statusCode = 500;
            errorMsg = "Ошибка соединения с сервером.<br/>Код ошибки 2.";
        } catch (IOException e6) {
            statusCode = 500;
            errorMsg = "Ошибка соединения с сервером.<br/>Код ошибки 3.";
        } catch (SecurityException se) {
            connectionState = -1;
            statusCode = 10403;
            errorMsg = "Доступ к сети запрещен.";
        } catch (Exception e) {
            statusCode = 500;
            errorMsg = "Ошибка соединения с сервером.<br/>Код ошибки 4.";
        } catch (Throwable th5) {
            statusCode = 500;
            errorMsg = "\nКод ошибки 5 (нехватка памяти).";
        } finally {
            // The finally block runs on every path, including the early returns after a timeout,
            // so streams, the body producer thread and the timer's thread are always released.
            if (body != null) {
                body.close();
            }
            closeStreams();
            timer.cancel();
        }

        // If the timeout or cancel set finished first, this path reports nothing; onTimeout has
        // already notified the listener, or the cancel was silent.
        if (!finished && listener != null) {
            try {
                listener.handleResponse(new HttpResult(hashCode(), responseBody, statusCode, errorMsg, requestType));
            } catch (Throwable e) {
            }
        }

        finished = true;

    }

    /**
     * Replacing the identity hash changes both the id sent in HttpResult and the key that
     * cancelRequest matches.
     */
    final void setHashCode(int hash) {
        hashOverride = hash;
    }

    /**
     * Equality rests only on hashCode, so two tasks given the same override compare equal.
     */
    public final boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        if (this.hashCode() != ((HttpTask) obj).hashCode()) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        if (hashOverride == -1) {
            return super.hashCode();
        } else {
            return hashOverride;
        }
    }

    /**
     * Runs on the Timer thread, at the same time as run(). The alert appears only when the upload
     * did not finish; a completed upload is reported as status 200.
     */
    protected final void onTimeout() {
        if (finished) {
            return;
        }

        finished = true;
        if (!uploadComplete) {
            MidaTec.showAlert(MainCanvas.instance, "Ошибка!", "Сервер не отвечает", "OK", null, 0);
        }

        if (listener != null) {
            if (uploadComplete) {
                responseBody = "200 OK".getBytes();
                statusCode = 200;
            } else {
                responseBody = null;
                statusCode = 505;
                errorMsg = "Сервер не отвечает";
            }
            listener.handleResponse(new HttpResult(hashCode(), responseBody, statusCode, errorMsg, requestType));
        }

    }

    /**
     * A cancel is refused once the upload is complete. A cancelled task ends without calling the
     * listener.
     */
    protected static boolean cancelRequest(int hash) {
        if (current != null && current.hashCode() == hash) {
            if (!current.uploadComplete) {
                current.finished = true;
                return true;
            }
        }

        return false;
    }

    private void writeBody(MultipartBody body) throws IOException {
        long bytesSent = 0;

        long len = body.getLength();

        while (bytesSent < len && !finished) {
            try {
                // Progress is the percent already sent: with len 10000 and 2500 sent, 100 - 75 =
                // 25.
                MidaTec.canvas.refreshItem(100 - (int) (100 * (len - bytesSent) / len), hashCode());
            } catch (Exception e) {
            }

            // Chunks are at most 4096 bytes, and readBytes returns fewer only at the end of the
            // body.
            byte[] chunk = body.readBytes((int) Math.min(4096, len - bytesSent), true);

            if (finished) {
                break;
            }

            if (chunk != null) {
                output.write(chunk);
            }

            if (bytesSent + chunk.length >= len) {
                uploadComplete = true;
            }

            // On platform 4, every chunk is followed by an 8 second pause.
            if (MainCanvas.platform == 4) {
                try {
                    Thread.sleep(8192);
                } catch (Exception e) {
                }
            }

            bytesSent += chunk.length;
        }

        try {
            output.flush();
        } catch (Exception e) {
        }

        try {
            if (finished) {
                return;
            }

            MidaTec.canvas.refreshItem(100, hashCode());
        } catch (Exception e) {
        }
    }

    private void sendRequest(MultipartBody body) throws Exception {
        String urlLocal = url;
        // GET parameters are appended to the URL as given, with no encoding: "?a=1&b=2".
        if (method.equals("GET") && params.formParts.size() > 0) {
            urlLocal += "?";
            for (int i = 0; i < params.formParts.size(); i++) {
                FormPart part = (FormPart) params.formParts.elementAt(i);
                urlLocal += part.name + "=" + part.value;

                if (i < params.formParts.size() - 1) {
                    urlLocal += "&";
                }
            }
        }
        try {
            this.connection = (HttpConnection) Connector.open(urlLocal);
        } catch (SecurityException e) {
            this.connection = (HttpConnection) Connector.open(urlLocal);
        }

        if (finished) {
            return;
        }


        int i = 0;
        for (int headerCount = this.params.headers.size(); i < headerCount; ++i) {
            FormPart header = (FormPart) this.params.headers.elementAt(i);
            this.connection.setRequestProperty(header.name, header.value);
        }

        if (this.method.equals("POST")) {
            this.connection.setRequestMethod("POST");
            if (body != null) {
                this.connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + MultipartBody.boundary);
                // The HttpConnection path reads the whole body chunk by chunk, and Content-Length
                // is set from its size.
                ByteArrayOutputStream whole = new ByteArrayOutputStream();
                try {
                    for (;;) {
                        whole.write(body.readChunk());
                    }
                } catch (EOFException e) {
                }
                byte[] data = whole.toByteArray();
                this.connection.setRequestProperty("Content-Length", Integer.toString(data.length));
                this.output = this.connection.openOutputStream();

                if (finished) {
                    return;
                }

                this.output.write(data);
            }
        }

        if (finished) {
            return;
        }

        // getResponseCode is where the request is actually sent, so the status comes from here.
        this.statusCode = this.connection.getResponseCode();

        if (finished) {
            return;
        }

        this.input = this.connection.openInputStream();

        if (finished) {
            return;
        }

        this.responseBody = PhotoStore.readAll(this.input);
        this.input = null;
    }

    private void closeStreams() {
        // Opens each file part's stream and closes it again.
        for (int i = 0; i < params.formParts.size(); i++) {
            FormPart part = (FormPart) params.formParts.elementAt(i);
            InputStream in = null;
            if (part.isFile) {
                if (part.source != null) {
                    in = part.source.openStream();
                    if (in != null) {
                        try {
                            in.close();
                        } catch (Throwable e) {
                        }
                    }
                }
            }
        }

        try {
            if (output != null) {
                output.close();
            }
        } catch (Exception ex) {
        }

        try {
            if (input != null) {
                input.close();
            }
        } catch (Exception ex) {
        }

        try {
            if (socket != null) {
                socket.close();
            }
        } catch (Exception ex) {
        }

        try {
            if (connection != null) {
                connection.close();
            }
        } catch (Exception ex) {
        }

        output = null;
        input = null;
        socket = null;
        connection = null;
    }
}
