// Stand-in for the app's server (see README, "Data and sync"): a small HTTP server on this machine that serves
// the certificate and template lists the app downloads (lince_server_base + lince_server_certificates or
// lince_server_templates) from the JSON files of its data folder, by default the ones beside this file.
// Run alone from the repository root: java stubs/server/LinceServer.java [port] [data folder]
package server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class LinceServer {

    /** Serves GET /certificates and /templates from certificates.json and templates.json in dataDir. */
    public static HttpServer start(int port, Path dataDir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        serve(server, "/certificates", dataDir.resolve("certificates.json"));
        serve(server, "/templates", dataDir.resolve("templates.json"));
        server.start();
        return server;
    }

    private static void serve(HttpServer server, String path, Path file) {
        server.createContext(path, exchange -> {
            byte[] body = Files.readAllBytes(file);
            exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/server");
        start(port, data);
        System.out.println("LinceServer: http://127.0.0.1:" + port + " serving " + data.toAbsolutePath());
    }
}
