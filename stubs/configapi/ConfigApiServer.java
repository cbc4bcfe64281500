// Stand-in for the alririx-configuration API server: GET /api/v1/config?device=D answers with the
// bytes of D.json from a folder, 404 when there is none.
package configapi;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class ConfigApiServer {

    /**
     * Usage: ConfigApiServer PORT FOLDER
     */
    public static void main(String[] args) throws IOException {
        Path folder = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/api/v1/config", exchange -> {
            String device = "";
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                if (pair.startsWith("device=")) {
                    device = URLDecoder.decode(pair.substring(7), StandardCharsets.UTF_8);
                }
            }
            boolean authorized = exchange.getRequestHeaders().containsKey("Authorization");
            Path file = folder.resolve(device + ".json");
            boolean found = Files.isRegularFile(file);
            int status = found ? 200 : 404;
            System.out.printf("device=%s authorization=%s status=%d%n", device, authorized ? "yes" : "no", status);
            byte[] body = found ? Files.readAllBytes(file) : new byte[0];
            exchange.sendResponseHeaders(status, found ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("Stand-in alririx-configuration API on http://localhost:" + args[0]);
    }
}
