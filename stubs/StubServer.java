/*
 * Stand-in for the app's two servers, which can't be had here, on 127.0.0.1:
 * - the list server (a small working replacement): /zadk/list.php?p=N answers the entries of
 *   catalogue.tsv (id, title, sn) whose id lies in group N (50(N-1)+1 .. 50N), as the JSON array
 *   that MainActivity2 reads;
 * - the popup ad service (a plain stand-in): /json/ads.txt answers the text of ads.txt ("0" = no popup).
 * The app's URLs stay as written: while it runs, the JVM's http proxy points them here.
 */
package lorrobex.zadk;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class StubServer {

    final HttpServer server;

    /** Serves the files of dir and sets the JVM's http proxy to it. */
    StubServer(final File dir) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/zadk/list.php", exchange -> {
            int group = Integer.parseInt(exchange.getRequestURI().getQuery().replace("p=", ""));
            JSONArray entries = new JSONArray();
            for (String line : Files.readAllLines(new File(dir, "catalogue.tsv").toPath())) {
                String[] field = line.split("\t");
                int id = Integer.parseInt(field[0]);
                if (id > 50 * (group - 1) && id <= 50 * group)
                    entries.put(new JSONObject(Map.of("id", field[0], "title", field[1], "sn", field[2])));
            }
            answer(exchange, entries.toString());
        });
        server.createContext("/json/ads.txt", exchange ->
                answer(exchange, Files.readString(new File(dir, "ads.txt").toPath()).trim()));
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
    }

    static void answer(HttpExchange exchange, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Stops serving and clears the proxy. */
    void close() {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }
}
