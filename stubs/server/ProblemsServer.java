// Stand-in for the game's problems server, which is not rebuilt here: a plain HTTP server on
// 127.0.0.1 that answers GET /problems/shogi with the JSON array read from the file it is given,
// and 404 to anything else. Run: java stubs/server/ProblemsServer.java PORT FILE
package server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class ProblemsServer {

    /** Port 0 takes a free port; the server's address tells which. */
    public static HttpServer start(int port, Path file) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestMethod().equals("GET")
                    && exchange.getRequestURI().getPath().equals("/problems/shogi");
            byte[] body = found ? Files.readAllBytes(file) : new byte[0];
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("problems at http://127.0.0.1:" + server.getAddress().getPort() + "/problems/shogi");
    }
}
