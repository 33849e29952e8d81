package com.selmevel.bridge.module.rest;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selmevel.bridge.module.rest.controller.CircuitController;
import com.selmevel.stub.Bridge;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.eclipse.jetty.server.Server;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Serves CircuitController through the bridge stand-in, as the README starts it, against an HTTPS
 * upstream on localhost whose certificate the test JVM trusts (see the surefire settings).
 */
class CircuitControllerTest {

    private static final byte[] ZIP_BYTES = { 0x50, 0x4B, 0x03, 0x04, (byte) 0xFF, 0x00, 0x7F };

    private static final String JSON_TEXT = "{\"name\":\"Zo\u00eb \u20ac \u65e5\u672c\"}";

    private static HttpsServer upstream;
    private static Server bridge;
    private static String upstreamUrl;
    private static String circuitsUrl;
    private static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    /** What the upstream received last. */
    private static volatile String receivedPath;
    private static volatile String receivedMethod;
    private static volatile String receivedQuery;
    private static volatile Headers receivedHeaders;
    private static volatile String receivedBody;

    @BeforeAll
    static void start() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream input = CircuitControllerTest.class.getResourceAsStream("/localhost.p12")) {
            keyStore.load(input, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, "changeit".toCharArray());
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);
        upstream = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        upstream.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        upstream.createContext("/", CircuitControllerTest::answer);
        upstream.start();
        upstreamUrl = "https://localhost:" + upstream.getAddress().getPort();

        bridge = Bridge.rest(0, RestServiceConfiguration.class.getName(), CircuitController.class.getName());
        circuitsUrl = "http://localhost:" + bridge.getURI().getPort() + "/api_v1/circuits";
    }

    @AfterAll
    static void stop() throws Exception {
        bridge.stop();
        upstream.stop(0);
    }

    private static void answer(HttpExchange exchange) throws java.io.IOException {
        receivedPath = exchange.getRequestURI().getPath();
        receivedMethod = exchange.getRequestMethod();
        receivedQuery = exchange.getRequestURI().getQuery();
        receivedHeaders = exchange.getRequestHeaders();
        receivedBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Headers headers = exchange.getResponseHeaders();
        byte[] body;
        int status = 200;
        switch (exchange.getRequestURI().getPath()) {
            case "/file":
                headers.set("Content-Type", "application/zip");
                body = ZIP_BYTES;
                break;
            case "/redirect":
                // The same upstream under an address that the allow-list does not hold.
                headers.set("Location", "https://127.0.0.1:" + upstream.getAddress().getPort() + "/echo");
                status = 302;
                body = new byte[0];
                break;
            case "/big":
                headers.set("Content-Type", "text/plain");
                body = "x".repeat(100_000).getBytes(StandardCharsets.UTF_8);
                break;
            case "/json":
                // No charset parameter: JSON is read as UTF-8.
                headers.set("Content-Type", "application/json; v=2");
                body = JSON_TEXT.getBytes(StandardCharsets.UTF_8);
                break;
            default:
                headers.set("Content-Type", "text/plain; charset=UTF-8");
                headers.set("Cache-Control", "no-store");
                headers.set("X-Upstream", "kept back");
                body = "echoed".getBytes(StandardCharsets.UTF_8);
                status = 201;
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static URI circuit(String url, String method, String extraQuery) {
        return URI.create(circuitsUrl + "?_url=" + URLEncoder.encode(url, StandardCharsets.UTF_8) + "&_method=" + method + extraQuery);
    }

    private static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void getForwardsParametersAndHeadersAndReturnsTheUpstreamAnswer() throws Exception {
        HttpResponse<String> response = send(HttpRequest.newBuilder(circuit(upstreamUrl + "/echo?dropped=1", "GET", "&q=v&_skip=s"))
                .header("X-Custom", "yes").header("Cookie", "session=1"));

        assertEquals(201, response.statusCode());
        assertEquals("echoed", response.body());
        assertEquals("no-store", response.headers().firstValue("Cache-Control").orElse(null));
        assertFalse(response.headers().firstValue("X-Upstream").isPresent());
        assertEquals("GET", receivedMethod);
        assertEquals("q=v", receivedQuery);
        assertEquals("yes", receivedHeaders.getFirst("X-Custom"));
        assertNull(receivedHeaders.getFirst("Cookie"));
    }

    @Test
    void getStreamsAFileAsBytes() throws Exception {
        HttpResponse<byte[]> response = CLIENT.send(HttpRequest.newBuilder(circuit(upstreamUrl + "/file", "GET", "")).build(),
                HttpResponse.BodyHandlers.ofByteArray());

        assertEquals("application/zip", response.headers().firstValue("Content-Type").orElse(null));
        assertArrayEquals(ZIP_BYTES, response.body());
    }

    @Test
    void getCapsALongTextAnswer() throws Exception {
        HttpResponse<String> response = send(HttpRequest.newBuilder(circuit(upstreamUrl + "/big", "GET", "")));

        assertEquals(200, response.statusCode());
        int length = response.body().length();
        assertTrue(length > 65_536 && length <= 65_536 + 1024, "capped length " + length);
    }

    @Test
    void jsonWithoutACharsetKeepsItsCharacters() throws Exception {
        assertEquals(JSON_TEXT, send(HttpRequest.newBuilder(circuit(upstreamUrl + "/json", "GET", ""))).body());
        assertEquals(JSON_TEXT, send(HttpRequest.newBuilder(circuit(upstreamUrl + "/json", "POST", ""))
                .POST(HttpRequest.BodyPublishers.noBody())).body());
    }

    @Test
    void postForwardsAJsonBodyAsAForm() throws Exception {
        HttpResponse<String> response = send(HttpRequest.newBuilder(circuit(upstreamUrl + "/echo", "POST", ""))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString("{\"a\":1}")));

        assertEquals(201, response.statusCode());
        assertEquals("echoed", response.body());
        assertEquals("POST", receivedMethod);
        assertEquals("application/x-www-form-urlencoded; charset=UTF-8", receivedHeaders.getFirst("Content-Type"));
        assertEquals("{\"a\":1}", receivedBody);
    }

    @Test
    void postRebuildsAMultipartBody() throws Exception {
        String body = "--b0\r\nContent-Disposition: form-data; name=\"note\"\r\n\r\nhello\r\n"
                + "--b0\r\nContent-Disposition: form-data; name=\"doc\"; filename=\"a.txt\"\r\nContent-Type: text/plain\r\n\r\nfile body\r\n"
                + "--b0--\r\n";
        HttpResponse<String> response = send(HttpRequest.newBuilder(circuit(upstreamUrl + "/echo", "POST", ""))
                .header("Content-Type", "multipart/form-data; boundary=b0").POST(HttpRequest.BodyPublishers.ofString(body)));

        assertEquals(201, response.statusCode());
        assertTrue(receivedHeaders.getFirst("Content-Type").startsWith("multipart/form-data; boundary="));
        assertTrue(receivedBody.contains("name=\"note\"") && receivedBody.contains("hello"), receivedBody);
        assertTrue(receivedBody.contains("name=\"doc\"; filename=\"a.txt\"") && receivedBody.contains("file body"), receivedBody);
    }

    @Test
    void refusedDestinationsAnswer403() throws Exception {
        HttpResponse<String> missing = send(HttpRequest.newBuilder(URI.create(circuitsUrl)));
        assertEquals(403, missing.statusCode());
        assertEquals(403, new JSONObject(missing.body()).getInt("status"));
        assertEquals("Destination not permitted: _url is missing or empty", new JSONObject(missing.body()).getString("response"));

        HttpResponse<String> otherHost = send(HttpRequest.newBuilder(circuit("https://example.invalid/", "POST", ""))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString("{}")));
        assertEquals(403, otherHost.statusCode());
        assertEquals(403, new JSONObject(otherHost.body()).getInt("status"));
    }

    @Test
    void aRedirectOffTheAllowListIsRefused() throws Exception {
        HttpResponse<String> response = send(HttpRequest.newBuilder(circuit(upstreamUrl + "/redirect", "GET", "")));

        assertEquals(500, response.statusCode());
        assertEquals("/redirect", receivedPath);
    }
}
