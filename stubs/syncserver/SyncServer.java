// Stand-in for the app's sync server, which this machine lacks. It serves one folder on localhost:
// GET answers the bytes of the file the path names (404 where there is none), or, with queryId=35 in
// the query, the text form S:<length of the hex text>:<the file's bytes as hex>; POST answers 200 with
// the body it received, as application/octet-stream where it came zipped (multipart/form-data), else as text.
package syncserver;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class SyncServer {
    private final HttpServer server;
    private final File folder;

    public SyncServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        SyncServer s = new SyncServer(args.length > 0 ? Integer.parseInt(args[0]) : 8099,
                                      new File(args.length > 1 ? args[1] : "sync-files"));
        s.start();
        System.out.println("Sync server stand-in on http://localhost:" + s.getPort() + "/ serving "
                           + s.folder.getAbsolutePath());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        byte[] body;
        String type = "text/plain; charset=UTF-8";
        if ("POST".equals(ex.getRequestMethod())) {
            body = ex.getRequestBody().readAllBytes();
            String sent = ex.getRequestHeaders().getFirst("Content-type");
            if (sent != null && sent.contains("multipart/form-data")) {
                type = "application/octet-stream";
            }
        } else {
            File file = new File(folder, ex.getRequestURI().getPath());
            if (!file.isFile()) {
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
            body = Files.readAllBytes(file.toPath());
            String query = ex.getRequestURI().getQuery();
            if (query != null && query.contains("queryId=35")) {
                StringBuilder hex = new StringBuilder();
                for (byte b : body) {
                    hex.append(String.format("%02X", b & 0xff));
                }
                body = ("S:" + hex.length() + ":" + hex).getBytes(StandardCharsets.UTF_8);
            } else {
                type = "application/octet-stream";
            }
        }
        System.out.println("SYNC " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> 200, " + body.length + " bytes");
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
