// Stand-in for the PAM server: answers the password lookup that PAMVault sends, from pam-server.json.
package com.selmevel.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * PamServer [PORT]: listens on localhost:PORT (default 8282) for
 * POST /restapi/json/v1/integrations/pta/password.
 */
public class PamServer {

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8282);
    }

    public static HttpServer start(int port) throws IOException {
        JSONObject data;
        try (InputStream input = PamServer.class.getResourceAsStream("/pam-server.json")) {
            data = new JSONObject(new JSONTokener(input));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/restapi/json/v1/integrations/pta/password", exchange -> answer(exchange, data));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, JSONObject data) throws IOException {
        JSONObject answer = new JSONObject();
        int status = 200;
        if (!data.getString("apiKey").equals(exchange.getRequestHeaders().getFirst("APP_AUTHTOKEN"))) {
            status = 401;
            answer.put("message", "APP_AUTHTOKEN refused");
        } else {
            JSONObject details = inputData(exchange).getJSONObject("operation").getJSONObject("Details");
            JSONObject account = find(data.getJSONArray("accounts"), details.optString("RESOURCENAME"), details.optString("ACCOUNTNAME"));
            if (account == null) {
                status = 404;
                answer.put("message", "no such account");
            } else {
                JSONObject found = new JSONObject().put("PASSWORD", account.getString("password")).put("DOMAINNAME", account.optString("domain"));
                answer.put("operation", new JSONObject().put("Details", found));
            }
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The form field INPUT_DATA of the urlencoded body, as JSON. */
    private static JSONObject inputData(HttpExchange exchange) throws IOException {
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String field : form.split("&")) {
            String[] pair = field.split("=", 2);
            if (pair.length == 2 && "INPUT_DATA".equals(URLDecoder.decode(pair[0], StandardCharsets.UTF_8))) {
                return new JSONObject(URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
            }
        }
        return new JSONObject().put("operation", new JSONObject().put("Details", new JSONObject()));
    }

    private static JSONObject find(JSONArray accounts, String resource, String account) {
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject entry = accounts.getJSONObject(i);
            if (entry.getString("resource").equals(resource) && entry.getString("account").equals(account)) {
                return entry;
            }
        }
        return null;
    }
}
