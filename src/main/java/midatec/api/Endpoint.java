package midatec.api;

/**
 * A parsed URL: host, port and path, with path starting at "/".
 */
public final class Endpoint {
    String path;
    String host;
    String port;
}
