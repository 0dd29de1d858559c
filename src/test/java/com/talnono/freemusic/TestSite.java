package com.talnono.freemusic;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * Stand-in for an odd web site in rule tests: MyApp.HTTP_CLIENT's proxy on 127.0.0.1 answering every
 * URL with one body, typed as its "type=" query says (else text/html). WebStandIn.start() undoes it.
 */
final class TestSite {
    static HttpServer serve(final byte[] body) throws IOException {
        HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                String query = ex.getRequestURI().getQuery();
                String type = query != null && query.startsWith("type=") ? query.substring(5) : "text/html";
                ex.getResponseHeaders().set("Content-Type", type);
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
                ex.close();
            }
        });
        site.start();
        MyApp.HTTP_CLIENT.getHostConfiguration().setProxy("127.0.0.1", site.getAddress().getPort());
        return site;
    }
}
