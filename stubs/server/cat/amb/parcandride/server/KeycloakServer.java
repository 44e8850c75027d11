// Stand-in for the Keycloak realm EdU the app signs in with (OpenID Connect, client "park-ride"):
// discovery, login and registration pages, code + PKCE and refresh grants, end session. It runs on
// loopback over HTTPS with the certificate in stubs/server/keycloak.p12; users, codes, sessions and
// tokens are kept in memory.
package cat.amb.parcandride.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class KeycloakServer {
    /** The keystore (PKCS12) with the server's key and its self-signed certificate for 127.0.0.1. */
    public static final String KEYSTORE = "stubs/server/keycloak.p12";
    public static final String KEYSTORE_PASSWORD = "parkride";
    public static final String CLIENT_ID = "park-ride";
    /** Redirect URIs registered for the client; a trailing '*' matches any rest. */
    private static final List<String> CLIENT_REDIRECTS = List.of("cat.amb.parkrideapp:/*");
    private static final String REALM_PATH = "/auth/realms/EdU";
    private static final String OIDC = "/protocol/openid-connect";
    // A minute: within AppAuth's expiry tolerance, so the app asks for a fresh token whenever the
    // backend reports its token expired, as it would once a longer token ran out.
    static final int ACCESS_TOKEN_SECONDS = 60;
    static final int REFRESH_TOKEN_SECONDS = 1800;
    static final int CODE_SECONDS = 60;

    private static final Gson GSON = new Gson();
    private static final SecureRandom RANDOM = new SecureRandom();

    private static final class User {
        final String id, email, password;
        User(String id, String email, String password) { this.id = id; this.email = email; this.password = password; }
    }
    private static final class Session {
        final String id, userId, nonce;
        boolean ended;
        Session(String id, String userId, String nonce) { this.id = id; this.userId = userId; this.nonce = nonce; }
    }
    private static final class Code {
        final String redirectUri, challenge, method, scope;
        final Session session;
        final long expiresAt;
        Code(String redirectUri, String challenge, String method, String scope, Session session, long expiresAt) {
            this.redirectUri = redirectUri; this.challenge = challenge; this.method = method;
            this.scope = scope; this.session = session; this.expiresAt = expiresAt;
        }
    }
    private static final class Token {
        final Session session;
        final String scope;
        long expiresAt;
        Token(Session session, String scope, long expiresAt) { this.session = session; this.scope = scope; this.expiresAt = expiresAt; }
    }

    private final Map<String, User> usersById = new HashMap<>();
    private final Map<String, User> usersByEmail = new HashMap<>();
    private final Map<String, Code> codes = new HashMap<>();
    private final Map<String, Token> accessTokens = new HashMap<>();
    private final Map<String, Token> refreshTokens = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private int endSessionCount;
    private String lastIdTokenHint;

    private final KeyStore keyStore;
    private final PrivateKey signingKey;
    private final RSAPublicKey publicKey;
    private HttpsServer https;
    private ExecutorService executor;
    private String issuer;

    public KeycloakServer() {
        try {
            keyStore = loadKeyStore();
            String alias = keyStore.aliases().nextElement();
            signingKey = (PrivateKey) keyStore.getKey(alias, KEYSTORE_PASSWORD.toCharArray());
            X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);
            publicKey = (RSAPublicKey) cert.getPublicKey();
        } catch (Exception e) {
            throw new IllegalStateException("cannot load " + KEYSTORE, e);
        }
    }

    /** Reads the keystore from the project root's stubs/server (tests and the start run there). */
    private static KeyStore loadKeyStore() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            ks.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        return ks;
    }

    /** Trust managers that trust only this server's certificate. */
    public TrustManager[] trustManagers() {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
            KeyStore trust = KeyStore.getInstance("PKCS12", "SUN");
            trust.load(null, null);
            trust.setCertificateEntry("keycloak", keyStore.getCertificate(keyStore.aliases().nextElement()));
            tmf.init(trust);
            return tmf.getTrustManagers();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** An SSL context for clients of this server: it trusts only this server's certificate. */
    public SSLContext clientSslContext() {
        try {
            SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
            ctx.init(null, trustManagers(), null);
            return ctx;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts listening on 127.0.0.1 on a free port; returns the port. */
    public synchronized int start() throws IOException {
        try {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(keyStore, KEYSTORE_PASSWORD.toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
            ctx.init(kmf.getKeyManagers(), null, null);
            https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ctx));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "keycloak-stand-in");
            t.setDaemon(true);
            return t;
        });
        https.setExecutor(executor);
        https.createContext(REALM_PATH + "/", this::handle);
        https.start();
        int port = https.getAddress().getPort();
        issuer = "https://127.0.0.1:" + port + REALM_PATH;
        return port;
    }

    public String issuer() { return issuer; }

    // ---- API for the backend stand-in and for tests ----

    /** Creates an account; returns its subject id, or null if the email is taken or invalid. */
    public synchronized String createUser(String email, String password) {
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || password == null || password.isEmpty()) return null;
        String key = email.trim().toLowerCase();
        if (usersByEmail.containsKey(key)) return null;
        User u = new User(UUID.randomUUID().toString(), email.trim(), password);
        usersById.put(u.id, u);
        usersByEmail.put(key, u);
        return u.id;
    }

    /** The subject of a live access token; null when unknown, expired, or its session ended. */
    public synchronized String subjectOf(String accessToken) {
        Token t = accessToken == null ? null : accessTokens.get(accessToken);
        if (t == null || t.session.ended || t.expiresAt <= now()) return null;
        return t.session.userId;
    }

    public synchronized String emailOf(String subject) {
        User u = subject == null ? null : usersById.get(subject);
        return u == null ? null : u.email;
    }

    /** The subject id of the account with this email, or null. */
    public synchronized String subjectByEmail(String email) {
        User u = email == null ? null : usersByEmail.get(email.trim().toLowerCase());
        return u == null ? null : u.id;
    }

    /** Every access token issued so far is expired from now on (refresh tokens stay valid). */
    public synchronized void expireAccessTokens() {
        long n = now();
        for (Token t : accessTokens.values()) t.expiresAt = Math.min(t.expiresAt, n);
    }

    /** How many valid end-session requests arrived (each ends its session if still active). */
    public synchronized int endSessionCount() { return endSessionCount; }

    /** The id_token_hint of the last end-session request, or null. */
    public synchronized String lastIdTokenHint() { return lastIdTokenHint; }

    /** Number of sessions not yet ended. */
    public synchronized int activeSessionCount() {
        int n = 0;
        for (Session s : sessions.values()) if (!s.ended) n++;
        return n;
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath().substring(REALM_PATH.length());
            Map<String, String> p = params(ex);
            switch (path) {
                case "/.well-known/openid-configuration": discovery(ex); break;
                case OIDC + "/auth": authorize(ex, p, false); break;
                case OIDC + "/registrations": authorize(ex, p, true); break;
                case OIDC + "/token": token(ex, p); break;
                case OIDC + "/logout": logout(ex, p); break;
                // Any other path under the realm gets this 404, including the /certs address named
                // in the discovery document and any userinfo path; Keycloak serves the realm's
                // signing keys and a userinfo endpoint there.
                default: send(ex, 404, "text/plain", "Not found");
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private void discovery(HttpExchange ex) throws IOException {
        String oidc = issuer + OIDC;
        // The document carries only these fields; Keycloak's discovery document also lists
        // userinfo, introspection and other endpoints and many more supported values.
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("issuer", issuer);
        d.put("authorization_endpoint", oidc + "/auth");
        d.put("token_endpoint", oidc + "/token");
        d.put("end_session_endpoint", oidc + "/logout");
        d.put("jwks_uri", oidc + "/certs"); // AppAuth requires the field but never fetches it
        d.put("grant_types_supported", List.of("authorization_code", "refresh_token"));
        d.put("response_types_supported", List.of("code"));
        d.put("subject_types_supported", List.of("public"));
        d.put("id_token_signing_alg_values_supported", List.of("RS256"));
        d.put("code_challenge_methods_supported", List.of("plain", "S256"));
        d.put("scopes_supported", List.of("openid", "email", "profile"));
        d.put("token_endpoint_auth_methods_supported", List.of("none"));
        send(ex, 200, "application/json", GSON.toJson(d));
    }

    /** The login page (register=false) or the registration page; a POST or GET with credentials submits it. */
    private void authorize(HttpExchange ex, Map<String, String> p, boolean register) throws IOException {
        String redirect = p.get("redirect_uri");
        if (!CLIENT_ID.equals(p.get("client_id"))) { page(ex, 400, "Client not found."); return; }
        if (redirect == null || !redirectAllowed(redirect)) { page(ex, 400, "Invalid parameter: redirect_uri"); return; }
        String state = p.get("state");
        if (!"code".equals(p.get("response_type"))) { redirect(ex, redirect, "error", "unsupported_response_type", "state", state); return; }
        String method = p.getOrDefault("code_challenge_method", "plain");
        String challenge = p.get("code_challenge");
        if (challenge == null || !(method.equals("S256") || method.equals("plain"))) {
            redirect(ex, redirect, "error", "invalid_request", "error_description", "Missing or invalid PKCE parameters", "state", state);
            return;
        }
        String email = p.get(register ? "email" : "username");
        String password = p.get("password");
        // Credentials are sent straight to this endpoint and are read from the query of a GET as
        // well as from a POST body; Keycloak's form posts to a separate login-actions URL instead.
        // No session cookie is set, so every visit shows the form again, whereas Keycloak skips
        // the form while its browser session lives.
        if (email == null && password == null) { form(ex, 200, p, register, null); return; }
        User user;
        synchronized (this) {
            if (register) {
                String confirm = p.get("password-confirm");
                // A missing password-confirm field skips this check, so registration succeeds with
                // the password alone; Keycloak rejects a registration whose confirmation is
                // missing or differs.
                if (confirm != null && !confirm.equals(password)) { form(ex, 200, p, register, "Passwords don't match."); return; }
                if (subjectByEmail(email) != null) { form(ex, 200, p, register, "Email already exists."); return; }
                String id = createUser(email, password);
                if (id == null) { form(ex, 200, p, register, "Invalid email address or password."); return; }
                user = usersById.get(id);
            } else {
                user = email == null ? null : usersByEmail.get(email.trim().toLowerCase());
                if (user == null || !user.password.equals(password)) { form(ex, 401, p, register, "Invalid username or password."); return; }
            }
            Session s = new Session(UUID.randomUUID().toString(), user.id, p.get("nonce"));
            sessions.put(s.id, s);
            String code = random();
            codes.put(code, new Code(redirect, challenge, method, p.getOrDefault("scope", ""), s, now() + CODE_SECONDS * 1000L));
            redirect(ex, redirect, "state", state, "session_state", s.id, "code", code);
        }
    }

    private void token(HttpExchange ex, Map<String, String> p) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) { tokenError(ex, 405, "invalid_request", "POST required"); return; }
        if (!CLIENT_ID.equals(p.get("client_id"))) { tokenError(ex, 401, "invalid_client", "Invalid client credentials"); return; }
        String grant = p.get("grant_type");
        synchronized (this) {
            Session session;
            String scope;
            if ("authorization_code".equals(grant)) {
                Code c = codes.remove(p.getOrDefault("code", ""));
                if (c == null || c.expiresAt <= now() || c.session.ended) { tokenError(ex, 400, "invalid_grant", "Code not valid"); return; }
                if (!c.redirectUri.equals(p.get("redirect_uri"))) { tokenError(ex, 400, "invalid_grant", "Incorrect redirect_uri"); return; }
                String verifier = p.get("code_verifier");
                if (verifier == null || !c.challenge.equals(challengeOf(verifier, c.method))) { tokenError(ex, 400, "invalid_grant", "PKCE verification failed"); return; }
                session = c.session;
                scope = c.scope;
            } else if ("refresh_token".equals(grant)) {
                Token r = refreshTokens.get(p.getOrDefault("refresh_token", ""));
                if (r == null || r.expiresAt <= now()) { tokenError(ex, 400, "invalid_grant", "Invalid refresh token"); return; }
                if (r.session.ended) { tokenError(ex, 400, "invalid_grant", "Session not active"); return; }
                session = r.session;
                scope = r.scope;
            } else {
                tokenError(ex, 400, "unsupported_grant_type", "Unsupported grant_type");
                return;
            }
            send(ex, 200, "application/json", GSON.toJson(issueTokens(session, scope)));
        }
    }

    private Map<String, Object> issueTokens(Session s, String scope) {
        long nowMs = now(), iat = nowMs / 1000;
        User u = usersById.get(s.userId);
        String access = jwt(claims(s, u, iat, ACCESS_TOKEN_SECONDS, "Bearer", "account", scope));
        String refresh = jwt(claims(s, u, iat, REFRESH_TOKEN_SECONDS, "Refresh", issuer, scope));
        accessTokens.put(access, new Token(s, scope, nowMs + ACCESS_TOKEN_SECONDS * 1000L));
        refreshTokens.put(refresh, new Token(s, scope, nowMs + REFRESH_TOKEN_SECONDS * 1000L));
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("access_token", access);
        r.put("expires_in", ACCESS_TOKEN_SECONDS);
        r.put("refresh_expires_in", REFRESH_TOKEN_SECONDS);
        r.put("refresh_token", refresh);
        r.put("token_type", "Bearer");
        if ((" " + scope + " ").contains(" openid ")) {
            Map<String, Object> id = claims(s, u, iat, ACCESS_TOKEN_SECONDS, "ID", CLIENT_ID, null);
            if (s.nonce != null) id.put("nonce", s.nonce);
            r.put("id_token", jwt(id));
        }
        r.put("not-before-policy", 0);
        r.put("session_state", s.id);
        // The scope is echoed exactly as requested, and is an empty string when none was sent;
        // Keycloak answers with the scopes it granted, which include the client's default scopes
        // even when they were not requested.
        r.put("scope", scope);
        return r;
    }

    private Map<String, Object> claims(Session s, User u, long iat, int lifetime, String typ, String aud, String scope) {
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("exp", iat + lifetime);
        c.put("iat", iat);
        c.put("jti", UUID.randomUUID().toString());
        c.put("iss", issuer);
        c.put("aud", aud);
        c.put("sub", u.id);
        c.put("typ", typ);
        c.put("azp", CLIENT_ID);
        c.put("session_state", s.id);
        c.put("sid", s.id);
        if (scope != null) c.put("scope", scope);
        // Every token claims a verified email; Keycloak reports the account's own flag, which
        // stays false after self-registration until the address is verified.
        c.put("email_verified", true);
        c.put("preferred_username", u.email.toLowerCase());
        c.put("email", u.email);
        return c;
    }

    private void logout(HttpExchange ex, Map<String, String> p) throws IOException {
        String hint = p.get("id_token_hint");
        String redirect = p.get("post_logout_redirect_uri");
        if (redirect != null && !redirectAllowed(redirect)) { page(ex, 400, "Invalid redirect uri"); return; }
        JsonObject claims = hint == null ? null : verify(hint);
        if (hint != null && (claims == null || !issuer.equals(str(claims, "iss")) || !CLIENT_ID.equals(str(claims, "aud")))) {
            page(ex, 400, "Invalid id_token_hint");
            return;
        }
        synchronized (this) {
            lastIdTokenHint = hint;
            endSessionCount++;
            // A request without id_token_hint still counts here but ends no session, since this
            // server sets no session cookie; in that case Keycloak finds the session from its
            // browser cookie.
            Session s = claims == null ? null : sessions.get(str(claims, "sid"));
            if (s != null) s.ended = true;
        }
        if (redirect == null) { page(ex, 200, "You are logged out."); return; }
        redirect(ex, redirect, "state", p.get("state"));
    }

    // ---- helpers ----

    private static boolean redirectAllowed(String uri) {
        for (String r : CLIENT_REDIRECTS) {
            if (r.endsWith("*") ? uri.startsWith(r.substring(0, r.length() - 1)) : uri.equals(r)) return true;
        }
        return false;
    }

    static String challengeOf(String verifier, String method) {
        if ("plain".equals(method)) return verifier;
        try {
            return b64(MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String jwt(Map<String, Object> claims) {
        Map<String, Object> h = new LinkedHashMap<>();
        h.put("alg", "RS256");
        h.put("typ", "JWT");
        String header = b64(GSON.toJson(h).getBytes(StandardCharsets.UTF_8));
        String body = b64(GSON.toJson(claims).getBytes(StandardCharsets.UTF_8));
        try {
            Signature sig = Signature.getInstance("SHA256withRSA");
            sig.initSign(signingKey);
            sig.update((header + "." + body).getBytes(StandardCharsets.US_ASCII));
            return header + "." + body + "." + b64(sig.sign());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The claims of a token this server signed, or null if the signature does not hold. */
    private JsonObject verify(String token) {
        String[] parts = token.split("\\.");
        if (parts.length != 3) return null;
        try {
            Signature sig = Signature.getInstance("SHA256withRSA");
            sig.initVerify(publicKey);
            sig.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
            if (!sig.verify(Base64.getUrlDecoder().decode(parts[2]))) return null;
            JsonElement e = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static String str(JsonObject o, String k) {
        return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : null;
    }

    private static String b64(byte[] b) { return Base64.getUrlEncoder().withoutPadding().encodeToString(b); }

    private static String random() {
        byte[] b = new byte[24];
        RANDOM.nextBytes(b);
        return b64(b);
    }

    private static long now() { return System.currentTimeMillis(); }

    /** Query parameters, plus the form body of a POST. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new LinkedHashMap<>();
        parse(ex.getRequestURI().getRawQuery(), p);
        if ("POST".equals(ex.getRequestMethod())) {
            parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
        }
        return p;
    }

    private static void parse(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
            into.put(k, i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
    }

    private static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

    /** 302 to uri with the given name/value pairs appended to its query (null values skipped). */
    private static void redirect(HttpExchange ex, String uri, String... kv) throws IOException {
        StringBuilder b = new StringBuilder(uri);
        char sep = uri.contains("?") ? '&' : '?';
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] == null) continue;
            b.append(sep).append(kv[i]).append('=').append(enc(kv[i + 1]));
            sep = '&';
        }
        ex.getResponseHeaders().set("Location", b.toString());
        send(ex, 302, "text/plain", "");
    }

    private static void tokenError(HttpExchange ex, int status, String error, String description) throws IOException {
        send(ex, status, "application/json", GSON.toJson(Map.of("error", error, "error_description", description)));
    }

    private static String html(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void page(HttpExchange ex, int status, String message) throws IOException {
        send(ex, status, "text/html; charset=utf-8", "<!DOCTYPE html><html><body><p id=\"message\">" + html(message) + "</p></body></html>");
    }

    /** The sign-in or registration form, keeping the OAuth parameters as hidden fields. */
    private static void form(HttpExchange ex, int status, Map<String, String> p, boolean register, String error) throws IOException {
        StringBuilder b = new StringBuilder("<!DOCTYPE html><html><body><h1>")
                .append(register ? "Register" : "Sign in to your account").append("</h1>");
        if (error != null) b.append("<p id=\"error\">").append(html(error)).append("</p>");
        b.append("<form method=\"post\">");
        List<String> user = register ? List.of("email", "password", "password-confirm") : List.of("username", "password");
        for (Map.Entry<String, String> e : p.entrySet()) {
            if (!user.contains(e.getKey())) {
                b.append("<input type=\"hidden\" name=\"").append(html(e.getKey())).append("\" value=\"").append(html(e.getValue())).append("\">");
            }
        }
        String hint = p.get("login_hint");
        for (String f : user) {
            boolean secret = f.startsWith("password");
            b.append("<label>").append(f).append(" <input name=\"").append(f).append("\" type=\"").append(secret ? "password" : "text")
                    .append("\" value=\"").append(secret ? "" : html(hint)).append("\"></label>");
        }
        b.append("<button type=\"submit\">").append(register ? "Register" : "Sign In").append("</button></form></body></html>");
        send(ex, status, "text/html; charset=utf-8", b.toString());
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
        }
    }

    /** The parameters as an application/x-www-form-urlencoded string, in order. */
    static String formBody(Map<String, String> p) {
        List<String> parts = new ArrayList<>();
        for (Map.Entry<String, String> e : p.entrySet()) parts.add(enc(e.getKey()) + "=" + enc(e.getValue()));
        return String.join("&", parts);
    }
}
