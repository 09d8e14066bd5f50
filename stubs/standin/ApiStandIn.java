package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the app's REST API, a server that can't be had here: one HTTP server on localhost
 * that keeps users, session tokens, password reset hashes and push tokens in memory, and serves the
 * site's storage/files/ from a folder. Printing the reset link stands for the mail it would send.
 *
 * Start: java stubs/standin/ApiStandIn.java [port] [files folder]
 * The app is then pointed at http://127.0.0.1:PORT/ for both the API and the site address.
 */
public class ApiStandIn {

    /** A registered user: the signup form fields, the push token and the unread messages. */
    public static class User {
        public final Map<String, String> fields;
        public final String id;
        public final List<String> newMessages = new ArrayList<>();
        public volatile String pushToken;

        User(Map<String, String> fields, String id) {
            this.fields = fields;
            this.id = id;
        }
    }

    public final Map<String, User> users = new ConcurrentHashMap<>();
    final Map<String, User> tokens = new ConcurrentHashMap<>();
    final Map<String, User> hashes = new ConcurrentHashMap<>();
    final HttpServer server;
    final File files;
    public volatile String lastResetLink;

    public ApiStandIn(int port, File files) throws IOException {
        this.files = files;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public User userWithToken(String token) {
        return tokens.get(token);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        User session = tokens.get(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")));
        String route = ex.getRequestMethod() + " " + path;
        System.out.println("stand-in API: " + route);
        if (path.startsWith("/storage/files/") && ex.getRequestMethod().equals("GET")) {
            File file = new File(files, path.substring("/storage/files/".length()));
            if (file.isFile() && file.getParentFile().equals(files)) {
                send(ex, 200, Files.readAllBytes(file.toPath()));
            } else {
                reply(ex, 404, "File not found");
            }
            return;
        }
        switch (route) {
            case "POST /user/register": {
                String email = form.getOrDefault("email", "");
                if (email.isEmpty() || users.containsKey(email)) {
                    reply(ex, 409, "This email is already registered");
                } else {
                    users.put(email, new User(form, String.valueOf(users.size() + 1)));
                    reply(ex, 200, "Your account is created, you can log in now");
                }
                return;
            }
            case "POST /user/login": {
                User user = users.get(form.getOrDefault("username", ""));
                if (user == null || !user.fields.get("password").equals(form.get("password"))) {
                    reply(ex, 401, "Wrong email or password");
                } else {
                    String token = UUID.randomUUID().toString();
                    tokens.put(token, user);
                    session(ex, user, token);
                }
                return;
            }
            case "POST /user/check":
                if (session == null) {
                    reply(ex, 401, "Your session has ended, please log in");
                } else {
                    session(ex, session, ex.getRequestHeaders().getFirst("Authorization"));
                }
                return;
            case "POST /user/logout":
                if (session == null) {
                    reply(ex, 401, "Your session has ended, please log in");
                } else {
                    tokens.remove(ex.getRequestHeaders().getFirst("Authorization"));
                    reply(ex, 200, "You are logged out");
                }
                return;
            case "POST /user/password/reset": {
                User user = users.get(form.getOrDefault("email", ""));
                if (user == null) {
                    reply(ex, 404, "No account with this email");
                } else {
                    String hash = UUID.randomUUID().toString().replace("-", "");
                    hashes.put(hash, user);
                    lastResetLink = address() + "reset/" + hash;
                    System.out.println("stand-in API: mail to " + user.fields.get("email") + ": " + lastResetLink);
                    reply(ex, 200, "A link to reset your password was sent to your email");
                }
                return;
            }
            case "POST /user/password/change": {
                User user = hashes.remove(form.getOrDefault("hash", ""));
                if (user == null || form.getOrDefault("newpassword", "").isEmpty()) {
                    reply(ex, 400, "This reset link is not valid");
                } else {
                    user.fields.put("password", form.get("newpassword"));
                    reply(ex, 200, "Your password is changed");
                }
                return;
            }
            case "PUT /avl/user":
                if (session == null) {
                    reply(ex, 401, "Your session has ended, please log in");
                } else {
                    session.pushToken = form.get("android_push_token");
                    reply(ex, 200, "Push token saved");
                }
                return;
            default:
                reply(ex, 404, "Not found");
        }
    }

    // The answer of login and check: the session, the language chosen at signup, the unread
    // messages and the picture, when the files folder holds one named after the user's id.
    private void session(HttpExchange ex, User user, String token) throws IOException {
        int lang = List.of("English", "Danish", "Spanish").indexOf(user.fields.get("language")) + 1;
        StringBuilder messages = new StringBuilder();
        for (String m : user.newMessages) {
            messages.append(messages.length() == 0 ? "" : ",").append(quote(m));
        }
        String picture = "";
        String[] names = files.list();
        for (String name : names == null ? new String[0] : names) {
            if (name.startsWith(user.id + ".")) {
                picture = ",\"data\":{\"profile_picture\":" + quote(name) + "}";
            }
        }
        send(ex, 200, ("{\"token\":" + quote(token) + ",\"id_user\":" + quote(user.id) + ",\"lang\":"
                + Math.max(lang, 1) + ",\"new_messages\":[" + messages + "]" + picture + "}")
                .getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int code, String message) throws IOException {
        send(ex, code, ("{\"message\":" + quote(message) + "}").getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File files = new File(args.length > 1 ? args[1] : "stubs/files");
        ApiStandIn api = new ApiStandIn(port, files);
        System.out.println("stand-in API on " + api.address() + ", files from " + files.getAbsolutePath());
    }
}
