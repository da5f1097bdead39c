package app.client.core;

public class AppConfig {

    public static String clientId = "kbk26685c8";

    // Address of the library server, such as "http://127.0.0.1:8080". Empty: the real hosts.
    public static String server = "";

    public static String resolve(String url) {
        // Only the scheme, host and port are swapped. The path and query stay.
        return server.isEmpty() ? url : url.replaceFirst("^https?://[^/]+", server);
    }
}
