/*
 * Stand-in for the licence registration server, which these machines cannot reach. It listens on
 * 127.0.0.1 at the port given as its argument (0 or none: any free one) and serves POST /registration
 * and POST /offline. It holds no licence and always refuses: it never answers 200, and its
 * {"err": "..."} names the field that is empty, the body that is not JSON, or the serial number refused.
 */
package registrationserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class RegistrationServer {

    private static final String[] FIELDS = {"productid", "localid", "sn", "email", "company", "user", "addr"};

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/registration", RegistrationServer::refuse);
        server.createContext("/offline", RegistrationServer::refuse);
        server.start();
        return server;
    }

    private static void refuse(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 400;
        String err = null;
        try {
            JsonObject form = JsonParser.parseString(body).getAsJsonObject();
            for (String field : FIELDS) {
                JsonElement value = form.get(field);
                if (value == null || !value.isJsonPrimitive() || value.getAsString().isEmpty()) {
                    err = "field " + field + " is empty";
                    break;
                }
            }
            if (err == null) {
                status = 403;
                err = "serial number " + form.get("sn").getAsString() + " is refused";
            }
        } catch (RuntimeException ex) {
            err = "the body is not a JSON object";
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("err", err);
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("registration server stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }
}
