// Stand-in for a backend game server, not one: only the plug-in's backend side, HTTP on 127.0.0.1:PORT.
// GET /ping?secret=S and POST /shutdown?secret=S answer 200 when S is SECRET, else 403.
package com.quanerix.standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

public class StandInBackend {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        String secret = args[1];
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", exchange -> {
            String request = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
            boolean ping = request.equals("GET /ping");
            boolean stop = request.equals("POST /shutdown");
            int code = !ping && !stop ? 404 : ("secret=" + secret).equals(exchange.getRequestURI().getQuery()) ? 200 : 403;
            System.out.println(request + " -> " + code);
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
            if (stop && code == 200) {
                System.out.println("Shutdown requested: backend on port " + port + " stops.");
                System.exit(0);
            }
        });
        http.start();
        System.out.println("Backend listening on 127.0.0.1:" + port);
    }
}
