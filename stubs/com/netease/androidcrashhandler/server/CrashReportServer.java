// Stand-in for the crash report server that ZipProxy uploads to (the maker's, not to be had
// here): a small receiver on this machine that takes each POSTed zip with its query parameters,
// keeps it in uploads, and answers 200.
package com.netease.androidcrashhandler.server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CrashReportServer {
    /** One upload: the request's query (the cfg parameters) and its body (the zip). */
    public static class Upload {
        public final String query;
        public final byte[] zip;

        Upload(String query, byte[] zip) {
            this.query = query;
            this.zip = zip;
        }
    }

    public final List<Upload> uploads = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    /** Listens on 127.0.0.1 at port (0 for any free one). */
    public CrashReportServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/crashhunter/upload", exchange -> {
            uploads.add(new Upload(exchange.getRequestURI().getRawQuery(), exchange.getRequestBody().readAllBytes()));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }

    /** The address ConfigCore's upload setting takes. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/crashhunter/upload";
    }

    public void stop() {
        server.stop(0);
    }
}
