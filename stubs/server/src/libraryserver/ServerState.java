/*
 * Part of the stand-in for the app's server (see LibraryServer): everything the server knows,
 * kept in memory and started from data/server.json.
 */
package libraryserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Accounts, login-link tokens, activation codes, the libraries each user holds, completions and
 * likes. Every method that reads or changes them is synchronized, so one request changes the state
 * at a time. A refused request throws Failure with the error the app shows.
 */
final class ServerState {

    /** A user: signed in by e-mail (with or without a password) or anonymous on one device. */
    static final class Account {
        final String identifier;
        final String email;
        String password;
        String firstname;
        String lastname;
        /** The device of an anonymous account; null for the others. */
        final String anonymousDevice;
        /** Libraries added by activation codes, in the order they were added. */
        final Set<String> libraries = new LinkedHashSet<>();
        final Set<String> completed = new TreeSet<>();

        Account(String identifier, String email, String anonymousDevice) {
            this.identifier = identifier;
            this.email = email;
            this.anonymousDevice = anonymousDevice;
        }

        String name() {
            return anonymousDevice != null ? "anonymous " + identifier : email;
        }
    }

    private static final String kPasswordLetters = "abcdefghjkmnpqrstuvwxyz23456789";

    final String appLibrary;
    final Map<String, Library> libraries = new LinkedHashMap<>();
    final String termsOfServiceVersion;
    final String termsOfService;
    final File pagesFolder;
    final File notificationsFile;

    private final Map<String, Account> accountsById = new LinkedHashMap<>();
    private final Map<String, Account> accountsByEmail = new HashMap<>();
    private final Map<String, Account> anonymousByDevice = new HashMap<>();
    private final Map<String, String> loginTokens = new HashMap<>();
    private final Map<String, String> activationCodes = new TreeMap<>();
    private final List<String> inviteOnlyDomains;
    /** library id -> document id -> ids of the accounts that like it */
    private final Map<String, Map<String, Set<String>>> likes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextAccount = 1;
    private int nextAnonymous = 1;
    private int nextSubmission = 1;

    ServerState(File dataFolder) throws IOException {
        File serverFile = new File(dataFolder, "server.json");
        Map<String, Object> settings;
        try {
            settings = Json.parseObject(read(serverFile));
        } catch (IllegalArgumentException e) {
            throw new IOException(serverFile + ": " + e.getMessage());
        }

        File[] libraryFolders = new File(dataFolder, "libraries").listFiles(File::isDirectory);
        if (libraryFolders != null) {
            java.util.Arrays.sort(libraryFolders);
            for (File folder : libraryFolders) {
                Library library = new Library(folder);
                libraries.put(library.id, library);
            }
        }

        appLibrary = Json.string(settings, "app-library");
        if (!libraries.containsKey(appLibrary)) {
            throw new IOException(serverFile + ": app-library " + appLibrary + " has no folder in libraries/");
        }

        inviteOnlyDomains = Json.strings(settings, "invite-only-domains");

        Map<String, Object> codes = Json.object(settings, "activation-codes");
        if (codes != null) {
            for (Map.Entry<String, Object> code : codes.entrySet()) {
                activationCodes.put(code.getKey().toUpperCase(Locale.ROOT), (String) code.getValue());
            }
        }

        Object accounts = settings.get("accounts");
        if (accounts instanceof List) {
            for (Object item : (List<?>) accounts) {
                @SuppressWarnings("unchecked")
                Map<String, Object> fields = (Map<String, Object>) item;
                Account account = newAccount(Json.string(fields, "email"));
                account.password = Json.string(fields, "password");
                account.firstname = Json.string(fields, "firstname");
                account.lastname = Json.string(fields, "lastname");
                account.libraries.addAll(Json.strings(fields, "libraries"));
                account.completed.addAll(Json.strings(fields, "completed"));
            }
        }

        Map<String, Object> likeLists = Json.object(settings, "likes");
        if (likeLists != null) {
            for (String libraryId : likeLists.keySet()) {
                Map<String, Object> documents = Json.object(likeLists, libraryId);
                for (String documentId : documents.keySet()) {
                    for (String email : Json.strings(documents, documentId)) {
                        Account account = accountsByEmail.get(email.toLowerCase(Locale.ROOT));
                        if (account != null) {
                            likes.computeIfAbsent(libraryId, k -> new HashMap<>())
                                    .computeIfAbsent(documentId, k -> new TreeSet<>()).add(account.identifier);
                        }
                    }
                }
            }
        }

        termsOfServiceVersion = Json.string(settings, "terms-of-service-version");
        termsOfService = read(new File(dataFolder, "terms-of-service.html"));
        pagesFolder = new File(dataFolder, "pages");
        notificationsFile = new File(dataFolder, "notifications.json");
    }

