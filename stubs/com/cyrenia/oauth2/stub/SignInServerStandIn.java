/*
 * A stand-in for the organisation's sign-in and user-management server, which can't be reached
 * from here. It is not that server: it lets the library's own code run in the tests and the
 * example, and computes every answer from the request it got. It listens on localhost only.
 */
package com.cyrenia.oauth2.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;

/**
 * Serves a fake OAuth 2.0 and OpenID Connect sign-in flow on localhost. A single handler merges
 * the query and form parameters and dispatches each request by path. The authorize endpoint stores
 * the request under a fresh code and redirects with it. The token endpoint takes that code, or a
 * password or refresh grant, and creates a user record from the e-mail if there is none. It then
 * issues an HS256-signed id token plus random access and refresh tokens, all mapped to one
 * session. Userinfo and the linked-clients call find that session by bearer access token, logout
 * removes all three tokens, and the other /ws, /util and /graph calls echo their parameters or
 * search the stored users.
 */
public class SignInServerStandIn {

    private static final Base64.Encoder BASE64URL = Base64.getUrlEncoder().withoutPadding();

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final byte[] signingKey = new byte[32];
    /** users by e-mail: those who signed in and those that /ws/client/user/save sent */
    private final Map<String, JsonObject> users = new ConcurrentHashMap<>();
    /** the authorize request's parameters by the code issued for it */
    private final Map<String, Map<String, String>> codes = new ConcurrentHashMap<>();
    /** each live session under its id, access and refresh token */
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();

    private static final class Session {
        final String email;
        final String idToken;
        final String accessToken;
        final String refreshToken;

        Session(String email, String idToken, String accessToken, String refreshToken) {
            this.email = email;
            this.idToken = idToken;
            this.accessToken = accessToken;
            this.refreshToken = refreshToken;
        }
    }

    private SignInServerStandIn(int port) throws IOException {
        random.nextBytes(signingKey);
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the stand-in on a port, or on a free one for 0. */
    public static SignInServerStandIn start(int port) throws IOException {
        return new SignInServerStandIn(port);
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            // A request sent through a proxy names the whole URL; only its path matters here.
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
            params.putAll(parse(new String(IOUtils.toByteArray(exchange.getRequestBody()), StandardCharsets.UTF_8)));
            if (path.equals("/oauth2/authorize")) {
                authorize(exchange, params);
            } else if (path.equals("/oauth2/token")) {
                token(exchange, params);
            } else if (path.equals("/oauth2/userinfo")) {
                userinfo(exchange);
            } else if (path.equals("/oauth2/logout")) {
                logout(exchange, params);
            } else if (path.startsWith("/ws/") || path.startsWith("/util/") || path.startsWith("/graph/")) {
                domain(exchange, path, params);
            } else {
                json(exchange, 404, error("not_found"));
            }
        } catch (RuntimeException | GeneralSecurityException ex) {
            json(exchange, 500, error(ex.toString()));
        } finally {
            exchange.close();
        }
    }

    private void authorize(HttpExchange exchange, Map<String, String> params) throws IOException {
        if (blank(params.get("client_id")) || blank(params.get("redirect_uri")) || blank(params.get("login_hint"))) {
            json(exchange, 400, error("invalid_request"));
            return;
        }
        if (!"code".equals(params.get("response_type"))) {
            json(exchange, 400, error("unsupported_response_type"));
            return;
        }
        // A code is issued at once for the login_hint user, with nobody authenticated, unlike a
        // real OAuth authorization endpoint, which signs the user in before it issues a code.
        String code = newToken();
        codes.put(code, params);
        redirect(exchange, params.get("redirect_uri"), "code", code, params.get("state"));
    }

