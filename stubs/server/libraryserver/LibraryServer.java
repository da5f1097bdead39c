// Stand-in for the library's server, which can't be had here: the app calls four hosts (library.example,
// books.example, shop.example, bookapp.example) that are one server; this small working replacement serves
// every path the app calls on 127.0.0.1, on the JDK's HTTP server, with its data in memory (Db), seeded from
// stubs/data/library-seed.json. The app reaches it through AppConfig.server. The endpoints live in the *Api
// classes beside this one. The tests and the start command (stubs/host) run it in their own JVM (shared()).
package libraryserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class LibraryServer {

    private static LibraryServer shared;

    private final HttpServer http;
    private final Map<String, Handler> routes = new LinkedHashMap<>();
    private final Map<String, Boolean> openRoutes = new LinkedHashMap<>();
    private final Map<String, Handler> prefixes = new LinkedHashMap<>();
    public volatile Db db;

    /** The server of this JVM, started on a free port the first time. */
    public static synchronized LibraryServer shared() throws IOException {
        if (shared == null) shared = new LibraryServer(0);
        return shared;
    }

    public LibraryServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "library-server");
            t.setDaemon(true);
            return t;
        }));
        http.createContext("/", this::serve);
        http.start();
        reset();
        prefix("/files/", r -> file(r.path.substring("/files/".length())));
        MainApi.register(this);
        DetailApi.register(this);
        ReaderApi.register(this);
        ProfileApi.register(this);
        DonationApi.register(this);
        MiscApi.register(this);
    }

    /** Back to the seed data. */
    public synchronized void reset() {
        db = new Db(address());
    }

    public String address() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** An endpoint for a signed-in user: a request without a known KEY header gets code 500. */
    public void route(String path, Handler handler) {
        routes.put(path, handler);
    }

    /** An endpoint open without a session (sign-in, files). */
    public void open(String path, Handler handler) {
        routes.put(path, handler);
        openRoutes.put(path, true);
    }

    /** An open endpoint for every path starting with the prefix (downloads, images). */
    public void prefix(String pathPrefix, Handler handler) {
        prefixes.put(pathPrefix, handler);
    }

    /** A stored file (db.files) by name. */
    Raw file(String name) {
        byte[] data = db.files.get(name);
        if (data == null) return new Raw(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        return new Raw(200, name.endsWith(".png") ? "image/png" : "application/octet-stream", data);
    }

    private void serve(HttpExchange ex) throws IOException {
        Object reply;
        try {
            Req req = new Req(ex);
            synchronized (this) {
                req.user = db.userByToken(req.header("KEY"));
                Handler handler = routes.get(req.path);
                if (handler == null) {
                    for (Map.Entry<String, Handler> p : prefixes.entrySet()) {
                        if (req.path.startsWith(p.getKey())) handler = p.getValue();
                    }
                    reply = handler == null ? Db.reply(404, "Alamat tidak dikenal") : handler.handle(req);
                } else if (req.user == null && !openRoutes.containsKey(req.path)) {
                    reply = Db.reply(500, "Sesi berakhir, silakan masuk kembali");
                } else {
                    reply = handler.handle(req);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = Db.reply(404, "Permintaan tidak valid: " + e.getMessage());
        }
        Raw raw = reply instanceof Raw ? (Raw) reply
                : new Raw(200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
        ex.getResponseHeaders().set("Content-Type", raw.type);
        if (raw.location != null) ex.getResponseHeaders().set("Location", raw.location);
        ex.sendResponseHeaders(raw.status, raw.body.length == 0 ? -1 : raw.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(raw.body);
        }
    }
}