    // =============================================================================================
    // Signing in (TPProtocol)
    // =============================================================================================

    /**
     * "anonymous" signs in the device's anonymous account (made on first use), "password" an
     * e-mail with its password, "link" the account of an unused login-link token.
     */
    synchronized Map<String, Object> authenticate(Map<String, Object> environment, Map<String, Object> request)
            throws Failure {
        String method = Json.string(request, "method");
        if ("anonymous".equals(method)) {
            String device = Json.string(environment, "deviceid");
            if (device == null || device.isEmpty()) {
                throw new Failure("bad-request", "An anonymous sign-in needs the device id.");
            }
            Account account = anonymousByDevice.get(device);
            if (account == null) {
                account = new Account("anon-" + nextAnonymous++, "", device);
                accountsById.put(account.identifier, account);
                anonymousByDevice.put(device, account);
                LibraryServer.say("new anonymous account " + account.identifier + " for device " + device);
            }
            return userReply(account);
        }
        if ("password".equals(method)) {
            Account account = knownAccount(Json.string(request, "email"));
            checkPassword(account, Json.string(request, "password"));
            return userReply(account);
        }
        if ("link".equals(method)) {
            String token = Json.string(request, "token");
            String identifier = token == null ? null : loginTokens.remove(token);
            if (identifier == null) {
                throw new Failure("invalid-token", "This login link is not valid or has already been used. Ask for a new one.");
            }
            return userReply(accountsById.get(identifier));
        }
        throw new Failure("bad-request", "Unknown sign-in method " + method + ".");
    }

    /**
     * Makes an account without a password for the e-mail and names, and e-mails (prints) a login
     * link for it.
     */
    synchronized Map<String, Object> createAccount(Map<String, Object> request) throws Failure {
        String email = requireEmail(request);
        checkNewEmail(email);
        Account account = newAccount(email);
        account.firstname = Json.string(request, "firstname");
        account.lastname = Json.string(request, "lastname");
        LibraryServer.say("new account " + account.identifier + " for " + email);
        sendLoginLink(account);
        return Json.map("email", email);
    }

    /** Prints a request for an invitation. */
    synchronized Map<String, Object> requestInvite(Map<String, Object> request) throws Failure {
        String email = requireEmail(request);
        Map<String, Object> invite = Json.map("email", email,
                "firstname", Json.string(request, "firstname"),
                "lastname", Json.string(request, "lastname"));
        LibraryServer.say("invitation requested: " + Json.write(invite));
        return Json.map("email", email);
    }

    /** Gives the account a new password and e-mails (prints) it. */
    synchronized Map<String, Object> resetPassword(Map<String, Object> request) throws Failure {
        Account account = knownAccount(requireEmail(request));
        account.password = randomText(kPasswordLetters, 8);
        LibraryServer.say("E-MAIL to " + account.email + ": your new password is " + account.password);
        return Json.map("email", account.email);
    }

    synchronized Map<String, Object> loginLink(Map<String, Object> request) throws Failure {
        Account account = knownAccount(requireEmail(request));
        sendLoginLink(account);
        return Json.map("email", account.email);
    }

    // =============================================================================================
    // Libraries
    // =============================================================================================

    /** The library of that id; HTTP 404 when there is none. */
    Library library(String id) throws Failure {
        Library library = libraries.get(id);
        if (library == null) {
            throw new Failure(404, "not-found", "There is no library " + id + ".");
        }
        return library;
    }

    /** Adds the code's library to the signed-in user. */
    synchronized Map<String, Object> activateCode(Map<String, Object> environment, Map<String, Object> request)
            throws Failure {
        Account account = signedIn(environment);
        String code = Json.string(request, "code");
        String libraryId = code == null ? null : activationCodes.get(code.trim().toUpperCase(Locale.ROOT));
        if (libraryId == null) {
            throw new Failure("invalid-code", "The code " + code + " is not valid.");
        }
        Library library = library(libraryId);
        if (holds(account, libraryId)) {
            throw new Failure("already-active", library.title() + " is already in your libraries.");
        }
        account.libraries.add(libraryId);
        LibraryServer.say(account.name() + " now holds " + libraryId);
        return Json.map("library", libraryId, "title", library.title());
    }

