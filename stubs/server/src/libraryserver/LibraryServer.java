/*
 * Stand-in for the app's server, which cannot be had: a small working replacement written with the
 * JDK alone (com.sun.net.httpserver). It serves every exchange the app makes (sign-in, accounts,
 * libraries, indexes, assets, completions, likes, forms, terms of service, pages) from the data
 * folder stubs/server/data and keeps its state in memory, so a restart forgets what was changed.
 *
 * Build and start, from the repository root (Java 17):
 *
 *     javac -d target/server $(find stubs/server -name '*.java') && java -cp target/server libraryserver.LibraryServer [port] [data-folder]
 *
 * The port defaults to 8642 (the app's R.string.server_host) and the data folder to stubs/server/data.
 * Every request answered is printed on the console, with what it did; e-mails the server would
 * send (login links, new passwords) are printed there too.
 */
package libraryserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Routes each request by its path:
 * - /mobldocs/{library}/{protocol version}/{language}/{phone|tablet}/{density}/{call}: the app's
 *   calls; the version, language, device class and density are free;
 * - /assets/{library}/{file}: the files an index names;
 * - /pages/{file} and /{name} (= /pages/{name}.html): plain pages (terms of use, privacy policy,
 *   feedback, remote documents).
 */
public class LibraryServer {

    static final int kDefaultPort = 8642;

    private static final ThreadLocal<List<String>> notes = new ThreadLocal<>();

    private final ServerState state;

    private LibraryServer(ServerState state) {
        this.state = state;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : kDefaultPort;
        File data = new File(args.length > 1 ? args[1] : "stubs/server/data");
        if (!new File(data, "server.json").isFile()) {
            System.err.println("No server.json in " + data.getAbsolutePath()
                    + ": start from the repository root or give the data folder as the second argument.");
            System.exit(1);
        }

        ServerState state = new ServerState(data);
        LibraryServer server = new LibraryServer(state);

        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", server::handle);
        http.setExecutor(Executors.newFixedThreadPool(8));
        http.start();

        System.out.println("Library server (stand-in for the app's server) on http://localhost:" + port
                + " with data from " + data.getPath());
        for (Library library : state.libraries.values()) {
            System.out.println("  library " + library.id + " (" + library.title() + "), index " + library.identifier);
        }
        System.out.flush();
    }

    /** Prints a line under the request being answered (or at once outside a request). */
    static void say(String line) {
        List<String> list = notes.get();
        if (list != null) {
            list.add(line);
        } else {
            synchronized (System.out) {
                System.out.println("  " + line);
            }
        }
    }

    // =============================================================================================
    // Routing
    // =============================================================================================

    private void handle(HttpExchange exchange) throws IOException {
        notes.set(new ArrayList<>());
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        Reply reply;
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String host = exchange.getRequestHeaders().getFirst("Host");
            String server = "http://" + (host != null ? host : "localhost:" + kDefaultPort);
            reply = route(segments(path), new String(body, StandardCharsets.UTF_8), server);
        } catch (Failure failure) {
            reply = Reply.failure(failure);
        } catch (IllegalArgumentException e) {
            reply = Reply.failure(new Failure(400, "bad-request", "The request could not be read: " + e.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.failure(new Failure(500, "server-error", e.toString()));
        }

        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }

        String time = new SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(new Date());
        synchronized (System.out) {
            System.out.println(time + " " + method + " " + path + " -> " + reply.status
                    + (reply.note != null ? " " + reply.note : ""));
            for (String line : notes.get()) {
                System.out.println("  " + line);
            }
            System.out.flush();
        }
        notes.remove();
    }

    private Reply route(String[] segments, String body, String server) throws Exception {
        if (segments.length >= 7 && segments[0].equals("mobldocs")) {
            String call = String.join("/", Arrays.copyOfRange(segments, 6, segments.length));
            String prefix = server + "/mobldocs/";
            String suffix = "/" + String.join("/", Arrays.copyOfRange(segments, 2, 6));
            return call(state.library(segments[1]), call, body, server, prefix, suffix);
        }
        if (segments.length == 3 && segments[0].equals("assets")) {
            byte[] asset = state.library(segments[1]).asset(segments[2]);
            if (asset == null) {
                throw new Failure(404, "not-found", "The library " + segments[1] + " has no file " + segments[2] + ".");
            }
            return Reply.bytes(contentType(segments[2]), asset, asset.length + " bytes");
        }
        if (segments.length == 2 && segments[0].equals("pages")) {
            return page(segments[1]);
        }
        if (segments.length == 1) {
            return page(segments[0] + ".html");
        }
        throw new Failure(404, "not-found", "Nothing is served at /" + String.join("/", segments) + ".");
    }

