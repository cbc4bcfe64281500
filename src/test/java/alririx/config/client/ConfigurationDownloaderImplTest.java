/*
 * Tests ConfigurationDownloaderImpl against a real HTTP server started in-process before each test
 * and stopped after it. Each test sets the reply through answer, calls downloadAlriRixConfig, and
 * then checks both the returned record and the query and headers that the handler captured from
 * the request.
 */
package alririx.config.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.auth.oauth2.AccessToken;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ConfigurationDownloaderImplTest {
    private HttpServer server;
    private int status;
    private String body;
    private String query;
    private Headers headers;
    private ConfigurationDownloaderImpl downloader;

    @BeforeEach
    void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // The handler stores the raw query and the request headers in fields so the test can
        // assert on them after the call. It reads body, so answer must run before any request is
        // made.
        server.createContext("/api/v1/config", exchange -> {
            query = exchange.getRequestURI().getRawQuery();
            headers = exchange.getRequestHeaders();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // The token supplier always gives "secret", which the first test expects to see as "Bearer
        // secret".
        downloader = new ConfigurationDownloaderImpl("http://localhost:" + server.getAddress().getPort(),
                () -> Optional.of(new AccessToken("secret", null)));
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    private void answer(int status, String body) {
        this.status = status;
        this.body = body;
    }

    @Test
    void downloadMapsAllFieldsAndSendsHeaders() throws IOException {
        // The numeric and boolean property values must come back as the strings "7" and "true",
        // while the nested object "bad" must be dropped. The device is not in the body, so the
        // record takes it from the argument.
        answer(200, "{\"xmlFile\":\"<x/>\",\"libraryPath\":\"/opt/lib\",\"classPath\":\"a.jar\","
                + "\"localXmlFilePath\":\"/etc/jpos.xml\","
                + "\"systemProperties\":{\"port\":7,\"on\":true,\"bad\":{\"a\":1}}}");

        var config = downloader.downloadAlriRixConfig("pos 1");

        assertEquals(new AlriRixConfig("pos 1", "<x/>", "/opt/lib", "a.jar",
                Map.of("port", "7", "on", "true"), "/etc/jpos.xml"), config);
        // The space in "pos 1" must reach the server form-encoded as "+".
        assertEquals("device=pos+1", query);
        assertEquals("Bearer secret", headers.getFirst("Authorization"));
        assertEquals("true", headers.getFirst("Ignore-Domain-Check"));
    }

    @Test
    void eitherXmlFieldIsEnoughAndNoTokenSendsNoAuthorization() throws IOException {
        // An empty token supplier must lead to a request with no Authorization header.
        downloader = new ConfigurationDownloaderImpl("http://localhost:" + server.getAddress().getPort(),
                Optional::empty);
        // The body has no xmlFile, but localXmlFilePath alone is enough for the download to
        // succeed. The missing systemProperties must become an empty map, not null.
        answer(200, "{\"localXmlFilePath\":\"/etc/jpos.xml\",\"libraryPath\":\"l\",\"classPath\":\"c\"}");

        var config = downloader.downloadAlriRixConfig("d");

        assertNull(config.xmlFile());
        assertEquals(Map.of(), config.systemProperties());
        assertNull(headers.getFirst("Authorization"));
    }

    @Test
    void badAnswersFail() {
        // Each case must fail with IOException: a 500 status even with a valid body, a JSON array,
        // a missing classPath, a null xmlFile with no local path, and neither XML field. bad[1]
        // names the failing case in the assertion message.
        for (var bad : new String[][] {
                {"500", "{\"xmlFile\":\"x\",\"libraryPath\":\"l\",\"classPath\":\"c\"}"},
                {"200", "[1]"},
                {"200", "{\"xmlFile\":\"x\",\"libraryPath\":\"l\"}"},
                {"200", "{\"xmlFile\":null,\"libraryPath\":\"l\",\"classPath\":\"c\"}"},
                {"200", "{\"libraryPath\":\"l\",\"classPath\":\"c\"}"}}) {
            answer(Integer.parseInt(bad[0]), bad[1]);
            assertThrows(IOException.class, () -> downloader.downloadAlriRixConfig("d"), bad[1]);
        }
    }
}