    /**
     * Lets the request through when the library is the app's own or one the signed-in user holds.
     */
    synchronized void checkAccess(Map<String, Object> environment, String libraryId) throws Failure {
        if (libraryId.equals(appLibrary)) {
            return;
        }
        Account account = signedIn(environment);
        if (!holds(account, libraryId)) {
            throw new Failure("no-access", "The library " + library(libraryId).title() + " is not one of yours. Add it with its activation code.");
        }
    }

    /** The auth ids available to the member: the ids of the libraries the user holds. */
    synchronized Map<String, Object> authids(Map<String, Object> environment) throws Failure {
        return Json.map("authids", heldLibraries(signedIn(environment)));
    }

    /**
     * The library list (bare body: identifier, deviceid): per library its title, the URL of
     * its library-details page and, when it has an icon.png asset, that image's URL.
     */
    synchronized Map<String, Object> libraryList(Map<String, Object> body, String libraryUrlPrefix, String pathSuffix,
                                                 String assetUrlPrefix)
            throws Failure {
        Account account = signedIn(body);
        List<String> held = heldLibraries(account);
        Map<String, Object> items = new LinkedHashMap<>();
        for (String libraryId : held) {
            Library library = library(libraryId);
            Map<String, Object> item = Json.map(
                    "title", library.title(),
                    "details", libraryUrlPrefix + libraryId + pathSuffix + "/library-details");
            if (library.asset("icon.png") != null) {
                item.put("image", assetUrlPrefix + libraryId + "/icon.png");
            }
            items.put(libraryId, item);
        }
        return Json.map("success", true, "sort-order", held, "libraries", items);
    }

    /** Takes a library away from the user; the app's own library stays. */
    synchronized Map<String, Object> removeLibrary(Map<String, Object> body) throws Failure {
        Account account = signedIn(body);
        String libraryId = Json.string(body, "library");
        if (appLibrary.equals(libraryId)) {
            throw new Failure("not-removable", "The app's own library cannot be removed.");
        }
        if (libraryId == null || !account.libraries.remove(libraryId)) {
            throw new Failure("no-access", "The library " + libraryId + " is not one of yours.");
        }
        LibraryServer.say(account.name() + " removed " + libraryId);
        return Json.map("success", true);
    }

    /** like-counts of the library's documents and the user's own likes. */
    synchronized Map<String, Object> likes(Map<String, Object> environment, String libraryId) throws Failure {
        Account account = signedIn(environment);
        Map<String, Object> counts = new TreeMap<>();
        List<String> userLikes = new ArrayList<>();
        Map<String, Set<String>> documents = likes.getOrDefault(libraryId, new HashMap<>());
        for (Map.Entry<String, Set<String>> document : new TreeMap<>(documents).entrySet()) {
            counts.put(document.getKey(), (long) document.getValue().size());
            if (document.getValue().contains(account.identifier)) {
                userLikes.add(document.getKey());
            }
        }
        return Json.map("like-counts", counts, "user-likes", userLikes);
    }

    /** Prints the user's preferred store in the library, one of its stores ({"environment", "request": {"location"}}). */
    synchronized Map<String, Object> setPreferredLocation(Map<String, Object> environment, String libraryId,
                                                          Map<String, Object> request) throws Failure {
        Account account = signedIn(environment);
        String location = Json.string(request, "location");
        if (!storeIds(libraryId).contains(location)) {
            throw new Failure("invalid-location", "The library " + libraryId + " has no store " + location + ".");
        }
        LibraryServer.say(account.name() + " prefers store " + location + " in " + libraryId);
        return Json.map("success", true, "response", Json.map("location", location));
    }

    /** location-cities: {"success": true, "locations": [the library's stores]}. */
    Map<String, Object> storeLocations(String libraryId) throws Failure {
        return Json.map("success", true, "locations", library(libraryId).stores());
    }

    /** services: {"success": true, "services": [each service the library's stores offer, once]}. */
    Map<String, Object> storeServices(String libraryId) throws Failure {
        Map<String, Object> services = new LinkedHashMap<>();
        for (Object store : library(libraryId).stores()) {
            Object list = store instanceof Map ? ((Map<?, ?>) store).get("services") : null;
            if (list instanceof List) {
                for (Object service : (List<?>) list) {
                    Object id = service instanceof Map ? ((Map<?, ?>) service).get("id") : null;
                    if (id instanceof String && !services.containsKey(id)) {
                        services.put((String) id, service);
                    }
                }
            }
        }
        return Json.map("success", true, "services", new ArrayList<>(services.values()));
    }

