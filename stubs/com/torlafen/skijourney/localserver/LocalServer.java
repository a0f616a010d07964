// Local replacement for the online services the app calls and that can't be had here (see
// README): the Azure table of online ski areas, the elevation service and RunKeeper. It serves
// the data files of stubs/data on the localhost port that the app's settings name (strings.xml).
// Start: mvn -q compile exec:java -Dexec.mainClass=com.torlafen.skijourney.localserver.LocalServer
package com.torlafen.skijourney.localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class LocalServer {

    public static final int PORT = 8765;

    public static HttpServer start(int port, File dataDir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/tables/AzureSkiArea", new SkiAreaTable(new File(dataDir, "skiareas.json")));
        server.createContext("/REST/v1/Elevation/List", new ElevationService(new File(dataDir, "elevation-grid.txt")));
        server.createContext("/runkeeper", new RunKeeperService(new File(dataDir, "runkeeper")));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        File dataDir = new File(args.length > 1 ? args[1] : "stubs/data");
        start(port, dataDir);
        System.out.println("Local server on http://localhost:" + port + "/ serving " + dataDir.getAbsolutePath());
    }

    /** The decoded parameters of a query string or of a form body. */
    static Map<String, String> parameters(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded == null) {
            return values;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                try {
                    values.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                } catch (java.io.UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return values;
    }

    /** The decoded parameters of a request's form body. */
    static Map<String, String> form(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buffer = new byte[4096];
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
            body.write(buffer, 0, n);
        }
        return parameters(new String(body.toByteArray(), StandardCharsets.UTF_8));
    }

    static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
