/*
 * Stand-in for the account/services API server (outside the app), run on this machine:
 *   POST /login {email, password} answers {"token": ...} for an account of the data file, else 401;
 *   GET /services with "Authorization: Bearer <token>" answers {"services": [...]}, else 401.
 * The data file is read on each request; one that cannot be read answers 500.
 * Start: java -cp <class path with org.json> stubs/api/ApiServer.java stubs/api/accounts.json [port]
 */
package api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ApiServer {
    private ApiServer() {
    }

    public static void main(String[] args) throws IOException {
        start(args[0], args.length > 1 ? Integer.parseInt(args[1]) : 18080);
    }

    public static HttpServer start(String dataFile, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/login", exchange -> answer(exchange, dataFile, true));
        server.createContext("/services", exchange -> answer(exchange, dataFile, false));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, String dataFile, boolean login) throws IOException {
        int status = 401;
        JSONObject reply = new JSONObject();
        try {
            JSONArray accounts = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8))
                    .getJSONArray("accounts");
            JSONObject request = login ? new JSONObject(read(exchange.getRequestBody())) : null;
            String bearer = "Bearer ";
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            for (int i = 0; i < accounts.length(); i++) {
                JSONObject account = accounts.getJSONObject(i);
                boolean match = login
                        ? account.getString("email").equalsIgnoreCase(request.optString("email"))
                                && account.getString("password").equals(request.optString("password"))
                        : (bearer + account.getString("token")).equals(authorization);
                if (!match) continue;
                status = 200;
                if (login) reply.put("token", account.getString("token"));
                else reply.put("services", account.getJSONArray("services"));
                break;
            }
            if (status == 401) reply.put("error", "unauthorized");
        } catch (Exception e) {
            status = 500;
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        in.transferTo(text);
        return text.toString(StandardCharsets.UTF_8);
    }
}