    private List<String> storeIds(String libraryId) throws Failure {
        List<String> ids = new ArrayList<>();
        for (Object store : library(libraryId).stores()) {
            Object id = store instanceof Map ? ((Map<?, ?>) store).get("id") : null;
            if (id instanceof String) {
                ids.add((String) id);
            }
        }
        return ids;
    }

    // =============================================================================================
    // Completions, forms, terms
    // =============================================================================================

    /** Merges uploaded changes: complete ids are added, incomplete ids removed. */
    synchronized Map<String, Object> documentCompletion(Map<String, Object> environment, Map<String, Object> request)
            throws Failure {
        Account account = signedIn(environment);
        account.completed.addAll(Json.strings(request, "complete"));
        account.completed.removeAll(Json.strings(request, "incomplete"));
        return Json.map("documents", new ArrayList<>(account.completed));
    }

    /** Every completed id of the user (not only those since lastCheck). */
    synchronized Map<String, Object> documentCompletions(Map<String, Object> environment) throws Failure {
        return Json.map("documents", new ArrayList<>(signedIn(environment).completed));
    }

    /** Numbers a submitted form, prints it and answers with its number and the form. */
    synchronized Map<String, Object> submitForm(Map<String, Object> environment, Object form) throws Failure {
        Account account = signedIn(environment);
        String submission = "submission-" + nextSubmission++;
        LibraryServer.say("form " + submission + " from " + account.name() + ": " + Json.write(form));
        return Json.map("submission", submission, "form", form);
    }

    // =============================================================================================
    // Password changes and the account API
    // =============================================================================================

    /**
     * The update-information call and the account API's update-password: {"identifier",
     * "oldPassword", "newPassword"}. The reply always carries an "error" object (empty on success).
     */
    synchronized Map<String, Object> changePassword(Map<String, Object> body) throws Failure {
        Account account = signedIn(body);
        if (account.anonymousDevice != null) {
            throw new Failure("anonymous", "An anonymous account has no password.");
        }
        String oldPassword = Json.string(body, "oldPassword");
        String newPassword = Json.string(body, "newPassword");
        String current = account.password != null ? account.password : "";
        if (!current.equals(oldPassword != null ? oldPassword : "")) {
            throw new Failure("invalid-password", "The current password is wrong.");
        }
        if (newPassword == null || newPassword.isEmpty()) {
            throw new Failure("bad-request", "The new password is empty.");
        }
        account.password = newPassword;
        LibraryServer.say(account.name() + " changed the password");
        return Json.map("success", true, "error", new LinkedHashMap<>());
    }

    /** Account API login: TPUser {"email", "password"}. */
    synchronized Map<String, Object> accountLogin(Map<String, Object> body) throws Failure {
        Account account = knownAccount(Json.string(body, "email"));
        checkPassword(account, Json.string(body, "password"));
        return userAccountReply(account, "fountainhead");
    }

    /**
     * Account API social login: {"identifier": provider token, "method", "email"}. The provider's
     * token cannot be checked here, so any non-empty one is taken; an unknown e-mail gets a new
     * account.
     */
    synchronized Map<String, Object> accountSocialLogin(Map<String, Object> body) throws Failure {
        String token = Json.string(body, "identifier");
        String method = Json.string(body, "method");
        if (token == null || token.isEmpty()) {
            throw new Failure("invalid-token", "The " + method + " sign-in gave no token.");
        }
        String email = requireEmail(body);
        Account account = accountsByEmail.get(key(email));
        if (account == null) {
            checkNotInviteOnly(email);
            account = newAccount(email);
            LibraryServer.say("new account " + account.identifier + " for " + email + " (" + method + ")");
        }
        return userAccountReply(account, method);
    }

    /** Account API create: TPUser {"email", "password", "firstname", "lastname"}. */
    synchronized Map<String, Object> accountCreate(Map<String, Object> body) throws Failure {
        String email = requireEmail(body);
        checkNewEmail(email);
        String password = Json.string(body, "password");
        if (password == null || password.isEmpty()) {
            throw new Failure("bad-request", "A password is needed.");
        }
        Account account = newAccount(email);
        account.password = password;
        account.firstname = Json.string(body, "firstname");
        account.lastname = Json.string(body, "lastname");
        LibraryServer.say("new account " + account.identifier + " for " + email);
        return userAccountReply(account, "fountainhead");
    }

