/*
 * Stand-in for the resource file server that the app settings' download URLs name
 * (http://localhost:18642/). A small HTTP server on loopback built on the JDK's
 * com.sun.net.httpserver: a GET of "/<name>" for a name given to serve() answers that many bytes
 * of generated content (byte i is i % 251), 200 for the whole file and 206 from byte N for
 * "Range: bytes=N-". Other names answer 404.
 */
package com.nordanix.android;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves generated files of given names and sizes on a loopback port, honouring Range requests.
 */
public class FileServerStub {

    private final int port;

    private final Map<String, Long> sizes = new ConcurrentHashMap<String, Long>();

    private HttpServer server = null;

    public FileServerStub(int port) {
        this.port = port;
    }

    /**
     * From now on "/name" answers size bytes. Calling it again changes the size.
     */
    public void serve(String name, long size) {
        sizes.put(name, size);
    }

    public void start() {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
        server = null;
    }

    private void answer(HttpExchange exchange) throws IOException {
        Long size = sizes.get(exchange.getRequestURI().getPath().substring(1));
        if (size == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        long from = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        // Only the open-ended "bytes=N-" form is honoured; a closed range such as "bytes=0-99", or
        // a list of ranges, gets the whole file with 200. HTTP lets a server ignore Range this
        // way, and a client must accept the full body.
        if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
            from = Long.parseLong(range.substring(6, range.length() - 1));
            if (from >= size) {
                exchange.sendResponseHeaders(416, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (size - 1) + "/" + size);
            exchange.sendResponseHeaders(206, size - from);
        } else {
            // A length of 0 would mean chunked; -1 means no body.
            exchange.sendResponseHeaders(200, size == 0 ? -1 : size);
        }
        OutputStream out = exchange.getResponseBody();
        byte[] buffer = new byte[8192];
        for (long i = from; i < size; ) {
            int count = (int) Math.min(buffer.length, size - i);
            for (int k = 0; k < count; k++) {
                buffer[k] = (byte) ((i + k) % 251);
            }
            out.write(buffer, 0, count);
            i += count;
        }
        exchange.close();
    }
}
