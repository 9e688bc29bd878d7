package com.lorvivel.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the SDK's own backend, run by tests and the example on
 * 127.0.0.1: route discovery, phone/SMS authentication, OAuth authorization of apps, anonymous
 * ("silent") users, access tokens, applications and users. All state is kept in memory and every
 * answer is worked out from what the requests carry. Both SDK bases (API and INPUT) and the
 * discover URL point here; paths are routed from the root.
 */
public final class LorvivelServer {

    /** PhoneNumberUtils.isGlobalPhoneNumber, the check the SDK makes on a phone number. */
    private static final Pattern GLOBAL_PHONE = Pattern.compile("[\\+]?[0-9.-]+");
    /** The SDK's rule for an external id (LorvivelApiClient). */
    private static final Pattern EXTERNAL_ID = Pattern.compile("^[a-zA-Z0-9_-]{1,32}$");

    private interface Handler {
        Reply handle(Call call) throws JSONException;
    }

    private static final class Route {
        final String method;
        final Pattern path;
        final Handler handler;

        Route(String method, String path, Handler handler) {
            this.method = method;
            this.path = Pattern.compile(path);
            this.handler = handler;
        }
    }

    /** One received request: path groups, query, decoded body and the Bearer token. */
    private static final class Call {
        Matcher path;
        Map<String, String> query;
        JSONObject body;
        String bearer;
        byte[] raw;
    }

    private static final class Reply {
        final int status;
        final JSONObject body;

        Reply(int status, JSONObject body) {
            this.status = status;
            this.body = body;
        }
    }

    /** An issued token: kind is "login", "sdk" or "app"; appId is null for login tokens. */
    private static final class Token {
        final String userId;
        final String appId;
        final String kind;

        Token(String userId, String appId, String kind) {
            this.userId = userId;
            this.appId = appId;
            this.kind = kind;
        }
    }

    private final List<Route> routes = new ArrayList<>();
    private final Random random = new Random();
    private final Map<String, JSONObject> apps = new HashMap<>();
    private final Map<String, JSONObject> users = new LinkedHashMap<>();
    private final Map<String, String> userByPhone = new HashMap<>();
    private final Map<String, String> userByDevice = new HashMap<>();
    private final Map<String, JSONObject> confirmations = new HashMap<>();
    private final Map<String, String> identifyingTokens = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, Token> tokens = new HashMap<>();
    private final Map<String, JSONObject> authorizations = new LinkedHashMap<>();
    private final Map<String, JSONObject> silentCodes = new HashMap<>();
    private final Map<String, Map<String, String>> tokenPushes = new HashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final JSONObject preferences = new JSONObject();
    /** "userId|appId" → identifier → subscription. */
    private final Map<String, Map<String, JSONObject>> subscriptions = new LinkedHashMap<>();
    private boolean silentTokensByPush = true;
    private HttpServer server;