    /** Account API update: TPUser {"email", "password", "firstname", "lastname"}; the password must match. */
    synchronized Map<String, Object> accountUpdate(Map<String, Object> body) throws Failure {
        Account account = knownAccount(Json.string(body, "email"));
        checkPassword(account, Json.string(body, "password"));
        if (Json.string(body, "firstname") != null) {
            account.firstname = Json.string(body, "firstname");
        }
        if (Json.string(body, "lastname") != null) {
            account.lastname = Json.string(body, "lastname");
        }
        return userAccountReply(account, "fountainhead");
    }

    /** Account API check-token: {"identifier"}. */
    synchronized Map<String, Object> accountCheckToken(Map<String, Object> body) throws Failure {
        signedIn(body);
        return Json.map("success", true, "error", new LinkedHashMap<>());
    }

    // =============================================================================================
    // Helpers
    // =============================================================================================

    /** The account named by "identifier" in the map (an environment or a bare body). */
    private Account signedIn(Map<String, Object> environment) throws Failure {
        String identifier = Json.string(environment, "identifier");
        Account account = identifier == null ? null : accountsById.get(identifier);
        if (account == null) {
            throw new Failure("not-signed-in", "You are not signed in to this server. Please sign in again.");
        }
        return account;
    }

    /** The account of the e-mail; an unknown address fails with invalid-account or request-invite. */
    private Account knownAccount(String email) throws Failure {
        if (email == null || email.trim().isEmpty()) {
            throw new Failure("bad-request", "An e-mail address is needed.");
        }
        Account account = accountsByEmail.get(key(email));
        if (account == null) {
            checkNotInviteOnly(email);
            throw new Failure("invalid-account", "There is no account for " + email.trim() + ".");
        }
        return account;
    }

    private void checkPassword(Account account, String password) throws Failure {
        if (account.password == null || !account.password.equals(password)) {
            throw new Failure("invalid-password", "The e-mail address or the password is wrong.");
        }
    }

    private String requireEmail(Map<String, Object> request) throws Failure {
        String email = Json.string(request, "email");
        if (email == null || email.trim().isEmpty()) {
            throw new Failure("bad-request", "An e-mail address is needed.");
        }
        return email.trim();
    }

    /** Refuses an address that has an account already or that joins by invitation only. */
    private void checkNewEmail(String email) throws Failure {
        if (accountsByEmail.containsKey(key(email))) {
            throw new Failure("account-exists", "There is already an account for " + email + ". Ask for a login link instead.");
        }
        checkNotInviteOnly(email);
    }

    /** Refuses (request-invite) an address of a domain that joins by invitation only. */
    private void checkNotInviteOnly(String email) throws Failure {
        String domain = email.substring(email.lastIndexOf('@') + 1).trim().toLowerCase(Locale.ROOT);
        if (inviteOnlyDomains.contains(domain)) {
            throw new Failure("request-invite", "The address " + email.trim()
                    + " can join by invitation only. Would you like to request an invitation?");
        }
    }

    /** The link opens the app: the host is the app's own link host (its deep-link filter, its share link). */
    private void sendLoginLink(Account account) {
        String token = randomText("0123456789abcdef", 16);
        loginTokens.put(token, account.identifier);
        LibraryServer.say("E-MAIL to " + account.email + ": sign in with https://app.sample-publisher.example/" + appLibrary + "/login/" + token);
    }

    private String randomText(String letters, int length) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) {
            text.append(letters.charAt(random.nextInt(letters.length())));
        }
        return text.toString();
    }

    private Account newAccount(String email) {
        Account account = new Account("user-" + nextAccount++, email.trim(), null);
        accountsById.put(account.identifier, account);
        accountsByEmail.put(key(email), account);
        return account;
    }

    private boolean holds(Account account, String libraryId) {
        return libraryId.equals(appLibrary) || account.libraries.contains(libraryId);
    }

    private List<String> heldLibraries(Account account) {
        List<String> held = new ArrayList<>();
        held.add(appLibrary);
        for (String libraryId : account.libraries) {
            if (libraries.containsKey(libraryId) && !held.contains(libraryId)) {
                held.add(libraryId);
            }
        }
        return held;
    }

    private static Map<String, Object> userReply(Account account) {
        return Json.map("identifier", account.identifier, "email", account.email,
                "firstname", account.firstname != null ? account.firstname : "",
                "lastname", account.lastname != null ? account.lastname : "");
    }

    private static Map<String, Object> userAccountReply(Account account, String method) {
        Map<String, Object> reply = Json.map("success", true);
        reply.putAll(userReply(account));
        reply.put("method", method);
        reply.put("error", new LinkedHashMap<>());
        return reply;
    }

    private static String key(String email) {
        return email.trim().toLowerCase(Locale.ROOT);
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