    private void token(HttpExchange exchange, Map<String, String> params) throws IOException, GeneralSecurityException {
        String clientId = params.get("client_id");
        if (blank(clientId) || blank(params.get("client_secret"))) {
            json(exchange, 400, error("invalid_client"));
            return;
        }
        String grantType = String.valueOf(params.get("grant_type"));
        String email = null;
        String nonce = null;
        if (grantType.equals("authorization_code")) {
            Map<String, String> request = codes.remove(String.valueOf(params.get("code")));
            if (request != null && request.get("client_id").equals(clientId)
                    && request.get("redirect_uri").equals(params.get("redirect_uri"))
                    && verifierMatches(request, params.get("code_verifier"))) {
                email = request.get("login_hint");
                nonce = request.get("nonce");
            }
        } else if (grantType.equals("password")) {
            // Any non-blank password is accepted for any username in this stub, unlike a real
            // password grant, which checks the credentials.
            if (!blank(params.get("username")) && !blank(params.get("password"))) {
                email = params.get("username");
            }
        } else if (grantType.equals("refresh_token")) {
            Session session = session(params.get("refresh_token"), live -> live.refreshToken);
            if (session != null) {
                email = session.email;
            }
        } else {
            json(exchange, 400, error("unsupported_grant_type"));
            return;
        }
        if (email == null) {
            json(exchange, 400, error("invalid_grant"));
            return;
        }
        JsonObject user = users.computeIfAbsent(email, SignInServerStandIn::newUser);
        JsonObject claims = new JsonObject();
        claims.addProperty("sub", nameId("sub:", email));
        claims.addProperty("oid", user.get("id").getAsString());
        for (String name : new String[] {"email", "upn", "unique_name", "preferred_username"}) {
            claims.addProperty(name, email);
        }
        claims.addProperty("given_name", user.get("givenName").getAsString());
        claims.addProperty("family_name", user.get("surname").getAsString());
        JsonArray verified = new JsonArray();
        verified.add(email);
        claims.add("verified_primary_email", verified);
        if (nonce != null) {
            claims.addProperty("nonce", nonce);
        }
        claims.addProperty("aud", clientId);
        String signingInput = base64url("{\"alg\":\"HS256\",\"typ\":\"JWT\"}") + "." + base64url(claims.toString());
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(signingKey, "HmacSHA256"));
        Session session = new Session(email, signingInput + "." + BASE64URL.encodeToString(mac.doFinal(
                signingInput.getBytes(StandardCharsets.UTF_8))), newToken(), newToken());
        sessions.put(session.idToken, session);
        sessions.put(session.accessToken, session);
        sessions.put(session.refreshToken, session);
        JsonObject answer = new JsonObject();
        answer.addProperty("id_token", session.idToken);
        answer.addProperty("access_token", session.accessToken);
        answer.addProperty("refresh_token", session.refreshToken);
        // The reported lifetime is fixed at 3600 seconds, but sessions in this stub never time
        // out; only logout removes their tokens.
        answer.addProperty("expires_in", 3600);
        answer.addProperty("token_type", "Bearer");
        json(exchange, 200, answer);
    }

    private void userinfo(HttpExchange exchange) throws IOException {
        Session session = bearerSession(exchange);
        if (session == null) {
            refuseBearer(exchange);
            return;
        }
        JsonObject user = users.get(session.email);
        JsonObject answer = new JsonObject();
        answer.addProperty("given_name", user.get("givenName").getAsString());
        answer.addProperty("family_name", user.get("surname").getAsString());
        answer.addProperty("email", session.email);
        answer.addProperty("sub", nameId("sub:", session.email));
        json(exchange, 200, answer);
    }

    private void logout(HttpExchange exchange, Map<String, String> params) throws IOException {
        Session session = session(params.get("id_token_hint"), live -> live.idToken);
        if (session != null) {
            sessions.remove(session.idToken);
            sessions.remove(session.accessToken);
            sessions.remove(session.refreshToken);
        }
        if (blank(params.get("post_logout_redirect_uri"))) {
            json(exchange, 200, new JsonObject());
        } else {
            redirect(exchange, params.get("post_logout_redirect_uri"), null, null, params.get("state"));
        }
    }

    private void domain(HttpExchange exchange, String path, Map<String, String> params) throws IOException {
        boolean bearer = path.equals("/ws/user/linked-clients");
        // the linked clients are read with a GET, every other call is a form POST
        if (!exchange.getRequestMethod().equals(bearer ? "GET" : "POST")) {
            json(exchange, 405, error("method_not_allowed"));
            return;
        }
        if (bearer && bearerSession(exchange) == null) {
            refuseBearer(exchange);
            return;
        }
        if (!bearer && (blank(params.get("client_id")) || blank(params.get("client_secret")))) {
            JsonObject answer = error("invalid_client");
            answer.addProperty("success", false);
            json(exchange, 401, answer);
            return;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        answer.addProperty("path", path);
        if (path.equals("/graph/v1/searchUsers")) {
            String text = params.get("search_text") == null ? "" : params.get("search_text");
            JsonArray found = new JsonArray();
            for (JsonObject user : users.values()) {
                if (user.get("displayName").getAsString().contains(text) || user.get("mail").getAsString().contains(text)) {
                    found.add(user);
                }
            }
            answer.add("data", found);
        } else if (path.equals("/graph/v1/getUser") || path.equals("/graph/v1/getUserPhoto")) {
            JsonObject user = null;
            for (JsonObject candidate : users.values()) {
                if (candidate.get("mail").getAsString().equals(params.get("email"))
                        || candidate.get("id").getAsString().equals(params.get("oid"))) {
                    user = candidate;
                }
            }
            if (user == null) {
                JsonObject notFound = error("user_not_found");
                notFound.addProperty("success", false);
                json(exchange, 404, notFound);
                return;
            }
            if (path.endsWith("Photo")) {
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB), "png", png);
                send(exchange, 200, "image/png", png.toByteArray());
                return;
            }
            answer.add("data", user);
        } else {
            if (path.equals("/ws/client/user/save") && !blank(params.get("email"))) {
                JsonObject user = newUser(params.get("email"));
                if (params.get("firstName") != null) {
                    user.addProperty("givenName", params.get("firstName"));
                }
                if (params.get("lastName") != null) {
                    user.addProperty("surname", params.get("lastName"));
                }
                user.addProperty("displayName", (user.get("givenName").getAsString() + " " + user.get("surname").getAsString()).trim());
                users.put(params.get("email"), user);
            }
            JsonObject data = new JsonObject();
            params.forEach(data::addProperty);
            answer.add("data", data);
        }
        json(exchange, 200, answer);
    }

    /** A user as the Graph answers show it, named after the e-mail's local part: jane.doe@… is Jane Doe. */
    private static JsonObject newUser(String email) {
        String local = email.contains("@") ? email.substring(0, email.indexOf('@')) : email;
        String[] names = local.split("[._]");
        String givenName = capitalize(names[0]);
        String surname = names.length > 1 ? capitalize(names[names.length - 1]) : "";
        JsonObject user = new JsonObject();
        user.addProperty("id", nameId("oid:", email));
        user.addProperty("displayName", (givenName + " " + surname).trim());
        user.addProperty("mail", email);
        user.addProperty("givenName", givenName);
        user.addProperty("surname", surname);
        user.addProperty("userPrincipalName", email);
        return user;
    }

    /** An id that stays the same for the same e-mail. */
    private static String nameId(String kind, String email) {
        return UUID.nameUUIDFromBytes((kind + email).getBytes(StandardCharsets.UTF_8)).toString();
    }

    private static String capitalize(String name) {
        return name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    private static boolean verifierMatches(Map<String, String> request, String verifier) {
        String challenge = request.get("code_challenge");
        if (challenge == null) {
            return true;
        }
        if (verifier == null) {
            return false;
        }
        if ("S256".equals(request.get("code_challenge_method"))) {
            try {
                MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
                return challenge.equals(BASE64URL.encodeToString(sha256.digest(verifier.getBytes(StandardCharsets.US_ASCII))));
            } catch (GeneralSecurityException ex) {
                throw new IllegalStateException(ex);
            }
        }
        return challenge.equals(verifier);
    }

    private Session bearerSession(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return null;
        }
        return session(authorization.substring("Bearer ".length()), live -> live.accessToken);
    }

    /** The live session whose token of the given kind this is, or null. */
    private Session session(String token, Function<Session, String> kind) {
        Session session = sessions.get(String.valueOf(token));
        return session != null && kind.apply(session).equals(token) ? session : null;
    }

    private String newToken() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return BASE64URL.encodeToString(bytes);
    }

    private static String base64url(String text) {
        return BASE64URL.encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static boolean blank(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static JsonObject error(String error) {
        JsonObject answer = new JsonObject();
        answer.addProperty("error", error);
        return answer;
    }

    private static Map<String, String> parse(String form) throws UnsupportedEncodingException {
        Map<String, String> params = new HashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int equals = pair.indexOf('=');
                String name = equals < 0 ? pair : pair.substring(0, equals);
                String value = equals < 0 ? "" : pair.substring(equals + 1);
                params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
        return params;
    }

    private static void redirect(HttpExchange exchange, String uri, String name, String value, String state) throws IOException {
        StringBuilder location = new StringBuilder(uri);
        if (name != null) {
            location.append(uri.contains("?") ? '&' : '?').append(name).append('=').append(URLEncoder.encode(value, "UTF-8"));
        }
        if (state != null) {
            location.append(location.indexOf("?") < 0 ? '?' : '&').append("state=").append(URLEncoder.encode(state, "UTF-8"));
        }
        exchange.getResponseHeaders().set("Location", location.toString());
        exchange.sendResponseHeaders(302, -1);
    }

    /** A refused bearer token gets a 401 that names the error in WWW-Authenticate and has no body. */
    private static void refuseBearer(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("WWW-Authenticate", "Bearer error=\"invalid_token\"");
        exchange.sendResponseHeaders(401, -1);
    }

    private static void json(HttpExchange exchange, int status, JsonObject body) throws IOException {
        send(exchange, status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }
}
