// Stand-in for the registration server behind BarnService and for the source of the app's latest
// published version: a small HTTP server on this machine. It keeps what it is sent in memory and
// answers from that alone. It also serves the help and legal pages that the app's web_preset_*
// addresses name.
//
//   GET  /registrations/{serial}   -> {"registered": true|false}
//   POST /registrations/{serial}   -> stores a registration form (JSON); 400 when malformed
//   PUT  /apps/{package}/version   -> publishes a version (plain text)
//   GET  /apps/{package}/version   -> the newest published version, 404 when none
//   GET  /pages/{name}.html        -> a page titled after its name
//
// Start it alone with: mvn -q exec:java -Dexec.mainClass=standin.RegistrationServer
//                      -Dexec.classpathScope=compile [-Dexec.args="PORT"]
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public class RegistrationServer {

    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final List<String> OPT_IN_STATES = Arrays.asList("UserOptedIn", "UserOptedOut", "UserNotGivenChoice");
    private static final List<String> OPT_DEFAULT_STATES = Arrays.asList("In", "Out", "NotShown");

    private final HttpServer server;
    private final Map<String, JSONObject> registrations = new ConcurrentHashMap<>();
    private final Map<String, String> versions = new ConcurrentHashMap<>();
    private volatile int failStatus = 0;
    private volatile int failCount = 0;

    /** Starts serving on 127.0.0.1 at the given port; 0 picks a free one. */
    public RegistrationServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The registration stored for an owl's serial, or null. */
    public JSONObject registration(String serial) {
        return registrations.get(serial);
    }

    public void publishVersion(String packageName, String version) {
        versions.put(packageName, version);
    }

    /** The next count registration calls answer with this HTTP status, as a failing server would. */
    public void failNext(int status, int count) {
        failStatus = status;
        failCount = count;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String[] parts = exchange.getRequestURI().getPath().split("/");
            String method = exchange.getRequestMethod();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (parts.length == 3 && parts[1].equals("registrations")) {
                registrationCall(exchange, method, URLDecoder.decode(parts[2], "UTF-8"), body);
            } else if (parts.length == 4 && parts[1].equals("apps") && parts[3].equals("version")) {
                if (method.equals("PUT") && !body.trim().isEmpty()) {
                    publishVersion(parts[2], body.trim());
                    respond(exchange, 204, "");
                } else if (method.equals("GET") && versions.containsKey(parts[2])) {
                    respond(exchange, 200, versions.get(parts[2]));
                } else {
                    respond(exchange, 404, "");
                }
            } else if (parts.length == 3 && parts[1].equals("pages") && parts[2].endsWith(".html")) {
                String title = parts[2].replace(".html", "").replace('-', ' ');
                respond(exchange, 200, "<html><head><title>" + title + "</title></head><body><h1>"
                        + title + "</h1></body></html>");
            } else {
                respond(exchange, 404, "");
            }
        } catch (RuntimeException e) {
            respond(exchange, 500, "");
        }
    }

    private void registrationCall(HttpExchange exchange, String method, String serial, String body) throws IOException {
        if (failCount > 0) {
            failCount--;
            respond(exchange, failStatus, "");
            return;
        }
        if (method.equals("GET")) {
            respond(exchange, 200, "{\"registered\":" + registrations.containsKey(serial) + "}");
        } else if (method.equals("POST")) {
            JSONObject form = wellFormed(serial, body);
            if (form == null) {
                respond(exchange, 400, "");
            } else {
                registrations.put(serial, form);
                respond(exchange, 201, "{\"registered\":true}");
            }
        } else {
            respond(exchange, 405, "");
        }
    }

    /** The form when it names this serial, a valid email and known opt-in states. */
    private static JSONObject wellFormed(String serial, String body) {
        try {
            JSONObject form = new JSONObject(body);
            boolean ok = serial.equals(form.optString("serial"))
                    && EMAIL.matcher(form.optString("email")).matches()
                    && OPT_IN_STATES.contains(form.optString("emailOptInState"))
                    && OPT_DEFAULT_STATES.contains(form.optString("emailOptDefaultState"));
            return ok ? form : null;
        } catch (JSONException e) {
            return null;
        }
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        RegistrationServer server = new RegistrationServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("Registration server at " + server.url());
    }
}