    /**
     * The calls under a /mobldocs base. TPProtocol calls carry {"environment", "request"} and are
     * answered {"success": true, "response": ...}; the others are as the app's code fixes them.
     */
    private Reply call(Library library, String call, String text, String server, String prefix, String suffix)
            throws Exception {
        switch (call) {
            // --- pages ---------------------------------------------------------------------------
            case "library-details":
                return Reply.html(library.detailsPage(), library.id);
            case "location-cities":
                return Reply.json(state.storeLocations(library.id), library.id);
            case "services":
                return Reply.json(state.storeServices(library.id), library.id);
            case "notifications/list":
                return Reply.bytes("application/json; charset=utf-8",
                        Files.readAllBytes(state.notificationsFile.toPath()), null);

            // --- exchanges coded in the app with okhttp (bare bodies) ---------------------------------
            case "libraries":
                return Reply.json(state.libraryList(Json.parseObject(text), prefix, suffix, server + "/assets/"), null);
            case "remove-library":
                return Reply.json(state.removeLibrary(Json.parseObject(text)), null);
            case "update-information":
                return Reply.json(state.changePassword(Json.parseObject(text)), null);

            // --- account API (Retrofit, bare bodies) -------------------------------------------
            case "account/login":
                return Reply.json(state.accountLogin(Json.parseObject(text)), null);
            case "account/social-login":
                return Reply.json(state.accountSocialLogin(Json.parseObject(text)), null);
            case "account/create":
                return Reply.json(state.accountCreate(Json.parseObject(text)), null);
            case "account/reset-password":
                state.resetPassword(Json.parseObject(text));
                return Reply.json(Json.map("success", true, "error", new LinkedHashMap<>()), null);
            case "account/update":
                return Reply.json(state.accountUpdate(Json.parseObject(text)), null);
            case "account/update-password":
                return Reply.json(state.changePassword(Json.parseObject(text)), null);
            case "account/check-token":
                return Reply.json(state.accountCheckToken(Json.parseObject(text)), null);
            default:
                break;
        }

        // --- calls with {"environment", "request"} ---------------------------------------------
        Map<String, Object> envelope = Json.parseObject(text);
        Map<String, Object> environment = Json.object(envelope, "environment");
        if (environment == null) {
            environment = new LinkedHashMap<>();
        }
        Object requestValue = envelope.get("request");
        @SuppressWarnings("unchecked")
        Map<String, Object> request = requestValue instanceof Map ? (Map<String, Object>) requestValue : new LinkedHashMap<>();

        switch (call) {
            case "authenticate": {
                Map<String, Object> user = state.authenticate(environment, request);
                return Reply.success(user, Json.string(request, "method") + " sign-in of " + user.get("identifier"));
            }
            case "create-account":
                return Reply.success(state.createAccount(request), null);
            case "request-invite":
                return Reply.success(state.requestInvite(request), null);
            case "reset-password":
                return Reply.success(state.resetPassword(request), null);
            case "login-link":
                return Reply.success(state.loginLink(request), null);
            case "activate-code":
                return Reply.success(state.activateCode(environment, request), null);
            case "document-completion":
                return Reply.success(state.documentCompletion(environment, request), null);
            case "document-completions":
                return Reply.success(state.documentCompletions(environment), null);
            case "terms-of-service-version":
                return Reply.success(Json.map("version", state.termsOfServiceVersion), null);
            case "terms-of-service":
                return Reply.success(Json.map("version", state.termsOfServiceVersion,
                        "content", state.termsOfService), null);
            default:
                break;
        }

        // --- calls about one library: the app's own, or one the user holds --------------------------
        state.checkAccess(environment, library.id);
        switch (call) {
            case "index-identifier":
                return Reply.success(Json.map("identifier", library.identifier), library.identifier);
            case "index":
                return Reply.success(new Json.Raw(library.indexText(server)), library.identifier);
            case "authids":
                return Reply.success(state.authids(environment), null);
            case "likes":
                return Reply.success(state.likes(environment, library.id), null);
            case "submit-form":
                return Reply.success(state.submitForm(environment, requestValue), null);
            case "set-preferred-location":
                return Reply.json(state.setPreferredLocation(environment, library.id, request), null);
            default:
                throw new Failure(404, "not-found", "There is no call " + call + ".");
        }
    }

    private Reply page(String name) throws Exception {
        File file = new File(state.pagesFolder, name);
        if (name.startsWith(".") || !file.isFile()) {
            throw new Failure(404, "not-found", "There is no page " + name + ".");
        }
        return Reply.bytes(contentType(name), Files.readAllBytes(file.toPath()), null);
    }

    // =============================================================================================
    // Replies
    // =============================================================================================

    /** One answer: status, content type, body, and a note for the console line. */
    static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;
        final String note;

        Reply(int status, String contentType, byte[] body, String note) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
            this.note = note;
        }

        static Reply json(Object value, String note) {
            return new Reply(200, "application/json; charset=utf-8",
                    Json.write(value).getBytes(StandardCharsets.UTF_8), note);
        }

        /** {"success": true, "response": response} */
        static Reply success(Object response, String note) {
            return json(Json.map("success", true, "response", response), note);
        }

        /** {"success": false, "error": {"type", "description", "details"}} */
        static Reply failure(Failure failure) {
            Map<String, Object> error = Json.map("type", failure.type, "description", failure.description,
                    "details", failure.description);
            return new Reply(failure.status, "application/json; charset=utf-8",
                    Json.write(Json.map("success", false, "error", error)).getBytes(StandardCharsets.UTF_8),
                    failure.type + ": " + failure.description);
        }

        static Reply html(String html, String note) {
            return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8), note);
        }

        static Reply bytes(String contentType, byte[] body, String note) {
            return new Reply(200, contentType, body, note);
        }
    }

    // =============================================================================================
    // Helpers
    // =============================================================================================

    private static String[] segments(String rawPath) {
        List<String> segments = new ArrayList<>();
        for (String segment : rawPath.split("/")) {
            if (!segment.isEmpty()) {
                segments.add(URLDecoder.decode(segment.replace("+", "%2B"), StandardCharsets.UTF_8));
            }
        }
        return segments.toArray(new String[0]);
    }

    static String contentType(String name) {
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (extension) {
            case "json": return "application/json; charset=utf-8";
            case "html": return "text/html; charset=utf-8";
            case "pdf": return "application/pdf";
            case "png": return "image/png";
            case "mp4": return "video/mp4";
            case "wav": return "audio/wav";
            case "zip": return "application/zip";
            case "docx": return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
            default: return "application/octet-stream";
        }
    }
}
