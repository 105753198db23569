package com.wellato.identity;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.wellato.api.auth.exceptions.ExpiredTokenException;
import com.wellato.api.auth.exceptions.InvalidTokenException;
import com.wellato.api.auth.jwt.common.TokenValidator;
import com.wellato.api.auth.jwt.core.KonyToken;
import com.wellato.api.common.IToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the identity service, which can't be had here: one HTTP server on loopback serving
 * the accounts auth under /accounts and the tenant's trust auth under /trust-auth, with its users,
 * apps, providers and attributes read from identity-data.json. It signs its tokens with its own
 * RSA key, and sets their issuer to the base URL it was called at. The licence service always
 * refuses: its status is a grace period that has expired.
 */
public class IdentityServer {

    public static final String ACCOUNTS_PATH = "/accounts";
    public static final String TRUST_PATH = "/trust-auth";
    private static final String METADATA_PATH = "/metadata";
    private static final Pattern FILTER = Pattern.compile("(\\w+) eq '([^']*)'");

    private final HttpServer server;
    private final JSONObject data;
    private final KeyPair keyPair;
    private final String certificatePem;
    private final Set<String> loggedOut = ConcurrentHashMap.newKeySet();

    /**
     * Binds 127.0.0.1 on the port, or on a free one for 0.
     */
    public IdentityServer(int port) throws IOException, GeneralSecurityException {
        try (InputStream in = IdentityServer.class.getResourceAsStream("/identity-data.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keyPair = generator.generateKeyPair();
        certificatePem = selfSignedCertificatePem();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws Exception {
        IdentityServer identityServer = new IdentityServer(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        identityServer.start();
        System.out.println("ACCOUNTS_AUTH_URL=" + identityServer.getBaseUrl() + ACCOUNTS_PATH);
        System.out.println("TRUST_AUTH_URL=" + identityServer.getBaseUrl() + TRUST_PATH);
        System.out.println("ACCOUNT_ID_KEY=" + identityServer.data.getString("account_id"));
    }

    public void start() {
        server.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String base = path.startsWith(ACCOUNTS_PATH + "/") ? ACCOUNTS_PATH
                : path.startsWith(TRUST_PATH + "/") ? TRUST_PATH : null;
        try {
            if (base == null) {
                throw new HttpError(404, "unknown path " + path);
            }
            Object body = route(exchange, base, path.substring(base.length()), query(exchange.getRequestURI().getRawQuery()));
            send(exchange, 200, body.toString());
        } catch (HttpError e) {
            send(exchange, e.status, new JSONObject().put("message", e.getMessage()).toString());
        } catch (RuntimeException | GeneralSecurityException e) {
            send(exchange, 500, new JSONObject().put("message", String.valueOf(e.getMessage())).toString());
        }
    }

    private Object route(HttpExchange exchange, String base, String path, Map<String, String> query)
            throws IOException, GeneralSecurityException, HttpError {
        String issuer = "http://" + exchange.getRequestHeaders().getFirst("Host") + base;
        boolean trust = TRUST_PATH.equals(base);
        switch (exchange.getRequestMethod() + " " + path) {
        case "POST /login":
            return login(exchange, issuer, trust, query.get("provider"));
        case "POST /logout":
            loggedOut.add(authenticate(exchange, "Authorization").getId());
            return new JSONObject();
        case "POST /ping":
            authenticate(exchange, "Authorization");
            return new JSONObject();
        case "GET " + METADATA_PATH:
            return new JSONObject().put("publicKeyOrCert", Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded()))
                    .put("metadata", "RS256").put("issuer_url", issuer)
                    .put("acsName", trust ? data.getString("account_id") : "accounts");
        case "GET /certificate":
            return certificatePem;
        case "GET /profile":
            return new JSONObject(profile(userOf(authenticate(exchange, "Authorization"))));
        case "GET /api/v1/license":
            if (trust) {
                break;
            }
            authenticate(exchange, "Authorization");
            return new JSONObject().put("info", new JSONObject().put("license_status",
                    new JSONObject().put("status", "CONSOLE_GRACE_PERIOD_EXPIRED")));
        default:
            if (trust) {
                return routeTrust(exchange, issuer, path, query);
            }
        }
        throw new HttpError(404, "unknown path " + path);
    }

    private Object routeTrust(HttpExchange exchange, String issuer, String path, Map<String, String> query)
            throws GeneralSecurityException, HttpError {
        if (path.equals("/trust")) {
            JSONObject environment = data.getJSONObject("environments").optJSONObject(query.get("env_guid"));
            if (environment == null || !environment.getJSONArray("hosts").toList().contains(query.get("host_name"))) {
                throw new HttpError(404, "no trust security group for this environment and host");
            }
            return new JSONObject().put("server_url", environment.getString("server_url"))
                    .put("engagement_server_url", environment.getString("engagement_server_url"));
        }
        if (path.equals("/appconfig/integrity")) {
            return new JSONObject().put("salt", appOf(authenticate(exchange, "X-Kony-Authorization")).getString("salt"));
        }
        IToken token = authenticate(exchange, "Authorization");
        if (path.equals("/claims")) {
            return claims(issuer, token, query.get("scope"));
        }
        if (path.startsWith("/session/")) {
            JSONObject attributes = path.equals("/session/app_attributes") ? appOf(token).getJSONObject("attributes")
                    : userOf(token).getJSONObject(path.substring("/session/".length())).optJSONObject(query.get("provider"));
            return attributes == null ? new JSONObject() : attributes;
        }
        if (path.equals("/api/v1/apps")) {
            JSONArray content = new JSONArray();
            for (Object item : data.getJSONArray("apps")) {
                JSONObject app = (JSONObject) item;
                if (!services(app, query.get("name"), query.get("type")).isEmpty()) {
                    content.put(new JSONObject().put("id", app.getString("id")).put("name", app.getString("name")));
                }
            }
            return new JSONObject().put("count", content.length()).put("content", content);
        }
        Matcher appServices = Pattern.compile("/api/v1/apps/([^/]+)/services").matcher(path);
        if (appServices.matches()) {
            return services(find("apps", "id", appServices.group(1)), null, query.get("type"));
        }
        if (path.equals("/api/v1/providers")) {
            Matcher filter = FILTER.matcher(String.valueOf(query.get("$filter")));
            JSONArray providers = new JSONArray();
            for (Object provider : data.getJSONArray("providers")) {
                if (!filter.matches() || filter.group(2).equalsIgnoreCase(((JSONObject) provider).optString(filter.group(1)))) {
                    providers.put(provider);
                }
            }
            return providers;
        }
        throw new HttpError(404, "unknown path " + path);
    }

    private JSONObject login(HttpExchange exchange, String issuer, boolean trust, String provider)
            throws IOException, GeneralSecurityException, HttpError {
        Map<String, String> form = query(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
        JSONObject app = null;
        if (trust) {
            app = find("apps", "key", exchange.getRequestHeaders().getFirst("X-Kony-App-Key"));
            if (app == null || !app.getString("secret").equals(exchange.getRequestHeaders().getFirst("X-Kony-App-Secret"))) {
                throw new HttpError(401, "invalid app credentials");
            }
        }
        JSONObject user = null;
        if (!trust || form.get("userid") != null) {
            user = find("users", "userid", form.get("userid"));
            String expectedProvider = trust ? provider : "accounts";
            if (user == null || !user.getString("password").equals(form.get("password"))
                    || (expectedProvider != null && !expectedProvider.equals(user.getString("provider")))
                    || (trust && "accounts".equals(user.getString("provider")))) {
                throw new HttpError(401, "invalid user credentials");
            }
        }
        return claimsToken(sign(issuer, trust, app, user, null));
    }

    /**
     * Exchanges the caller's token for one scoped to the namespace, with its session attributes.
     */
    private JSONObject claims(String issuer, IToken token, String scope) throws GeneralSecurityException, HttpError {
        JSONObject app = token.getClaim("_app") == null ? null : appOf(token);
        JSONObject user = token.getUserId() == null ? null : userOf(token);
        JSONObject authz = new JSONObject().put("perms", new JSONObject().put(scope,
                user == null ? new JSONObject() : user.getJSONObject("perms").optJSONObject(scope, new JSONObject())));
        JSONArray roles = new JSONArray();
        for (Object role : user == null ? new JSONArray() : user.getJSONArray("roles")) {
            if (role.toString().startsWith(scope + ":")) {
                roles.put(role);
            }
        }
        return claimsToken(sign(issuer, true, app, user, authz.put("roles", roles).toString()))
                .put("user_attributes", user == null ? new JSONObject() : user.getJSONObject("user_attributes"))
                .put("security_attributes", user == null ? new JSONObject() : user.getJSONObject("security_attributes"))
                .put("app_attributes", app == null ? new JSONObject() : app.getJSONObject("attributes"));
    }

    private String sign(String issuer, boolean trust, JSONObject app, JSONObject user, String authz)
            throws GeneralSecurityException {
        long now = System.currentTimeMillis() / 1000;
        JSONObject lifetimeSource = app != null && app.has("token_lifetime_seconds") ? app : data;
        Map<String, Object> claims = new HashMap<>();
        claims.put("iss", issuer);
        claims.put("jti", UUID.randomUUID().toString());
        claims.put("iat", now);
        claims.put("exp", now + lifetimeSource.getLong("token_lifetime_seconds"));
        claims.put("_acs", trust ? data.getString("account_id") : "accounts");
        claims.put("_issmeta", METADATA_PATH);
        if (app != null) {
            claims.put("_app", app.getString("id"));
            claims.put("_integrity_hash", app.getBoolean("integrity"));
        }
        if (user != null) {
            claims.put("sub", user.getString("userid"));
            claims.put("_puid", user.getLong("puid"));
            claims.put("_email", user.getString("email"));
            claims.put("_profile", profile(user));
        }
        if (authz != null) {
            claims.put("_authz", authz);
        }
        return new KonyToken(claims, keyPair.getPrivate()).build();
    }

    private static Map<String, Object> profile(JSONObject user) {
        return Map.of("userid", user.getString("userid"), "email", user.getString("email"),
                "firstname", user.getString("firstname"), "lastname", user.getString("lastname"));
    }

    private static JSONObject claimsToken(String token) {
        return new JSONObject().put("claims_token", new JSONObject().put("value", token));
    }

    /**
     * The token in the header, "Bearer " prefix or not, signed by this server (else 401) and not
     * logged out (else 403).
     */
    private IToken authenticate(HttpExchange exchange, String header) throws HttpError {
        String value = String.valueOf(exchange.getRequestHeaders().getFirst(header)).replaceFirst("^(?i)bearer\\s+", "");
        try {
            IToken token = TokenValidator.getInstance().buildToken(value);
            TokenValidator.getInstance().verifyToken(token, keyPair.getPublic());
            if (loggedOut.contains(token.getId())) {
                throw new HttpError(403, "session logged out");
            }
            return token;
        } catch (InvalidTokenException | ExpiredTokenException e) {
            throw new HttpError(401, e.getMessage());
        }
    }

    private JSONObject appOf(IToken token) throws HttpError {
        return require(find("apps", "id", String.valueOf(token.getClaim("_app"))));
    }

    private JSONObject userOf(IToken token) throws HttpError {
        return require(find("users", "userid", token.getUserId()));
    }

    private static JSONObject require(JSONObject found) throws HttpError {
        if (found == null) {
            throw new HttpError(404, "not found");
        }
        return found;
    }

    private JSONObject find(String collection, String field, String value) {
        for (Object item : data.getJSONArray(collection)) {
            if (((JSONObject) item).optString(field).equals(value)) {
                return (JSONObject) item;
            }
        }
        return null;
    }

    private static JSONArray services(JSONObject app, String name, String type) throws HttpError {
        JSONArray matching = new JSONArray();
        for (Object service : require(app).getJSONArray("services")) {
            JSONObject svc = (JSONObject) service;
            if ((name == null || name.equals(svc.getString("name"))) && (type == null || type.equals(svc.getString("type")))) {
                matching.put(svc);
            }
        }
        return matching;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<>();
        for (String pair : raw == null || raw.isEmpty() ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String selfSignedCertificatePem() throws GeneralSecurityException, IOException {
        try {
            X500Name name = new X500Name("CN=identity service stand-in");
            long now = System.currentTimeMillis();
            byte[] der = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now - 60_000L),
                    new Date(now + 365L * 24 * 3600 * 1000), name, keyPair.getPublic())
                    .build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())).getEncoded();
            return "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(der)
                    + "\n-----END CERTIFICATE-----\n";
        } catch (org.bouncycastle.operator.OperatorCreationException e) {
            throw new GeneralSecurityException(e);
        }
    }

    private static class HttpError extends Exception {

        private static final long serialVersionUID = 1L;
        private final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