    public LorvivelServer() {
        routes.add(new Route("GET", "", this::discover));
        routes.add(new Route("POST", "api/v1\\.1/users", this::createUserLight));
        routes.add(new Route("POST", "api/v1\\.1/users/silent", this::createSilentUser));
        routes.add(new Route("POST", "api/v1\\.1/users/silent/tokens", this::requestSilentTokens));
        routes.add(new Route("POST", "api/v1\\.1/users/([^/]+)/phone_confirmations", this::confirmPhoneLight));
        routes.add(new Route("POST", "api/v1/authentications", this::authenticatePhone));
        routes.add(new Route("POST", "api/v1/users/current/external_ids", this::setExternalId));
        routes.add(new Route("POST", "api/v1/users/([^/]+)/phone_confirmations", this::confirmPhone));
        routes.add(new Route("POST", "api/v1/users", this::signUpOrUpdate));
        routes.add(new Route("POST", "api/v1/oauth/authenticate", this::oauthAuthenticate));
        routes.add(new Route("POST", "api/v1/oauth/authorize", this::oauthAuthorize));
        routes.add(new Route("POST", "api/v1/oauth/token", this::refreshToken));
        routes.add(new Route("DELETE", "v1/access_tokens", this::revokeToken));
        routes.add(new Route("GET", "api/applications/current", this::currentApplication));
        routes.add(new Route("GET", "api/applications/([^/]+)/public", this::publicApplication));
        routes.add(new Route("GET", "api/users/authorized_applications", this::authorizedApplications));
        routes.add(new Route("GET", "v1/users/@bearer", this::userDetails));
        routes.add(new Route("GET", "v1/users/@bearer/phone", this::userPhone));
        routes.add(new Route("GET", "api/users/preferences", this::userPreferences));
        routes.add(new Route("PUT", "api/users/register_device", this::registerDevice));
        routes.add(new Route("POST", "api/v1/meps/braze/users/attributes", this::userAttributes));
        routes.add(new Route("GET", "api/event_definitions/?", this::eventDefinitions));
        routes.add(new Route("POST", "v1/subscriptions", this::subscribe));
        routes.add(new Route("DELETE", "v1/subscriptions/?(.+)", this::unsubscribe));
        routes.add(new Route("GET", "v1/subscriptions", this::appSubscriptions));
        routes.add(new Route("GET", "api/subscriptions", this::legacySubscriptions));
        routes.add(new Route("POST", "api/events", this::postEvent));
        routes.add(new Route("POST", "api/events/([^/]+)/feedbacks", this::postFeedback));
        routes.add(new Route("GET", "v1/users/@bearer/situations", this::situations));
        routes.add(new Route("GET", "v1/users/profile/daily_summary", this::dailySummary));
        routes.add(new Route("GET", "v1/users/profile/sleep", this::sleepProfile));
        routes.add(new Route("POST", "api/(channels|logging/(?:wifi|device_states|sensors|ratatouille|debug_logs|bluetooth|bluetooth/gatt)|v1\\.1/logging/user_engagements)", this::upload));
        routes.add(new Route("POST", "cb/logme", this::logFile));
        routes.add(new Route("GET", "api/validate", this::validateVersion));
        routes.add(new Route("GET", "api/nodes/?", this::userNodes));
        routes.add(new Route("POST", "api/nodes/?", this::createNode));
        routes.add(new Route("DELETE", "api/nodes/([^/]+)", this::deleteNode));
        routes.add(new Route("GET", "api/nodes/([^/]+)", this::node));
        routes.add(new Route("POST", "api/nodes/([^/]+)/labels", this::attachLabels));
        routes.add(new Route("DELETE", "api/nodes/([^/]+)/labels", this::detachLabels));
        routes.add(new Route("GET", "api/labels", call -> new Reply(200, catalogue("items", labelCatalogue))));
        routes.add(new Route("GET", "v1/capabilities", call -> new Reply(200, catalogue("items", capabilityCatalogue))));
        routes.add(new Route("GET", "v1/devices", call -> new Reply(200, catalogue("items", deviceCatalogue).put("devices", new JSONArray(deviceCatalogue)))));
        routes.add(new Route("GET", "api/devices\\.json", call -> new Reply(200, catalogue("devices", deviceCatalogue))));
        routes.add(new Route("GET", "api/places/significant", this::significantPlaces));
        routes.add(new Route("GET", "maps/api/place/(nearbysearch|autocomplete)/json", this::searchPlaces));
        routes.add(new Route("GET", "maps/api/place/details/json", this::placeDetails));
        try {
            JSONObject android = new JSONObject().put("send_logs", false).put("logLevel", "INFO")
                    .put("places_service", false).put("places_service_key", "")
                    .put("braze_enabled", false).put("engagement_enabled", false);
            preferences.put("android", android).put("send_logs", false);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- life cycle and test side

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** "http://127.0.0.1:PORT/", the value for both SDK bases; the discover URL is this + "?uid=". */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /**
     * Registers an application as its developer would on the web site. permissions holds
     * permission objects ({"name","displayName","reason","displayTextVariations"}).
     */
    public synchronized void registerApp(String appUid, String secret, String name, String packageName,
            String componentName, JSONArray permissions) throws JSONException {
        JSONObject platform = new JSONObject().put("name", "android").put("packageName", packageName)
                .put("componentName", componentName);
        apps.put(appUid, new JSONObject().put("uid", appUid).put("secret", secret).put("name", name)
                .put("lorvivelId", "app-" + appUid).put("href", getBaseUrl() + "api/applications/" + appUid)
                .put("imageUrl", getBaseUrl() + "images/" + appUid + ".png").put("description", name)
                .put("organization", name).put("permissions", permissions)
                .put("platforms", new JSONArray().put(platform)));
    }

    /** The last confirmation code "sent by SMS" to this phone, or null. */
    public synchronized String getSmsCode(String phone) {
        return smsCodes.get(phoneKey(phone));
    }

    /**
     * The push that delivers the tokens asked for with api/v1.1/users/silent/tokens for this code
     * (data keys pushType and pushData), or null while none was asked for.
     */
    public synchronized Map<String, String> getTokenPush(String code) {
        return tokenPushes.get(code);
    }

    /** false: an anonymous user created with "synchronic":true gets its tokens in the answer. */
    public synchronized void setSilentTokensByPush(boolean byPush) {
        silentTokensByPush = byPush;
    }

    /** Sets one key of the "android" preferences served by api/users/preferences. */
    public synchronized void setPreference(String key, Object value) throws JSONException {
        preferences.getJSONObject("android").put(key, value);
        if ("send_logs".equals(key)) {
            preferences.put(key, value);
        }
    }

    /** A copy of a user's record, found by phone or lorvivelId; null when there is none. */
    public synchronized JSONObject getUser(String phoneOrId) throws JSONException {
        JSONObject user = users.get(phoneOrId);
        if (user == null) {
            user = users.get(userByPhone.get(phoneKey(phoneOrId)));
        }
        return user == null ? null : new JSONObject(user.toString());
    }

    /** The refresh token a phone login hands out (loginData) for the user of this phone. */
    public synchronized String issueRefreshToken(String phone) throws JSONException {
        return issueToken(userForPhone(phone).getString("lorvivelId"), null, "refresh");
    }

    /** Every request received so far, as "METHOD /path?query". */
    public List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    // ---------------------------------------------------------------- transport

    private void serve(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        String path = exchange.getRequestURI().getPath().replaceFirst("^/", "");
        requests.add(method + " /" + path + (rawQuery == null ? "" : "?" + rawQuery));
        Reply reply;
        try {
            Call call = new Call();
            call.query = parseQuery(rawQuery);
            if (path.startsWith("cb/")) {
                call.raw = readAll(exchange.getRequestBody());
                call.body = new JSONObject();
            } else {
                call.body = parseBody(exchange);
            }
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (authorization != null && authorization.startsWith("Bearer ")) {
                call.bearer = authorization.substring(7).trim();
            }
            reply = null;
            for (Route route : routes) {
                Matcher matcher = route.path.matcher(path);
                if (route.method.equals(method) && matcher.matches()) {
                    call.path = matcher;
                    synchronized (this) {
                        reply = route.handler.handle(call);
                    }
                    break;
                }
            }
            if (reply == null) {
                reply = error(404, "not_found", "", "No such endpoint: " + method + " /" + path);
            }
        } catch (JSONException e) {
            reply = errorSafe(400, "bad_request", "body", "is not valid JSON");
        } catch (RuntimeException e) {
            reply = errorSafe(500, "server_error", "", String.valueOf(e));
        }
        if (reply.status == 204) {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
            return;
        }
        byte[] bytes = reply.body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.getResponseHeaders().set("Cache-Control", "no-cache");
        exchange.sendResponseHeaders(reply.status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** Gunzips a body sent with Content-Encoding: gzip (and starting with 1f 8b); empty → {}. */
    private static JSONObject parseBody(HttpExchange exchange) throws IOException, JSONException {
        byte[] bytes = readAll(exchange.getRequestBody());
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))
                && bytes.length > 1 && (bytes[0] & 0xff) == 0x1f && (bytes[1] & 0xff) == 0x8b) {
            bytes = readAll(new GZIPInputStream(new ByteArrayInputStream(bytes)));
        }
        String text = new String(bytes, StandardCharsets.UTF_8).trim();
        return text.isEmpty() ? new JSONObject() : new JSONObject(text);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                query.merge(URLDecoder.decode(key, "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"), (a, b) -> a + "," + b);
            }
        }
        return query;
    }

    private static Reply ok(int status, JSONObject data) throws JSONException {
        return new Reply(status, new JSONObject().put("status", "success")
                .put("timestamp", System.currentTimeMillis()).put("data", data));
    }

    /** {"status":"failure","errors":[{code, fieldName, message}]}: the SDK shows fieldName + message. */
    private static Reply error(int status, String code, String field, String message) throws JSONException {
        JSONObject error = new JSONObject().put("code", code).put("fieldName", field).put("message", message);
        return new Reply(status, new JSONObject().put("status", "failure")
                .put("timestamp", System.currentTimeMillis()).put("errors", new JSONArray().put(error)));
    }

    private static Reply errorSafe(int status, String code, String field, String message) {
        try {
            return error(status, code, field, message);
        } catch (JSONException e) {
            return new Reply(status, new JSONObject());
        }
    }

    /** Missing or unknown Bearer token on a protected endpoint. */
    private static Reply unauthorized() throws JSONException {
        return error(401, "unauthorized", "", "access token missing or invalid");
    }

    // ---------------------------------------------------------------- state helpers

    private String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String phoneKey(String phone) {
        return phone == null ? null : phone.replaceAll("[.-]", "");
    }

    private static boolean validPhone(String phone) {
        return phone != null && GLOBAL_PHONE.matcher(phone).matches();
    }

    private static String isoNow() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /** The app these credentials belong to, or null. */
    private JSONObject app(String clientId, String clientSecret) {
        JSONObject app = clientId == null ? null : apps.get(clientId);
        return app != null && app.optString("secret").equals(clientSecret) ? app : null;
    }

    private JSONObject newUser(boolean anonymous) throws JSONException {
        String id = newId();
        JSONObject user = new JSONObject().put("lorvivelId", id).put("name", "").put("email", "")
                .put("createdAt", isoNow()).put("updatedAt", isoNow()).put("verified", false)
                .put("anonymous", anonymous).put("devices", new JSONObject())
                .put("attributes", new JSONObject());
        users.put(id, user);
        return user;
    }

    private JSONObject userForPhone(String phone) throws JSONException {
        String id = userByPhone.get(phoneKey(phone));
        if (id != null) {
            return users.get(id);
        }
        JSONObject user = newUser(false).put("phone", phone);
        userByPhone.put(phoneKey(phone), user.getString("lorvivelId"));
        return user;
    }

    /** Issues a confirmation code to the user's phone; returns the phoneConfirmationToken. */
    private String sendSms(JSONObject user, String appId, JSONArray permissions) throws JSONException {
        String code = String.format("%04d", random.nextInt(10000));
        String confirmationToken = newId();
        confirmations.put(confirmationToken, new JSONObject().put("userId", user.getString("lorvivelId"))
                .put("appId", appId == null ? JSONObject.NULL : appId).put("code", code)
                .put("permissions", permissions == null ? new JSONArray() : permissions));
        smsCodes.put(phoneKey(user.getString("phone")), code);
        return confirmationToken;
    }

    /** Checks a posted code against a pending confirmation; returns the error reply or null. */
    private Reply checkCode(JSONObject confirmation, String code) throws JSONException {
        if (confirmation == null) {
            return error(404, "not_found", "phoneConfirmationToken", "is invalid or expired");
        }
        if (code == null || code.isEmpty()) {
            return error(422, "missing", "code", "is missing");
        }
        if (!confirmation.getString("code").equals(code)) {
            return error(422, "invalid_code", "code", "is invalid");
        }
        return null;
    }

    private String issueToken(String userId, String appId, String kind) {
        String token = newId();
        tokens.put(token, new Token(userId, appId, kind));
        return token;
    }

    /** The Bearer token's record; refresh tokens are not access tokens. */
    private Token bearer(Call call) {
        Token token = call.bearer == null ? null : tokens.get(call.bearer);
        return token == null || "refresh".equals(token.kind) ? null : token;
    }

    /** Names of the permissions in an auth body: entries are permission objects or names. */
    private static List<String> permissionNames(JSONArray permissions) {
        List<String> names = new ArrayList<>();
        for (int i = 0; permissions != null && i < permissions.length(); i++) {
            JSONObject permission = permissions.optJSONObject(i);
            names.add(permission != null ? permission.optString("name") : permissions.optString(i));
        }
        return names;
    }

    /** The app's permission objects named in the list. */
    private static JSONArray appPermissions(JSONObject app, List<String> names) {
        JSONArray all = app.optJSONArray("permissions");
        JSONArray chosen = new JSONArray();
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject permission = all.optJSONObject(i);
            if (permission != null && names.contains(permission.optString("name"))) {
                chosen.put(permission);
            }
        }
        return chosen;
    }

    /** Creates or replaces the user's authorization of the app, with a new app and sdk token. */
    private JSONObject authorize(String userId, JSONObject app, JSONArray permissions) throws JSONException {
        String appId = app.getString("uid");
        JSONObject old = authorizations.get(userId + "|" + appId);
        if (old != null) {
            tokens.remove(old.getString("token"));
            tokens.remove(old.getString("sdkToken"));
        }
        JSONObject authorization = new JSONObject().put("userId", userId).put("appId", appId)
                .put("permissions", permissions).put("token", issueToken(userId, appId, "app"))
                .put("sdkToken", issueToken(userId, appId, "sdk"));
        authorizations.put(userId + "|" + appId, authorization);
        return authorization;
    }

    /** The OAuth envelope's data: the per-app token under every name the SDK copies read. */
    private static JSONObject tokenData(JSONObject authorization) throws JSONException {
        String token = authorization.getString("token");
        String sdkToken = authorization.getString("sdkToken");
        return new JSONObject().put("token", token).put("userToken", token).put("appToken", token)
                .put("sdkToken", sdkToken).put("accessToken", sdkToken)
                .put("permissions", authorization.getJSONArray("permissions"));
    }

    /** Login data (LoginResponseData "Normal" branch) for a user and the access token in use. */
    private JSONObject loginData(JSONObject user, String accessToken) throws JSONException {
        Date expiration = new Date(System.currentTimeMillis() + 30L * 24 * 3600 * 1000);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return new JSONObject().put("lorvivelId", user.getString("lorvivelId"))
                .put("userId", user.getString("lorvivelId")).put("name", user.optString("name"))
                .put("email", user.optString("email")).put("photo", "")
                .put("accessToken", accessToken).put("refreshToken", issueToken(user.getString("lorvivelId"), null, "refresh"))
                .put("createdAt", user.getString("createdAt")).put("updatedAt", user.getString("updatedAt"))
                .put("expirationDate", format.format(expiration)).put("userActivated", true)
                .put("metadata", new JSONObject().put("communicationInterests", new JSONArray()));
    }

    private static void putDevice(JSONObject user, JSONObject node) throws JSONException {
        if (node != null) {
            String key = node.optString("node_alias", node.optString("mac", node.optString("name", "phone")));
            user.getJSONObject("devices").put(key, node);
        }
    }

    // ---------------------------------------------------------------- discovery

    /** GET ?uid={appUid}: the routes of a registered app are this server for both bases. */
    private Reply discover(Call call) throws JSONException {
        String uid = call.query.get("uid");
        if (uid == null || !apps.containsKey(uid)) {
            return error(404, "not_found", "uid", "is unknown");
        }
        return new Reply(200, new JSONObject().put("data",
                new JSONObject().put("api", getBaseUrl()).put("input", getBaseUrl())));
    }

    // ---------------------------------------------------------------- authentication

    /** POST api/v1.1/users (Light): find or create the user by phone and send an SMS code. */
    private Reply createUserLight(Call call) throws JSONException {
        JSONObject userBody = call.body.optJSONObject("user");
        JSONObject auth = call.body.optJSONObject("authorization");
        JSONObject app = auth == null ? null : app(auth.optString("clientId", null), auth.optString("clientSecret", null));
        if (app == null) {
            return error(401, "invalid_client", "clientId", "is not a registered application");
        }
        String phone = userBody == null ? null : userBody.optString("phone", null);
        if (!validPhone(phone)) {
            return error(422, "invalid", "phone", "is invalid");
        }
        String externalId = userBody.optString("externalId", null);
        if (externalId != null && !EXTERNAL_ID.matcher(externalId).matches()) {
            return error(422, "invalid", "externalId", "is invalid");
        }
        JSONObject user = userForPhone(phone);
        user.put("timezone", userBody.optString("timezone")).put("externalId", externalId);
        putDevice(user, userBody.optJSONObject("phoneNode"));
        String confirmationToken = sendSms(user, app.getString("uid"), auth.optJSONArray("permissions"));
        return ok(201, new JSONObject().put("phoneConfirmationToken", confirmationToken));
    }

    /** POST api/v1.1/users/{t}/phone_confirmations: right code → app authorization and tokens. */
    private Reply confirmPhoneLight(Call call) throws JSONException {
        JSONObject confirmation = confirmations.get(call.path.group(1));
        if (confirmation != null && confirmation.isNull("appId")) {
            confirmation = null;
        }
        Reply refused = checkCode(confirmation, call.body.optString("code", null));
        if (refused != null) {
            return refused;
        }
        confirmations.remove(call.path.group(1));
        JSONObject user = users.get(confirmation.getString("userId")).put("verified", true);
        JSONObject app = apps.get(confirmation.getString("appId"));
        JSONObject authorization = authorize(user.getString("lorvivelId"), app,
                appPermissions(app, permissionNames(confirmation.getJSONArray("permissions"))));
        return ok(200, tokenData(authorization).put("user", new JSONObject()
                .put("lorvivelId", user.getString("lorvivelId")).put("phone", user.getString("phone"))));
    }

    /**
     * POST api/v1/authentications (Full): no phone → an identifyingToken to ask for one; a user's phone
     * (with or without that token) → an SMS code and a phoneConfirmationToken; a phone no user holds →
     * refused (404), on which the SDK creates the account (POST api/v1/users).
     */
    private Reply authenticatePhone(Call call) throws JSONException {
        String phone = call.body.optString("phone", null);
        String identifyingToken = call.body.optString("identifyingToken", null);
        if (identifyingToken != null && identifyingTokens.remove(identifyingToken) == null) {
            return error(404, "not_found", "identifyingToken", "is invalid or expired");
        }
        if (phone == null && identifyingToken == null) {
            String token = newId();
            identifyingTokens.put(token, "");
            return ok(200, new JSONObject().put("identifyingToken", token).put("phone", JSONObject.NULL));
        }
        if (!validPhone(phone)) {
            return error(422, "invalid", "phone", "is invalid");
        }
        if (!userByPhone.containsKey(phoneKey(phone))) {
            return error(404, "not_found", "phone", "has no user");
        }
        return ok(200, new JSONObject().put("phoneConfirmationToken", sendSms(userForPhone(phone), null, null)));
    }

    /** POST api/v1/users/{t}/phone_confirmations (Full): right code → login data with an access token. */
    private Reply confirmPhone(Call call) throws JSONException {
        JSONObject confirmation = confirmations.get(call.path.group(1));
        Reply refused = checkCode(confirmation, call.body.optString("code", null));
        if (refused != null) {
            return refused;
        }
        confirmations.remove(call.path.group(1));
        JSONObject user = users.get(confirmation.getString("userId")).put("verified", true);
        String accessToken = issueToken(user.getString("lorvivelId"), null, "login");
        return ok(200, loginData(user, accessToken));
    }

    /**
     * POST api/v1/users: with a known Bearer token, updates that user's phone, name and phone
     * node and answers login data; without one, signs the phone up and sends an SMS code.
     */
    private Reply signUpOrUpdate(Call call) throws JSONException {
        String phone = call.body.optString("phone", null);
        if (!validPhone(phone)) {
            return error(422, "invalid", "phone", "is invalid");
        }
        if (call.bearer == null) {
            return ok(200, new JSONObject().put("phoneConfirmationToken", sendSms(userForPhone(phone), null, null)));
        }
        Token token = bearer(call);
        if (token == null) {
            return unauthorized();
        }
        JSONObject user = users.get(token.userId);
        String owner = userByPhone.get(phoneKey(phone));
        if (owner != null && !owner.equals(token.userId)) {
            return error(409, "taken", "phone", "is already taken");
        }
        userByPhone.remove(phoneKey(user.optString("phone", null)));
        userByPhone.put(phoneKey(phone), token.userId);
        user.put("phone", phone).put("updatedAt", isoNow());
        if (call.body.has("name")) {
            user.put("name", call.body.getString("name"));
        }
        putDevice(user, call.body.optJSONObject("phoneNode"));
        return ok(200, loginData(user, call.bearer));
    }

    /**
     * POST api/v1/oauth/authenticate: tokens when the user already authorized the app with at
     * least these permissions; otherwise data without sdkToken, so the SDK asks to authorize.
     * OAuth errors come as HTTP 200 with "status":"failure", which is what the SDK's listeners read.
     */
    private Reply oauthAuthenticate(Call call) throws JSONException {
        Token token = bearer(call);
        if (token == null) {
            return error(200, "access_token_missing", "", "access_token_missing");
        }
        JSONObject app = app(call.body.optString("clientId", null), call.body.optString("clientSecret", null));
        if (app == null) {
            return error(200, "invalid_client", "clientId", "is not a registered application");
        }
        JSONObject authorization = authorizations.get(token.userId + "|" + app.getString("uid"));
        List<String> wanted = permissionNames(call.body.optJSONArray("permissions"));
        if (authorization == null || !permissionNames(authorization.getJSONArray("permissions")).containsAll(wanted)) {
            return ok(200, new JSONObject().put("permissions", appPermissions(app, wanted)));
        }
        setExternalIdFrom(token.userId, call.body);
        return ok(200, tokenData(authorization));
    }

    /** POST api/v1/oauth/authorize: grants the accepted permissions and issues the tokens. */
    private Reply oauthAuthorize(Call call) throws JSONException {
        Token token = bearer(call);
        if (token == null) {
            return error(200, "access_token_missing", "", "access_token_missing");
        }
        JSONObject app = app(call.body.optString("clientId", null), call.body.optString("clientSecret", null));
        if (app == null) {
            return error(200, "invalid_client", "clientId", "is not a registered application");
        }
        List<String> wanted = permissionNames(call.body.optJSONArray("permissions"));
        JSONArray granted = appPermissions(app, wanted);
        if (granted.length() != wanted.size()) {
            return error(200, "invalid_permission", "permissions", "are not all permissions of the application");
        }
        setExternalIdFrom(token.userId, call.body);
        return ok(200, tokenData(authorize(token.userId, app, granted)));
    }

    private void setExternalIdFrom(String userId, JSONObject body) throws JSONException {
        String externalId = body.optString("externalId", null);
        if (externalId != null && EXTERNAL_ID.matcher(externalId).matches()) {
            users.get(userId).put("externalId", externalId);
        }
    }

    /**
     * POST api/v1.1/users/silent (path inferred): an anonymous user per app and
     * device, with its push token; answers the code for the silent-token request, and the tokens
     * themselves only when push delivery is turned off and the request is "synchronic".
     */
    private Reply createSilentUser(Call call) throws JSONException {
        JSONObject userBody = call.body.optJSONObject("user");
        JSONObject device = call.body.optJSONObject("deviceRegistration");
        JSONObject auth = call.body.optJSONObject("authorization");
        JSONObject app = auth == null ? null : app(auth.optString("clientId", null), auth.optString("clientSecret", null));
        if (app == null) {
            return error(401, "invalid_client", "clientId", "is not a registered application");
        }
        String deviceId = device == null ? "" : device.optString("deviceId");
        if (device == null || device.optString("token").isEmpty()) {
            return error(422, "missing", "deviceRegistration.token", "is missing");
        }
        String externalId = userBody == null ? null : userBody.optString("externalId", null);
        if (externalId != null && !EXTERNAL_ID.matcher(externalId).matches()) {
            return error(422, "invalid", "externalId", "is invalid");
        }
        String key = app.getString("uid") + "|" + deviceId;
        JSONObject user = users.get(userByDevice.get(key));
        if (user == null) {
            user = newUser(true);
            userByDevice.put(key, user.getString("lorvivelId"));
        }
        if (userBody != null) {
            user.put("timezone", userBody.optString("timezone")).put("externalId", externalId);
            putDevice(user, userBody.optJSONObject("phoneNode"));
        }
        user.put("pushToken", device.getString("token"));
        String code = newId();
        silentCodes.put(code, new JSONObject().put("userId", user.getString("lorvivelId")).put("appId", app.getString("uid")));
        JSONObject data = new JSONObject().put("code", code)
                .put("user", new JSONObject().put("lorvivelId", user.getString("lorvivelId")));
        if (!silentTokensByPush && call.body.optBoolean("synchronic")) {
            JSONObject tokenData = tokenData(authorize(user.getString("lorvivelId"), app, app.getJSONArray("permissions")));
            data.put("token", tokenData.getString("token")).put("sdkToken", tokenData.getString("sdkToken"))
                    .put("accessToken", tokenData.getString("sdkToken")).put("pwdToken", tokenData.getString("token"));
        }
        return ok(201, data);
    }

    /**
     * POST api/v1.1/users/silent/tokens {"code"}: issues the tokens and queues the push that carries
     * them ({"content": 3 chars + reversed base64 of {"token","sdkToken"} + 3 chars}).
     */
    private Reply requestSilentTokens(Call call) throws JSONException {
        JSONObject silent = silentCodes.get(call.body.optString("code"));
        if (silent == null) {
            return error(404, "not_found", "code", "is invalid or expired");
        }
        JSONObject app = apps.get(silent.getString("appId"));
        JSONObject authorization = authorize(silent.getString("userId"), app, app.getJSONArray("permissions"));
        String json = new JSONObject().put("token", authorization.getString("token"))
                .put("sdkToken", authorization.getString("sdkToken")).toString();
        String encoded = Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
        String content = "tk_" + new StringBuilder(encoded).reverse() + "_tk";
        Map<String, String> push = new HashMap<>();
        push.put("pushType", "lorvivel_tk");
        push.put("pushData", new JSONObject().put("content", content).toString());
        tokenPushes.put(call.body.getString("code"), push);
        return ok(200, new JSONObject());
    }

    /**
     * POST api/v1/oauth/token {"grantType":"refresh_token"|"upgrade","refreshToken"} (path guessed
     * with the SDK's wtf.TokenFetcher): spends the refresh token and answers a
     * new access token and refresh token for its user.
     */
    private Reply refreshToken(Call call) throws JSONException {
        String grantType = call.body.optString("grantType");
        if (!"refresh_token".equals(grantType) && !"upgrade".equals(grantType)) {
            return error(422, "invalid", "grantType", "is not supported");
        }
        Token refresh = tokens.get(call.body.optString("refreshToken"));
        if (refresh == null || !"refresh".equals(refresh.kind)) {
            return error(401, "invalid_grant", "refreshToken", "is invalid or expired");
        }
        tokens.remove(call.body.getString("refreshToken"));
        return ok(200, loginData(users.get(refresh.userId), issueToken(refresh.userId, null, "login")));
    }

    /** DELETE v1/access_tokens: ends the Bearer's app authorization and revokes its tokens. */
    private Reply revokeToken(Call call) throws JSONException {
        Token token = bearer(call);
        if (token == null) {
            return unauthorized();
        }
        tokens.remove(call.bearer);
        JSONObject authorization = token.appId == null ? null : authorizations.remove(token.userId + "|" + token.appId);
        if (authorization != null) {
            tokens.remove(authorization.getString("token"));
            tokens.remove(authorization.getString("sdkToken"));
        }
        return ok(200, new JSONObject());
    }

    // ---------------------------------------------------------------- applications

    /** The app as the public/current endpoints show it (no secret). */
    private static JSONObject publicInfo(JSONObject app) throws JSONException {
        JSONObject info = new JSONObject(app.toString());
        info.remove("secret");
        return info;
    }

    /** GET api/applications/{appId}/public: top-level app info, no "data" wrapper. */
    private Reply publicApplication(Call call) throws JSONException {
        JSONObject app = apps.get(call.path.group(1));
        if (app == null) {
            return error(404, "not_found", "appId", "is unknown");
        }
        return new Reply(200, publicInfo(app));
    }

    /** GET api/applications/current: the app owning the Bearer token. */
    private Reply currentApplication(Call call) throws JSONException {
        Token token = bearer(call);
        if (token == null) {
            return unauthorized();
        }
        if (token.appId == null) {
            return error(404, "not_found", "application", "this token belongs to no application");
        }
        return ok(200, publicInfo(apps.get(token.appId)));
    }

    /** GET api/users/authorized_applications: the user's authorized apps and granted permissions. */
    private Reply authorizedApplications(Call call) throws JSONException {
        Token token = bearer(call);
        if (token == null) {
            return unauthorized();
        }
        JSONArray items = new JSONArray();
        for (JSONObject authorization : authorizations.values()) {
            if (authorization.getString("userId").equals(token.userId)) {
                JSONObject item = publicInfo(apps.get(authorization.getString("appId")));
                items.put(item.put("permissions", authorization.getJSONArray("permissions"))
                        .put("subscriptions", new JSONArray(getSubscriptions(token.userId, authorization.getString("appId")).toString())));
            }
        }
        return new Reply(200, new JSONObject().put("status", "success").put("items", items));
    }

    /** GET api/event_definitions/: the event catalogue. */
    private Reply eventDefinitions(Call call) throws JSONException {
        if (bearer(call) == null) {
            return unauthorized();
        }
        return new Reply(200, new JSONObject().put("status", "success").put("items", new JSONArray(catalogue())));
    }

    /**
     * The one event catalogue (served by api/event_definitions/, known to v1/subscriptions and
     * api/events): the published events of the registered apps' permissions, then those published
     * on the platform (addEventDefinition).
     */
    private List<JSONObject> catalogue() throws JSONException {
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject app : apps.values()) {
            JSONArray permissions = app.getJSONArray("permissions");
            for (int i = 0; i < permissions.length(); i++) {
                String name = permissions.getJSONObject(i).getString("name");
                items.add(new JSONObject().put("name", name).put("code", name).put("state", 2)
                        .put("displayName", permissions.getJSONObject(i).optString("displayName"))
                        .put("lorvivelId", "event-" + name).put("permissions", new JSONArray().put(permissions.get(i))));
            }
        }
        items.addAll(eventCatalogue);
        return items;
    }

    // ---------------------------------------------------------------- users

    /** GET v1/users/@bearer: the token owner's details. */
    private Reply userDetails(Call call) throws JSONException {
        Token token = bearer(call);
        if (token == null) {
            return unauthorized();
        }
        JSONObject user = users.get(token.userId);
        return ok(200, new JSONObject().put("lorvivelId", user.getString("lorvivelId"))
                .put("name", user.optString("name")).put("email", user.optString("email")).put("imageUrl", ""));
    }

    /** GET v1/users/@bearer/phone: the token owner's phone (absent for anonymous users). */
    private Reply userPhone(Call call) throws JSONException {
        Token token = bearer(call);
        if (token == null) {
            return unauthorized();
        }
        JSONObject user = users.get(token.userId);
        if (!user.has("phone")) {
            return error(404, "not_found", "phone", "the user has no phone");
        }
        return ok(200, new JSONObject().put("phone", user.getString("phone")));
    }

    /** POST api/v1/users/current/external_ids {"value"}: checked with the SDK's own rule. */
    private Reply setExternalId(Call call) throws JSONException {
        Token token = bearer(call);
        if (token == null) {
            return unauthorized();
        }
        String value = call.body.optString("value", null);
        if (value == null || !EXTERNAL_ID.matcher(value).matches()) {
            return error(422, "invalid", "value", "is not a valid external id");
        }
        users.get(token.userId).put("externalId", value);
        return ok(200, new JSONObject().put("value", value));
    }

    /** GET api/users/preferences: the remote settings, under "android" and (send_logs) at the top. */
    private Reply userPreferences(Call call) throws JSONException {
        if (bearer(call) == null) {
            return unauthorized();
        }
        return new Reply(200, new JSONObject(preferences.toString()));
    }

    /** PUT api/users/register_device: the push registration, from a JSON body or the query. */
    private Reply registerDevice(Call call) throws JSONException {
        Token token = bearer(call);
        if (token == null) {
            return unauthorized();
        }
        JSONObject registration = call.body.length() > 0 ? call.body : new JSONObject(call.query);
        String deviceId = registration.optString("device_identifier");
        if (deviceId.isEmpty()) {
            return error(422, "missing", "device_identifier", "is missing");
        }
        JSONObject user = users.get(token.userId);
        JSONObject pushRegistrations = user.optJSONObject("pushRegistrations");
        if (pushRegistrations == null) {
            user.put("pushRegistrations", pushRegistrations = new JSONObject());
        }
        pushRegistrations.put(deviceId, registration);
        return ok(200, new JSONObject());
    }

    /** POST api/v1/meps/braze/users/attributes {"attributes":[{...}]}: merged into the user's. */
    private Reply userAttributes(Call call) throws JSONException {
        Token token = bearer(call);
        if (token == null) {
            return unauthorized();
        }
        JSONArray list = call.body.optJSONArray("attributes");
        if (list == null) {
            return error(422, "missing", "attributes", "is missing");
        }
        JSONObject attributes = users.get(token.userId).getJSONObject("attributes");
        for (int i = 0; i < list.length(); i++) {
            JSONObject entry = list.optJSONObject(i);
            for (Iterator<String> names = entry == null ? null : entry.keys(); names != null && names.hasNext(); ) {
                String name = names.next();
                attributes.put(name, entry.get(name));
            }
        }
        return ok(200, new JSONObject());
    }

    // ---------------------------------------------------------------- subscriptions

    /** The subscriptions (user, app) hold: identifier → {appId, eventName, identifier, method, ...}. */
    public synchronized JSONArray getSubscriptions(String userId, String appId) throws JSONException {
        return new JSONArray(new JSONArray(subscriptionsOf(userId + "|" + appId).values()).toString());
    }

    /**
     * A push subscription the app made for the user from elsewhere (its backend, another device); its
     * lorvivelId. The subscriber may also be another user (appId = that user's id).
     */
    public synchronized String addSubscription(String userId, String appId, String eventName, String identifier)
            throws JSONException {
        return hold(subscriptionsOf(userId + "|" + appId), appId, eventName, identifier, "push", null, "")
                .getString("lorvivelId");
    }

    private Map<String, JSONObject> subscriptionsOf(String key) {
        Map<String, JSONObject> held = subscriptions.get(key);
        if (held == null) {
            subscriptions.put(key, held = new LinkedHashMap<>());
        }
        return held;
    }

    /** A known event: one the catalogue serves. */
    private boolean isEvent(String name) throws JSONException {
        for (JSONObject definition : catalogue()) {
            if (definition.optString("name").equals(name)) {
                return true;
            }
        }
        return false;
    }

    /** POST v1/subscriptions {"event_name","identifier","method","webhook_id"?,"usage_description"?} with an app token. */
    private Reply subscribe(Call call) throws JSONException {
        Token token = bearer(call);
        if (token == null || token.appId == null) {
            return unauthorized();
        }
        String eventName = call.body.optString("event_name");
        if (!isEvent(eventName)) {
            return error(422, "invalid", "event_name", "is not a known event");
        }
        String method = call.body.optString("method", "push").toLowerCase();
        if (!method.equals("push") && call.body.optString("webhook_id").isEmpty()) {
            return error(422, "missing", "webhook_id", "is needed for method " + method);
        }
        String identifier = call.body.optString("identifier", eventName);
        Map<String, JSONObject> held = subscriptionsOf(token.userId + "|" + token.appId);
        if (held.containsKey(identifier)) {
            return error(409, "exists", "identifier", "already exists");
        }
        return ok(201, hold(held, token.appId, eventName, identifier, method, call.body.optString("webhook_id", null),
                call.body.optString("usage_description")));
    }

    private JSONObject hold(Map<String, JSONObject> held, String appId, String eventName, String identifier,
            String method, String webhookId, String usageDescription) throws JSONException {
        JSONObject subscription = new JSONObject().put("appId", appId).put("eventName", eventName)
                .put("identifier", identifier).put("method", method).put("webhookId", webhookId)
                .put("usageDescription", usageDescription).put("lorvivelId", newId())
                .put("createdAt", System.currentTimeMillis() / 1000);
        held.put(identifier, subscription);
        return subscription;
    }

    /** DELETE v1/subscriptions/{identifier} (and the slash-less form command 50 builds). */
    private Reply unsubscribe(Call call) throws JSONException {
        Token token = bearer(call);
        if (token == null || token.appId == null) {
            return unauthorized();
        }
        JSONObject removed = subscriptionsOf(token.userId + "|" + token.appId).remove(call.path.group(1));
        return removed == null ? error(404, "not_found", "identifier", "is unknown") : ok(200, removed);
    }

    /** GET v1/subscriptions?pageSize=n: the token's app's subscriptions for its user. */
    private Reply appSubscriptions(Call call) throws JSONException {
        Token token = bearer(call);
        if (token == null || token.appId == null) {
            return unauthorized();
        }
        List<JSONObject> held = new ArrayList<>(subscriptionsOf(token.userId + "|" + token.appId).values());
        int pageSize = Integer.parseInt(call.query.getOrDefault("pageSize", "100"));
        return new Reply(200, new JSONObject().put("status", "success")
                .put("items", new JSONArray(held.subList(0, Math.min(pageSize, held.size())))));
    }

    /**
     * GET api/subscriptions?direction=out|in (legacy form): "out" the subscriptions others (apps,
     * users) hold on the user's events, "in" those the user holds as subscriber on another user's.
     */
    private Reply legacySubscriptions(Call call) throws JSONException {
        Token token = bearer(call);
        if (token == null) {
            return unauthorized();
        }
        String direction = call.query.get("direction");
        JSONArray items = new JSONArray();
        for (Map.Entry<String, Map<String, JSONObject>> entry : subscriptions.entrySet()) {
            String[] owner = entry.getKey().split("\\|");
            boolean held = "out".equals(direction) && owner[0].equals(token.userId) || "in".equals(direction) && owner[1].equals(token.userId);
            for (JSONObject subscription : held ? entry.getValue().values() : Collections.<JSONObject>emptyList()) {
                items.put(new JSONObject().put("lorvivelId", subscription.getString("lorvivelId"))
                        .put("ownerId", owner[0]).put("ownerType", "user").put("subscriberId", owner[1])
                        .put("subscriberType", apps.containsKey(owner[1]) ? "application" : "user").put("resourceId", "event-" + subscription.getString("eventName"))
                        .put("resourceType", "event_definition").put("mute", false).put("state", "enabled")
                        .put("createdAt", subscription.getLong("createdAt")).put("updatedAt", subscription.getLong("createdAt")));
            }
        }
        return new Reply(200, new JSONObject().put("status", "success").put("items", items));
    }

    // event definitions

    /** Event definitions published on the platform, in the catalogue after those of the apps' permissions. */
    private final List<JSONObject> eventCatalogue = new ArrayList<>();

    /**
     * Publishes an event definition as the platform's catalogue holds it ({"name","code","state",
     * "lorvivelId","predefinedParams","params","permissions"...}); only "state":2 ones are live.
     */
    public synchronized void addEventDefinition(JSONObject definition) {
        eventCatalogue.add(definition);
    }

    // events

    private final Map<String, JSONObject> events = new LinkedHashMap<>();

    /** Copies of the posted events, oldest first, each with its "feedbacks". */
    public synchronized JSONArray getEvents() throws JSONException {
        return new JSONArray(new JSONArray(events.values()).toString());
    }

    /** POST api/events: stores a (possibly simulated) event of a known name; 204 No Content. */
    private Reply postEvent(Call call) throws JSONException {
        Token token = bearer(call);
        if (token == null) {
            return unauthorized();
        }
        String name = call.body.optString("name");
        if (!isEvent(name)) {
            return error(422, "invalid", "name", "is not a known event: " + name);
        }
        String id = newId();
        events.put(id, new JSONObject().put("id", id).put("userId", token.userId).put("name", name)
                .put("timestamp", call.body.optLong("timestamp")).put("detectionTimestamp", call.body.optLong("detectionTimestamp"))
                .put("metadata", call.body.opt("metadata")).put("test", call.body.optBoolean("test"))
                .put("feedbacks", new JSONArray()));
        return new Reply(204, null);
    }

    /** POST api/events/{id}/feedbacks {"timestamp","feedback"?}: recorded on the user's event. */
    private Reply postFeedback(Call call) throws JSONException {
        Token token = bearer(call);
        if (token == null) {
            return unauthorized();
        }
        JSONObject event = events.get(call.path.group(1));
        if (event == null || !event.getString("userId").equals(token.userId)) {
            return error(404, "not_found", "eventId", "is unknown");
        }
        String feedback = call.body.optString("feedback", null);
        if (feedback != null && !"approved".equals(feedback) && !"rejected".equals(feedback)) {
            return error(422, "invalid", "feedback", "is not approved or rejected");
        }
        event.getJSONArray("feedbacks").put(new JSONObject().put("timestamp", call.body.optLong("timestamp"))
                .put("feedback", feedback));
        return ok(200, new JSONObject());
    }

    // situations, daily summary and sleep

    /** userId → the user's situations ({startTimestamp, endTimestamp (s), state, activity, steps, place}). */
    private final Map<String, List<JSONObject>> situationRecords = new HashMap<>();
    /** userId → the user's nights ({bedTime, wakeUpTime (ms), deepSleep, lightSleep (minutes)}). */
    private final Map<String, List<JSONObject>> nightRecords = new HashMap<>();

    /** Sets the phone a user registered (an anonymous user has none). */
    public synchronized void setUserPhone(String userId, String phone) throws JSONException {
        users.get(userId).put("phone", phone);
    }

    /** Records a stretch of the user's day, as the analytics make it of the uploaded channels. */
    public synchronized void addSituation(String userId, long startSec, long endSec, String state, String activity,
            int steps, String placeName, String placeType) throws JSONException {
        JSONObject place = new JSONObject().put("semanticName", placeName).put("semanticType", placeType).put("nearby", "");
        records(situationRecords, userId).add(new JSONObject().put("startTimestamp", startSec).put("endTimestamp", endSec)
                .put("state", state).put("activity", activity).put("steps", steps).put("place", place));
    }

    /** Records one night of the user's sleep (times in ms, phases in minutes). */
    public synchronized void addNight(String userId, long bedTime, long wakeUpTime, int deepSleep, int lightSleep)
            throws JSONException {
        records(nightRecords, userId).add(new JSONObject().put("bedTime", bedTime).put("wakeUpTime", wakeUpTime)
                .put("deepSleep", deepSleep).put("lightSleep", lightSleep));
    }

    private static List<JSONObject> records(Map<String, List<JSONObject>> store, String userId) {
        return store.computeIfAbsent(userId, id -> new ArrayList<>());
    }

    /** The user's local day format (the timezone sent at sign-in, else UTC). */
    private SimpleDateFormat userFormat(String userId, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(TimeZone.getTimeZone(users.get(userId).optString("timezone", "UTC")));
        format.setLenient(false);
        return format;
    }

    /** GET situations?timestamp={s}: the situation holding that time, with the ones before and after it. */
    private Reply situations(Call call) throws JSONException {
        Token token = bearer(call);
        if (token == null) {
            return unauthorized();
        }
        long time;
        try {
            time = Long.parseLong(call.query.get("timestamp"));
        } catch (NumberFormatException e) {
            return error(422, "invalid", "timestamp", "is not a time in seconds");
        }
        List<JSONObject> list = new ArrayList<>(records(situationRecords, token.userId));
        list.sort((a, b) -> Long.compare(a.optLong("startTimestamp"), b.optLong("startTimestamp")));
        int current = -1;
        for (int i = 0; i < list.size() && list.get(i).getLong("startTimestamp") <= time; i++) {
            current = i;
        }
        if (current < 0) {
            return error(404, "not_found", "timestamp", "no situation is known at that time");
        }
        JSONObject data = new JSONObject().put("situationTimestamp", time).put("currentSituation", list.get(current));
        if (current > 0) {
            data.put("previousSituation", list.get(current - 1));
        }
        if (current + 1 < list.size()) {
            data.put("followingSituation", list.get(current + 1));
        }
        return ok(200, data);
    }

    /** GET daily_summary?date=yyyy-MM-dd: the user's situations and night of that local day, summed. */
    private Reply dailySummary(Call call) throws JSONException {
        Token token = bearer(call);
        if (token == null) {
            return unauthorized();
        }
        SimpleDateFormat day = userFormat(token.userId, "yyyy-MM-dd");
        long start;
        try {
            start = day.parse(call.query.get("date")).getTime() / 1000;
        } catch (java.text.ParseException | NullPointerException e) {
            return error(422, "invalid", "date", "is not a yyyy-MM-dd date");
        }
        long end = start + 86400;
        int steps = 0;
        int[] minutes = new int[3];
        Map<String, JSONObject> places = new LinkedHashMap<>();
        for (JSONObject s : records(situationRecords, token.userId)) {
            long from = Math.max(start, s.getLong("startTimestamp"));
            int spent = (int) ((Math.min(end, s.getLong("endTimestamp")) - from) / 60);
            if (spent <= 0) {
                continue;
            }
            int kind = java.util.Arrays.asList("walking", "running", "in_vehicle").indexOf(s.getString("activity"));
            if (kind >= 0) {
                minutes[kind] += spent;
            }
            steps += s.getInt("steps");
            String name = s.getJSONObject("place").getString("semanticName");
            JSONObject place = places.get(name);
            if (place == null) {
                places.put(name, place = new JSONObject().put("name", name)
                        .put("label", s.getJSONObject("place").getString("semanticType")).put("calories", 0.0));
            }
            place.put("steps", place.optInt("steps") + s.getInt("steps")).put("numOfVisits", place.optInt("numOfVisits") + 1)
                    .put("timeSpentAtPlace", place.optInt("timeSpentAtPlace") + spent);
            if (kind == 0 || kind == 1) {
                String count = kind == 0 ? "numOfWalking" : "numOfRunning";
                String total = kind == 0 ? "totalWalkingTime" : "totalRunningTime";
                place.put("activeTime", place.optInt("activeTime") + spent).put(count, place.optInt(count) + 1)
                        .put(total, place.optInt(total) + spent);
            }
        }
        JSONObject night = null;
        for (JSONObject n : records(nightRecords, token.userId)) {
            if (n.getLong("wakeUpTime") / 1000 >= start && n.getLong("wakeUpTime") / 1000 < end) {
                night = sleepOf(token.userId, Collections.singletonList(n));
            }
        }
        if (places.isEmpty() && night == null) {
            return error(404, "not_found", "date", "no data for that day");
        }
        JSONArray visited = new JSONArray();
        JSONArray active = new JSONArray();
        for (JSONObject place : places.values()) {
            visited.put(place);
            if (place.optInt("activeTime") > 0) {
                active.put(place);
            }
        }
        return ok(200, new JSONObject().put("date", call.query.get("date")).put("createdAt", isoNow())
                .put("steps", steps).put("minutesWalk", minutes[0]).put("totalWalkingTime", minutes[0])
                .put("totalRunningTime", minutes[1]).put("totalDrivingTime", minutes[2])
                .put("totalActiveTime", minutes[0] + minutes[1]).put("busynessLevel", Math.min(5, places.size()))
                .put("sleepData", night).put("activityPlaces", active).put("visitedPlaces", visited));
    }

    /** GET sleep?start_date=&end_date= (yyyy-MM-dd): the nights that ended in the range, averaged. */
    private Reply sleepProfile(Call call) throws JSONException {
        Token token = bearer(call);
        if (token == null) {
            return unauthorized();
        }
        SimpleDateFormat day = userFormat(token.userId, "yyyy-MM-dd");
        long start;
        long end;
        try {
            start = day.parse(call.query.get("start_date")).getTime();
            end = day.parse(call.query.get("end_date")).getTime() + 86400000L;
        } catch (java.text.ParseException | NullPointerException e) {
            return error(422, "invalid", "start_date", "and end_date must be yyyy-MM-dd dates");
        }
        if (end <= start) {
            return error(422, "invalid", "end_date", "is before start_date");
        }
        List<JSONObject> nights = new ArrayList<>();
        for (JSONObject n : records(nightRecords, token.userId)) {
            if (n.getLong("wakeUpTime") >= start && n.getLong("wakeUpTime") < end) {
                nights.add(n);
            }
        }
        if (nights.isEmpty()) {
            return error(404, "not_found", "start_date", "no sleep recorded in that range");
        }
        return ok(200, sleepOf(token.userId, nights));
    }

    /** Average length, phases and efficiency of the nights; bed and wake-up times of the last one. */
    private JSONObject sleepOf(String userId, List<JSONObject> nights) throws JSONException {
        double length = 0;
        double deep = 0;
        double light = 0;
        JSONObject last = nights.get(0);
        for (JSONObject n : nights) {
            length += (n.getLong("wakeUpTime") - n.getLong("bedTime")) / 60000.0;
            deep += n.getInt("deepSleep");
            light += n.getInt("lightSleep");
            last = n.getLong("wakeUpTime") > last.getLong("wakeUpTime") ? n : last;
        }
        SimpleDateFormat time = userFormat(userId, "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        return new JSONObject().put("length", length / nights.size()).put("deepSleep", deep / nights.size())
                .put("lightSleep", light / nights.size()).put("efficiency", (deep + light) / length)
                .put("bedTime", time.format(new Date(last.getLong("bedTime"))))
                .put("wakeUpTime", time.format(new Date(last.getLong("wakeUpTime"))));
    }

    // uploads and log files

    /** userId → upload key ("wifi", "channels/steps", "sensors/s_screen_states"...) → items received. */
    private final Map<String, Map<String, JSONArray>> uploads = new HashMap<>();
    /** userId → the unzipped text of each log file received, each encrypted entry read back with the private key. */
    private final Map<String, List<String>> logFiles = new HashMap<>();
    /** The private half (PKCS#8) of the key whose public half the SDK ships as the asset public_key_rsa_encryption.der. */
    private static final String LOG_PRIVATE_KEY = ""
            + "MIIG/wIBADANBgkqhkiG9w0BAQEFAASCBukwggblAgEAAoIBgQDd8jddFodCJ0s2qR/PwgNk8Q/eJTjDsfUqyWG3thbNgVRHr1ol"
            + "nbUvwXrhLdhqq49LKhHYEdKF+S8tmVEvR2fNm7RWIVG8/Kvu6dGi0LgaUjV966HxNJfeKKIRUx3mPGmVzFsmV1XQhD4u93lAJmX8"
            + "Mklu9VhipeUaBp5XJGfeOvkvmWXLVG3clzS+85dmLT5oxLCzrQIGpLl2N58SBVEyOnjSjX5w3aZ/SQLCgTeONuqTKh/LUgnIzzqZ"
            + "SKb16V+yLOjelLrior7HvwoFzHdrf9SK00Ya+rDjs/PPcZ9lcepODqc3FTCL1XkooQvM8DxsUQZ2Q/eJOp9oQfFJ+uvkSfbuR15B"
            + "Vnrdjd88tUOgTu/PUDdAq0qE+S7LROOTHnLiE6V5fEs/sc7Bb3/fanBkAL2FiPJLS1rs36V690lqBMErC+meOW8/d3DdYnPbGqz0"
            + "GtKEjCnsvS6dG6Yu6Ux7YWMOaAOmXfHp69+Jno1uwTNuBxIW6wwXhjN/jk0EOJcCAwEAAQKCAYBZqpq9a/WXP2K+oZMtj1dpt45O"
            + "lEEbptDCyXtGCjWqLt7K20gTPGTP913ajXgKmGca2dM9tO2VnLd3t6I59KI2SfqQdYOdU4Nu0V4VZjeKwr3DsqfJWBMm+MmJMEg7"
            + "FRsfHuGQWuZbiKHKvcZpqVm4iuRqBIsBx74IRrY/xICGItM7bMDYZbLA1QHFR4paCFtXXmd5H6Na5b/bx9rnH+jO3xqjDfEQTiwO"
            + "7oND64pzVTJt5C3WKb20OCyXcuepH+/9f6ICVtPHejMhDpOzImLtH7hU+i7RmzNx/s3ykBvk5kgdIS83zIXIf5sgST2jt75vdHLG"
            + "9w/qWBKUpkiWiPVDfQmNsyzAvojd9zFo4B2HOxHfiJRefYEOn9k+6GwnbWhGGqDMNUVwqT5lItZpEV22kUsvcElVuly1EPYC84N7"
            + "qzqx123LAp1e91gGYvJusQo4bfsS6ePjEgpAsYo9pblyexVLpu/evM2iqN4SK5jsX5zp4gwmlLBGpMk5ABFGAbECgcEA/h4pvz2U"
            + "pIvY/Y32zvmdo48yC5mhEB2vnck+yzp3DIoEzzzTFR3XscwaoQ69QWyvPd6MqEH2LrswUZqPxJ/ETJnT4NoThD/yQOORdlgnS9co"
            + "4F1m2x24DhlE8kM3RdU7ydk5YCw5Prcnq0Go/46HdAL1oGiwe5MiWYITwBXp6V298LEFjDzF7WItokkBfVLe1OnxAOdOdNkselNV"
            + "G+iq36bbF4ecA1aCwASBTlwbhQdAIFvqaqvSRtx4RJX3OfffAoHBAN+XDU3qncZLKT8Pmqg1XX5koGba2qNyKiGlmGSzFmRt581g"
            + "IVaEulUAD9YlY4vC9TI1nkpoY5gMnjd9g0uyJ/wQ+CAq6VYS/Sx/TZwdpBX2koNekFIyhpSHmaXI29g9eHXSpffRyjk5s8I7iOMX"
            + "LnxN7/SP/db+UzV+oENUo9H/n5S32ZhA0pJYLiVYTh8hyJivzsICBI+b3dUMLrMvb9dXVOpzMOezJeEuG39NSGLLI4HQCAVYowIR"
            + "3/46YTy2SQKBwQCOtdfSG75Pjm5FLyXtZMe/5BpB43xNda57mVpXfbT/6L78t3b/w+uvYSWPT5y/kk70Gvi5QZoE8oEXQwr8bJEs"
            + "R7Ny8mXFfrgI8wRtBuLCt8mv/yRVZ+JGoLBUsaTn5fGW0RRky1E2xFtV1SEYrC2r3EGfXUvHioDe7asz09qygT+7XV71O+gYAWwJ"
            + "WKCqhhC4V81OKZipDJHq/MOuUcMsqSMfmrvmL/5r4dvQau/VjJXZ1mTWlToZK5WrRuE5v9cCgcEAuPyyhzqLmtnooEH6xRyR49bB"
            + "VxfPONdlwDzPntEEv8amuCbGrlxWBaltcNGyUJnWX9o4wnsnm08lP+faTzBxIH2xrHuUXiCL0trojTeA4KMGiSYd5cPj0NN37dAH"
            + "BBunpGPJ6QVreHkjHpo/IRO25CVfWEohzFTS5zmCwvIuL7p8f4C0yOEo1ueaFk+/IsbCvoEGYUFmIKLmoDPaF2ox8EpS+T6gwbJY"
            + "rruFCIgaUZKcJ/TEDhhNlZLQbfhDJwXxAoHBAJd9WbzoFbF/iYEvAfk9Gx813BJCVcuayYPrcLzmv1WVX39zxp6hjPlj7nnANGca"
            + "fwUYwcnlYMf9RSWMxu7KkO5+yJ49YpmUAA5qs4eo363koy9cuqrjNNcmYb+n7oWBDL6C5HtmZOMfQ8lOVxJAHbdFXzUAimDcfG6J"
            + "EtJhxTbuIuqnlTn12x62thGCieC6f/KtZctcXkUTiSIVj/98CMcJUwGnOVFZp5k32UC7jvBpsm3OGhTEXd/kgk7Eom7yBg==";

    /** Copies of the items a user uploaded under a key: the path after api/logging/ (or channels/NAME, sensors/COLLECTION). */
    public synchronized JSONArray getUploads(String userId, String key) throws JSONException {
        Map<String, JSONArray> byKey = uploads.get(userId);
        JSONArray items = byKey == null ? null : byKey.get(key);
        return new JSONArray(items == null ? "[]" : items.toString());
    }

    /** The log files a user uploaded, unzipped. */
    public synchronized List<String> getLogFiles(String userId) {
        List<String> files = logFiles.get(userId);
        return files == null ? new ArrayList<String>() : new ArrayList<>(files);
    }

    private void store(String userId, String key, JSONArray items) throws JSONException {
        JSONArray stored = uploads.computeIfAbsent(userId, id -> new HashMap<>()).computeIfAbsent(key, k -> new JSONArray());
        for (int i = 0; items != null && i < items.length(); i++) {
            stored.put(items.get(i));
        }
    }

    /**
     * POST {INPUT} api/channels, api/logging/..., api/v1.1/logging/user_engagements: the items of the
     * body ("channel" per channel, "items" per sensor collection, "devices", "data", or the one GATT
     * device) are appended to the user's store; 200 {} as the SDK takes any success.
     */
    private Reply upload(Call call) throws JSONException {
        Token token = bearer(call);
        if (token == null) {
            return unauthorized();
        }
        String path = call.path.group(1);
        String key = path.replaceFirst("^(logging/|v1\\.1/logging/)", "");
        JSONObject body = call.body;
        if ("channels".equals(key)) {
            JSONObject channel = body.getJSONObject("channel");
            for (Iterator<String> names = channel.keys(); names.hasNext(); ) {
                String name = names.next();
                store(token.userId, "channels/" + name, channel.getJSONArray(name));
            }
        } else if ("bluetooth/gatt".equals(key)) {
            if (!body.has("address")) {
                return error(422, "invalid", "address", "is missing");
            }
            store(token.userId, key, new JSONArray().put(body));
        } else {
            JSONArray items = body.optJSONArray("items") != null ? body.optJSONArray("items")
                    : body.optJSONArray("devices") != null ? body.optJSONArray("devices") : body.optJSONArray("data");
            if (items == null) {
                return error(422, "invalid", "items", "are missing");
            }
            store(token.userId, "sensors".equals(key) ? key + "/" + body.getString("collection") : key, items);
        }
        return ok(200, new JSONObject());
    }

    /**
     * POST {LOGHOST} cb/logme?user=_android_ID_...: the gzip file part of the multipart body, unzipped; 200 on success
     * only. A user that does not name the token's user (no id) is refused.
     */
    private Reply logFile(Call call) throws JSONException {
        Token token = bearer(call);
        if (token == null || !call.query.getOrDefault("user", "").startsWith("_android_" + token.userId + "_")) {
            return unauthorized();
        }
        String text = new String(call.raw, StandardCharsets.ISO_8859_1);
        int start = text.indexOf("\r\n\r\n") + 4;
        int end = text.lastIndexOf("\r\n--");
        if (start < 4 || end < start) {
            return error(400, "bad_request", "file", "is missing");
        }
        try {
            byte[] gz = text.substring(start, end).getBytes(StandardCharsets.ISO_8859_1);
            String file = decryptEntries(new String(readAll(new GZIPInputStream(new ByteArrayInputStream(gz))), StandardCharsets.UTF_8));
            logFiles.computeIfAbsent(token.userId, id -> new ArrayList<>()).add(file);
        } catch (IOException e) {
            return error(400, "bad_request", "file", "is not gzip");
        }
        return ok(200, new JSONObject());
    }

    /** Each line that is one RSA block in Base64 is decrypted; the plain lines (the header, debug-mode entries) stay. */
    private static String decryptEntries(String file) {
        StringBuilder text = new StringBuilder();
        for (String line : file.split("\n")) {
            try {
                Cipher cipher = Cipher.getInstance("RSA");
                cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA")
                        .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(LOG_PRIVATE_KEY))));
                line = new String(cipher.doFinal(Base64.getDecoder().decode(line)));
            } catch (GeneralSecurityException | IllegalArgumentException e) {
                // not an encrypted entry
            }
            text.append(line).append('\n');
        }
        return text.toString();
    }

    // version check
    private int minimumVersion;

    /** The lowest app version code the backend still supports, as its operator sets it (0: every version). */
    public synchronized void setMinimumVersion(int versionCode) {
        minimumVersion = versionCode;
    }

    /** GET api/validate?version=&platform=android: "failure" naming the minimum for an older version, else "success". */
    private Reply validateVersion(Call call) throws JSONException {
        if (Integer.parseInt(call.query.get("version")) < minimumVersion) {
            JSONObject error = new JSONObject().put("minimumVersion", minimumVersion);
            return new Reply(200, new JSONObject().put("status", "failure").put("errors", new JSONArray().put(error)));
        }
        return new Reply(200, new JSONObject().put("status", "success"));
    }

    // nodes, labels and catalogues

    /** userId → lorvivel_id → node (Node2 JSON, labels under "_labels"). */
    private final Map<String, Map<String, JSONObject>> nodes = new LinkedHashMap<>();
    private final List<JSONObject> labelCatalogue = new ArrayList<>();
    private final List<JSONObject> capabilityCatalogue = new ArrayList<>();
    private final List<JSONObject> deviceCatalogue = new ArrayList<>();
    /** Google places the place-search paths answer from ({"place_id","name","vicinity","lat","lng"}). */
    private final List<JSONObject> googlePlaces = new ArrayList<>();

    {
        for (String label : new String[] {"home", "work", "gym", "school"}) {
            labelCatalogue.add(seed(label, labelCatalogue.size()));
        }
    }

    private static JSONObject seed(String label, int priority) {
        try {
            return new JSONObject().put("value", label).put("displayName", label.substring(0, 1).toUpperCase() + label.substring(1))
                    .put("priority", priority).put("lorvivelId", "label-" + label).put("type", "location");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Copies of the user's nodes. */
    public synchronized JSONArray getNodes(String userId) throws JSONException {
        return new JSONArray(new JSONArray(nodesOf(userId).values()).toString());
    }

    /** A node the user made on the web site; the stand-in assigns lorvivel_id and created_at. */
    public synchronized String addNode(String userId, JSONObject node) throws JSONException {
        return storeNode(userId, new JSONObject(node.toString()));
    }

    /** Developer-registered catalogue entries: a Capability or a Device JSON. */
    public synchronized void addCapability(JSONObject capability) {
        capabilityCatalogue.add(capability);
    }

    public synchronized void addKnownDevice(JSONObject device) {
        deviceCatalogue.add(device);
    }

    public synchronized void addGooglePlace(JSONObject place) {
        googlePlaces.add(place);
    }

    private Map<String, JSONObject> nodesOf(String userId) {
        return nodes.computeIfAbsent(userId, id -> new LinkedHashMap<>());
    }

    private String storeNode(String userId, JSONObject node) throws JSONException {
        String id = newId();
        nodesOf(userId).put(id, node.put("lorvivel_id", id).put("created_at", System.currentTimeMillis() / 1000));
        return id;
    }

    private static JSONObject catalogue(String key, List<JSONObject> entries) throws JSONException {
        return new JSONObject().put("status", "success").put(key, new JSONArray(entries));
    }

    private Reply userNodes(Call call) throws JSONException {
        Token token = bearer(call);
        if (token == null) {
            return unauthorized();
        }
        JSONArray items = new JSONArray();
        for (JSONObject node : nodesOf(token.userId).values()) {
            items.put(new JSONObject().put("node", node));
        }
        return new Reply(200, new JSONObject().put("status", "success").put("nodes", items));
    }

    /** POST api/nodes/ {"node":{...},"entity_source"?}: a node needs a node_type, a place also lat/lon. */
    private Reply createNode(Call call) throws JSONException {
        Token token = bearer(call);
        if (token == null) {
            return unauthorized();
        }
        JSONObject node = call.body.optJSONObject("node");
        if (node == null || node.optString("node_type").isEmpty()) {
            return error(422, "invalid", "node_type", "is missing");
        }
        if ("location".equals(node.getString("node_type")) && (!node.has("lat") || !node.has("lon"))) {
            return error(422, "invalid", "lat", "a place needs lat and lon");
        }
        String id = storeNode(token.userId, node.put("entity_source", call.body.optString("entity_source")));
        for (JSONObject device : deviceCatalogue) {
            if (device.optBoolean("need_auth") && device.optString("name").equals(node.optString("name"))) {
                // The vendor's sign-in page: another host than the API's, which the redirect returns to.
                node.put("need_auth", true).put("oauth_url", "http://localhost:" + server.getAddress().getPort() + "/oauth/" + id);
            }
        }
        return new Reply(201, new JSONObject().put("status", "success").put("node", node));
    }

    private JSONObject ownNode(Call call) {
        Token token = bearer(call);
        return token == null ? null : nodesOf(token.userId).get(call.path.group(1));
    }

    /** GET api/nodes/{id}: the node, whose "oauth_url" starts a device's authorisation. */
    private Reply node(Call call) throws JSONException {
        JSONObject node = ownNode(call);
        if (node == null) {
            return bearer(call) == null ? unauthorized() : error(404, "not_found", "nodeId", "is unknown");
        }
        return new Reply(200, new JSONObject(node.toString()).put("status", "success").put("node", node));
    }

    private Reply deleteNode(Call call) throws JSONException {
        if (bearer(call) == null) {
            return unauthorized();
        }
        if (nodesOf(bearer(call).userId).remove(call.path.group(1)) == null) {
            return error(404, "not_found", "nodeId", "is unknown");
        }
        return new Reply(200, new JSONObject().put("status", "success"));
    }

    private JSONObject label(String lorvivelId) {
        for (JSONObject label : labelCatalogue) {
            if (label.optString("lorvivelId").equals(lorvivelId)) {
                return label;
            }
        }
        return null;
    }

    /** POST api/nodes/{id}/labels? {"ids":[label lorvivelId...]}. */
    private Reply attachLabels(Call call) throws JSONException {
        JSONObject node = ownNode(call);
        if (node == null) {
            return bearer(call) == null ? unauthorized() : error(404, "not_found", "nodeId", "is unknown");
        }
        JSONArray ids = call.body.optJSONArray("ids");
        JSONArray labels = node.optJSONArray("_labels") == null ? new JSONArray() : node.getJSONArray("_labels");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject label = label(ids.getString(i));
            if (label == null) {
                return error(422, "invalid", "ids", "unknown label " + ids.getString(i));
            }
            if (!labelIds(node).contains(ids.getString(i))) {
                labels.put(label);
            }
        }
        node.put("_labels", labels);
        return new Reply(200, new JSONObject().put("status", "success").put("node", node));
    }

    private static List<String> labelIds(JSONObject node) throws JSONException {
        List<String> ids = new ArrayList<>();
        JSONArray labels = node.optJSONArray("_labels");
        for (int i = 0; labels != null && i < labels.length(); i++) {
            ids.add(labels.getJSONObject(i).optString("lorvivelId"));
        }
        return ids;
    }

    /** DELETE api/nodes/{id}/labels?ids[]=a&ids[]=b. */
    private Reply detachLabels(Call call) throws JSONException {
        JSONObject node = ownNode(call);
        if (node == null) {
            return bearer(call) == null ? unauthorized() : error(404, "not_found", "nodeId", "is unknown");
        }
        List<String> drop = java.util.Arrays.asList(call.query.getOrDefault("ids[]", "").split(","));
        JSONArray kept = new JSONArray();
        JSONArray labels = node.optJSONArray("_labels");
        for (int i = 0; labels != null && i < labels.length(); i++) {
            if (!drop.contains(labels.getJSONObject(i).optString("lorvivelId"))) {
                kept.put(labels.getJSONObject(i));
            }
        }
        node.put("_labels", kept);
        return new Reply(200, new JSONObject().put("status", "success").put("node", node));
    }

    /** GET api/places/significant?limit=N: the user's places' coordinates. */
    private Reply significantPlaces(Call call) throws JSONException {
        Token token = bearer(call);
        if (token == null) {
            return unauthorized();
        }
        int limit = Integer.parseInt(call.query.getOrDefault("limit", "10"));
        JSONArray places = new JSONArray();
        for (JSONObject node : nodesOf(token.userId).values()) {
            if ("location".equals(node.optString("node_type")) && places.length() < limit) {
                places.put(new JSONObject().put("lat", node.getDouble("lat")).put("lon", node.getDouble("lon")));
            }
        }
        return new Reply(200, new JSONObject().put("status", "success").put("places", places));
    }

    /** Place search: nearby ("results") or autocomplete by "input" ("predictions"), Google's shapes. */
    private Reply searchPlaces(Call call) throws JSONException {
        boolean nearby = "nearbysearch".equals(call.path.group(1));
        String input = call.query.getOrDefault("input", "").toLowerCase();
        JSONArray found = new JSONArray();
        for (JSONObject place : googlePlaces) {
            if (nearby) {
                found.put(new JSONObject().put("id", place.getString("place_id")).put("reference", place.getString("place_id"))
                        .put("place_id", place.getString("place_id")).put("name", place.getString("name"))
                        .put("vicinity", place.optString("vicinity")).put("geometry", geometry(place)));
            } else if (place.getString("name").toLowerCase().contains(input)) {
                found.put(new JSONObject().put("description", place.getString("name")).put("place_id", place.getString("place_id"))
                        .put("id", place.getString("place_id")));
            }
        }
        return new Reply(200, new JSONObject().put("status", "OK").put("html_attributions", new JSONArray())
                .put(nearby ? "results" : "predictions", found));
    }

    private static JSONObject geometry(JSONObject place) throws JSONException {
        return new JSONObject().put("location", new JSONObject().put("lat", place.getDouble("lat")).put("lng", place.getDouble("lng")));
    }

    private Reply placeDetails(Call call) throws JSONException {
        for (JSONObject place : googlePlaces) {
            if (place.getString("place_id").equals(call.query.get("placeid"))) {
                return new Reply(200, new JSONObject().put("status", "OK").put("result", new JSONObject()
                        .put("geometry", geometry(place)).put("name", place.getString("name"))
                        .put("place_id", place.getString("place_id")).put("formatted_address", place.optString("vicinity"))));
            }
        }
        return new Reply(200, new JSONObject().put("status", "INVALID_REQUEST"));
    }
}
