/*
 * Stand-in for the photo service the MIDlet talks to: startup info, RSA key, sign-in token and the
 * photo upload. Written from the MIDlet's client code (ApiClient, HttpTask, MultipartBody,
 * ResultHandler, RsaCipher). A plain JVM program, not loaded by the phone.
 *
 * It listens on loopback port 8000, the upload URL's port. The upload reaches it over a raw socket
 * (the hosts file stubs/hosts points upload.example at this machine); the MIDlet's HTTP requests
 * reach it through the JVM's proxy setting (http.proxyHost/http.proxyPort), so they arrive with the
 * whole URL on the request line. The sign-in's HTTPS requests come the same way (https.proxyHost/
 * https.proxyPort) as a CONNECT tunnel, whose TLS ends here with the key and certificate of the
 * settings' keystore; the phone trusts that keystore (javax.net.ssl.trustStore).
 */
package stubs.service;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public final class PhotoService implements Runnable {
    /** The port of ApiClient's upload URL (http://upload.example:8000/post/). */
    public static final int PORT = 8000;
    private static final String ISO = "ISO-8859-1";

    /** The settings file's values; read at each request. */
    public final Properties settings;
    private final ServerSocket server;
    private final BigInteger modulus;
    private final BigInteger publicExponent;
    private final BigInteger privateExponent;
    private final Set<String> requestIds = Collections.synchronizedSet(new HashSet<String>());
    private final SecureRandom random = new SecureRandom();
    private final SSLContext tls;

    /** java stubs.service.PhotoService [settings file, default stubs/service.properties] */
    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        try (Reader in = new InputStreamReader(new FileInputStream(
                args.length > 0 ? args[0] : "stubs/service.properties"), StandardCharsets.UTF_8)) {
            settings.load(in);
        }
        new Thread(new PhotoService(settings)).start();
        System.out.println("Photo service stand-in on 127.0.0.1:" + PORT + ", uploads go to "
                + new File(settings.getProperty("upload_dir")).getAbsolutePath());
    }

    /** Makes the RSA key pair and opens the port; run() then serves it. */
    public PhotoService(Properties settings) throws Exception {
        this.settings = settings;
        // RsaCipher cuts the text into 64-byte blocks: a 1024-bit modulus holds any of them.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        modulus = ((RSAPublicKey) pair.getPublic()).getModulus();
        publicExponent = ((RSAPublicKey) pair.getPublic()).getPublicExponent();
        privateExponent = ((RSAPrivateKey) pair.getPrivate()).getPrivateExponent();
        tls = tlsContext(new File(settings.getProperty("keystore")), settings.getProperty("keystore_password"));
        server = new ServerSocket(PORT, 50, InetAddress.getLoopbackAddress());
    }

    /** The keystore's key for HTTPS; the JDK's keytool makes the keystore when there is none. */
    private static SSLContext tlsContext(File file, String password) throws Exception {
        if (!file.exists()) {
            file.getAbsoluteFile().getParentFile().mkdirs();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                    "-genkeypair", "-alias", "service", "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "3650", "-dname", "CN=auth.example",
                    "-ext", "SAN=dns:auth.example,dns:photos.example,dns:upload.example",
                    "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", password)
                    .inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool could not make " + file);
            }
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            store.load(in, password.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    public void stop() throws IOException {
        server.close();
    }

    public void run() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                serve(socket, new BufferedInputStream(socket.getInputStream()), socket.getOutputStream());
            } catch (Exception e) {
                if (!server.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** One request per connection; the answer says Connection: close and the socket is closed. */
    private void serve(Socket socket, InputStream in, OutputStream out) throws Exception {
        String[] request = readLine(in).split(" ");
        String contentType = "";
        int length = 0;
        for (String line = readLine(in); line.length() > 0; line = readLine(in)) {
            String name = line.substring(0, line.indexOf(':')).trim().toLowerCase();
            String value = line.substring(line.indexOf(':') + 1).trim();
            if (name.equals("content-type")) {
                contentType = value;
            } else if (name.equals("content-length")) {
                length = Integer.parseInt(value);
            }
        }
        if (request[0].equals("CONNECT")) {
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(ISO));
            out.flush();
            try (SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(socket,
                    request[1].substring(0, request[1].indexOf(':')), socket.getPort(), true)) {
                secure.setUseClientMode(false);
                serve(secure, new BufferedInputStream(secure.getInputStream()), secure.getOutputStream());
            }
            return;
        }
        byte[] body = new byte[length];
        for (int n = 0; n < length; ) {
            int read = in.read(body, n, length - n);
            if (read < 0) {
                return; // the MIDlet cancelled the upload
            }
            n += read;
        }
        // Through the proxy the request line holds the whole URL.
        String path = request[1].startsWith("http://")
                ? request[1].substring(request[1].indexOf('/', 7)) : request[1];
        if (path.indexOf('?') >= 0) {
            path = path.substring(0, path.indexOf('?'));
        }
        Map<String, byte[]> fields = path.endsWith("/token/") || path.equals("/post/")
                ? multipart(contentType, body) : null;
        if (path.startsWith("/rsa/") && !(socket instanceof SSLSocket)) {
            respond(out, "403 Forbidden", ""); // the sign-in is served over HTTPS only
        } else if (path.equals("/startup/")) {
            respond(out, "200 OK", startup());
        } else if (path.equals("/rsa/key/")) {
            String id = new BigInteger(64, random).toString(16);
            requestIds.add(id);
            respond(out, "200 OK", "<response><key>" + modulus.toString(16) + "#"
                    + publicExponent.toString(16) + "</key><request_id>" + id
                    + "</request_id></response>");
        } else if (path.equals("/rsa/token/")) {
            respond(out, "200 OK", token(text(fields, "credentials"), text(fields, "request_id")));
        } else if (path.equals("/post/")) {
            if (!accountToken().equals(text(fields, "token"))) {
                respond(out, "403 Forbidden", "<response><error code=\"403\">unknown token</error></response>");
            } else {
                store(fields);
                respond(out, "200 OK", "");
            }
        } else {
            respond(out, "404 Not Found", "");
        }
    }

    /** The <startup> document ApiClient.parseStartup reads, from the settings. */
    private String startup() {
        return "<startup><app cur_app_version=\"" + setting("cur_app_version")
                + "\" min_app_version=\"" + setting("min_app_version") + "\">"
                + setting("download_link") + "</app><changelog>" + setting("changelog")
                + "</changelog><uuid>" + setting("uuid") + "</uuid><news id=\""
                + setting("news_id") + "\" url=\"" + setting("news_url") + "\">"
                + setting("news_text") + "</news></startup>";
    }

    /** Undoes ApiClient.buildCredentials and checks the request id and the account. */
    private String token(String credentials, String requestId) {
        try {
            Element c = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(
                    new InputSource(new StringReader(decrypt(credentials)))).getDocumentElement();
            if (requestIds.remove(requestId)
                    && c.getAttribute("login").equals(settings.getProperty("login"))
                    && c.getAttribute("password").equals(settings.getProperty("password"))) {
                return "<response><token>" + accountToken() + "</token></response>";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "<response><error code=\"1\">Неверный логин или пароль</error></response>";
    }

    /**
     * Reverses RsaCipher.encrypt: records of plain length and encrypted length (two bytes each,
     * little-endian) and the encrypted block; each block was XORed with the previous encrypted
     * block before encryption.
     */
    private String decrypt(String base64) throws IOException {
        byte[] data = Base64.getDecoder().decode(base64);
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        byte[] previous = null;
        for (int at = 0; at < data.length; ) {
            int length = (data[at] & 0xff) | (data[at + 1] & 0xff) << 8;
            int encrypted = (data[at + 2] & 0xff) | (data[at + 3] & 0xff) << 8;
            byte[] block = Arrays.copyOfRange(data, at + 4, at + 4 + encrypted);
            at += 4 + encrypted;
            BigInteger value = new BigInteger(1, block).modPow(privateExponent, modulus);
            // RsaCipher read the block as a two's complement number: a negative one (a first
            // byte of 0x80 or more) came back as itself plus the modulus.
            if (value.compareTo(modulus.shiftRight(1)) > 0) {
                value = value.subtract(modulus);
            }
            // The plain length counts characters: a first block with non-ASCII text has more
            // bytes. Leading zero bytes, or 0xFF of a negative block, are put back.
            byte[] bytes = value.toByteArray();
            byte[] text = new byte[Math.max(length, bytes.length)];
            Arrays.fill(text, (byte) (value.signum() < 0 ? -1 : 0));
            System.arraycopy(bytes, 0, text, text.length - bytes.length, bytes.length);
            for (int i = 0; previous != null && i < length; i++) {
                text[i] ^= previous[i];
            }
            previous = block;
            plain.write(text);
        }
        // RsaCipher took the text's bytes in the platform's default charset, the same here.
        return new String(plain.toByteArray());
    }

    /** The account's token: the same while the settings' login and password stay. */
    public String accountToken() {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-1").digest((settings.getProperty("login")
                    + "#" + settings.getProperty("password")).getBytes(StandardCharsets.UTF_8));
            return String.format("%040x", new BigInteger(1, hash));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The image as <time>-<its file name>, and its fields beside it in <that name>.txt. */
    private void store(Map<String, byte[]> fields) throws IOException {
        File dir = new File(settings.getProperty("upload_dir"));
        dir.mkdirs();
        String name = text(fields, "filename");
        String file = System.currentTimeMillis() + "-" + name.substring(name.lastIndexOf('/') + 1);
        try (OutputStream image = new FileOutputStream(new File(dir, file))) {
            image.write(fields.get("image"));
        }
        StringBuilder text = new StringBuilder();
        for (String field : new String[] {"title", "tags", "access_type", "yaru", "app_version"}) {
            text.append(field).append('=').append(text(fields, field)).append('\n');
        }
        try (OutputStream out = new FileOutputStream(new File(dir, file + ".txt"))) {
            out.write(text.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The parts of a MultipartBody body by name; a file part's name goes under "filename". */
    private static Map<String, byte[]> multipart(String contentType, byte[] body) throws IOException {
        Map<String, byte[]> fields = new LinkedHashMap<String, byte[]>();
        String delimiter = "\r\n--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        String s = "\r\n" + new String(body, ISO);
        for (int at = s.indexOf(delimiter); at >= 0 && !s.startsWith("--", at + delimiter.length()); ) {
            int start = at + delimiter.length() + 2;
            at = s.indexOf(delimiter, start);
            String part = s.substring(start, at);
            String head = part.substring(0, part.indexOf("\r\n\r\n"));
            if (head.contains("filename=\"")) {
                fields.put("filename", between(head, "filename=\"").getBytes(ISO));
            }
            fields.put(between(head, "name=\""), part.substring(head.length() + 4).getBytes(ISO));
        }
        return fields;
    }

    private static String between(String s, String before) {
        int start = s.indexOf(before) + before.length();
        return s.substring(start, s.indexOf('"', start));
    }

    private static String text(Map<String, byte[]> fields, String name) {
        byte[] value = fields.get(name);
        return value == null ? "" : new String(value, StandardCharsets.UTF_8);
    }

    /** A settings value, escaped for XML. */
    private String setting(String name) {
        return settings.getProperty(name, "").replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void respond(OutputStream out, String status, String xml) throws IOException {
        byte[] body = xml.length() == 0 ? new byte[0]
                : ("<?xml version=\"1.0\" encoding=\"windows-1251\"?>" + xml).getBytes("windows-1251");
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: text/xml; charset=windows-1251"
                + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(ISO));
        out.write(body);
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                throw new IOException("connection closed");
            }
            line.append((char) c);
        }
        return line.toString().trim();
    }
}
