package com.pelviza.dimensions.enterprise.server;

import com.pelviza.dimensions.enterprise.util.AesGcmCipher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Stand-in for the app's own server, which cannot be reached here. It serves, on 127.0.0.1 and a
 * free port, only the endpoints the app calls (see /work/shared/SERVER.md), plus the sign-in form
 * the web page uses. It keeps real state: OAuth clients and users registered with it, sessions
 * (AUTHN_TOKEN JWT with iat/exp, XSRF-TOKEN), the access and refresh tokens it issued and revoked,
 * OIDC codes, push-token registrations, imported punches, the event configuration it serves and
 * the notification images it holds (GET .../mobileapp/notificationimage?guid=, checking the
 * remote-access-token header), and answers from that state: 401 for a bad token or no session, 503 with Retry-After while
 * requests set by {@link #refuse} remain. Endpoints are matched on the end of the path, so the session's
 * full URL may carry a context path.
 */
public class StandInServer extends Dispatcher {

    static final long SESSION_SECONDS = 1800;

    private final MockWebServer web = new MockWebServer();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, JSONObject> clients = new LinkedHashMap<>();   // clientId -> client
    private final Map<String, String> passwords = new LinkedHashMap<>();     // user -> password
    private final Map<String, JSONObject> sessions = new LinkedHashMap<>();  // AUTHN_TOKEN -> session
    private final Map<String, JSONObject> tokens = new LinkedHashMap<>();    // token -> grant
    private final Map<String, String> oidcCodes = new HashMap<>();           // code -> "appKey user"
    private final Map<String, JSONObject> pushTokens = new LinkedHashMap<>(); // resourceId -> registration
    private final JSONArray punches = new JSONArray();
    private final JSONArray pushActions = new JSONArray();
    private final List<String> requests = new ArrayList<>();
    private final JSONArray eventConfig = new JSONArray();
    private final Map<String, String> images = new HashMap<>();             // guid -> remote-access-token
    private String refusedPath = "";
    private int refused;

    public StandInServer() throws JSONException {
        eventConfig.put(new JSONObject().put("mobileGroup", "timecard").put("event", "TIMECARD_APPROVAL")
                .put("role", "EMPLOYEE").put("category", new JSONObject().put("name", "TIMECARD").put("displayName", "Timecard"))
                .put("actions", new JSONArray().put(new JSONObject().put("name", "approve")
                        .put("displayName", "Approve").put("url", "/timecard/approve"))
                        .put(new JSONObject().put("name", "reject").put("displayName", "Reject").put("url", "/timecard/reject"))));
    }

    /** Starts serving on 127.0.0.1 and a free port; returns the base URL. */
    public String start() throws IOException {
        web.setDispatcher(this);
        web.start(InetAddress.getByName("127.0.0.1"), 0);
        return url();
    }

    public String url() {
        return "http://127.0.0.1:" + web.getPort();
    }

    public void stop() throws IOException {
        web.shutdown();
    }

    /** Registers the OAuth client of a realm (once) and a user; returns the client. */
    public synchronized JSONObject register(String realm, String user, int tokenSeconds) throws JSONException {
        passwords.putIfAbsent(user, newId(8));
        for (JSONObject client : clients.values()) {
            if (client.getString("realm").equals(realm)) {
                return client;
            }
        }
        JSONObject client = new JSONObject().put("realm", realm).put("clientId", newId(8))
                .put("clientSecret", newId(16)).put("appKey", newId(12)).put("tokenSeconds", tokenSeconds);
        clients.put(client.getString("clientId"), client);
        return client;
    }

    public synchronized String password(String user) {
        return passwords.get(user);
    }

    /** Issues a one-time OIDC code for a user of the client with that app key. */
    public synchronized String issueOidcCode(String appKey, String user) {
        String code = newId(10);
        oidcCodes.put(code, appKey + " " + user);
        return code;
    }

    /** Holds a notification image under a new guid; returns {guid, remote-access-token}. */
    public synchronized String[] issueImage() {
        String guid = newId(6);
        images.put(guid, newId(12));
        return new String[]{guid, images.get(guid)};
    }

    /** The next {@code count} requests to a path ending so are answered 503 with Retry-After. */
    public synchronized void refuse(String path, int count) {
        // Only one refused path is kept: a new call replaces both the path and the remaining
        // count. Matching is on the end of the path, whatever the method.
        refusedPath = path;
        refused = count;
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        MockResponse response;
        try {
            response = answer(request);
        } catch (Exception e) {
            response = new MockResponse().setResponseCode(500).setBody(String.valueOf(e));
        }
        requests.add(request.getMethod() + " " + request.getRequestUrl().encodedPath() + " " + response.getStatus().split(" ")[1]);
        return response;
    }

    private MockResponse answer(RecordedRequest request) throws JSONException {
        HttpUrl url = request.getRequestUrl();
        String path = url.encodedPath();
        // Refusal is checked before anything else, so sign-in and image requests can be refused
        // too. A refused request changes no session, token or stored data.
        if (refused > 0 && path.endsWith(refusedPath)) {
            refused--;
            return new MockResponse().setResponseCode(503).setHeader("Retry-After", "1");
        }
        String method = request.getMethod();
        JSONObject session = session(request);
        Map<String, String> form = form(request);
        if (session != null && request.getHeader("MobileApp") != null) {
            // The decrypted header is only stored on the session. A header that cannot be
            // decrypted is kept as undecryptable, and the request still goes on.
            session.put("mobileApp", openHeader(session, request.getHeader("MobileApp")));
        }
        if (method.equals("POST") && path.endsWith("/login") && !path.contains("/oauth/")) {
            String user = form.get("username");
            boolean known = user != null && form.get("password") != null && form.get("password").equals(passwords.get(user));
            return known ? signIn(user, "password") : status(401, "bad credentials");
        }
        if (path.endsWith("/mobileapp/capabilities")) {
            JSONObject body = new JSONObject().put("pushNotifications", true);
            return json(200, session == null ? body : body.put("csrf", session.getString("xsrf")));
        }
        if (path.endsWith("/api/authentication/oauth/login")) {
            JSONObject client = clientByAppKey(request.getHeader("appKey"));
            JSONObject grant = liveToken(request.getHeader("Authorization"), "access", client);
            return grant == null ? status(401, "invalid token") : signIn(grant.getString("user"), "oauth");
        }
        if (path.endsWith("/api/authentication/access_token")) {
            JSONObject client = client(form, request.getHeader("appKey"));
            JSONObject grant = "refresh_token".equals(form.get("grant_type")) ? liveToken(form.get("refresh_token"), "refresh", client) : null;
            if (grant == null) {
                return json(400, new JSONObject().put("error", "invalid_grant"));
            }
            String access = issue("access", grant.getString("user"), client);
            return json(200, new JSONObject().put("access_token", access).put("expires_in", client.getInt("tokenSeconds")));
        }
        if (path.endsWith("/api/authentication/token/revoke")) {
            JSONObject client = client(form, request.getHeader("appKey"));
            if (client == null) {
                return status(401, "invalid client");
            }
            revoke(form.get("token"), client);
            return json(200, new JSONObject());
        }
        if (path.endsWith("/api/v1/auth/connect")) {
            // The code is removed before the appKey is compared, so a code presented with the
            // wrong appKey is used up as well.
            String owner = oidcCodes.remove(String.valueOf(request.getHeader("authcode")));
            return owner == null || !owner.startsWith(request.getHeader("appKey") + " ")
                    ? status(401, "invalid code") : signIn(owner.substring(owner.indexOf(' ') + 1), "oidc");
        }
        if (path.endsWith("/user/logout") || path.endsWith("/sso/loggedout")) {
            // /sso/loggedout always answers 200, and /user/logout only needs a live session.
            // Neither one ends the session.
            return session == null && path.endsWith("/user/logout") ? status(401, "no session") : json(200, new JSONObject());
        }
        if (path.endsWith("/authn/json/sessions") && "logout".equals(url.queryParameter("_action"))) {
            if (session == null) {
                return status(401, "no session");
            }
            session.put("ended", true);
            return json(200, new JSONObject().put("result", "Successfully logged out"));
        }
        if (method.equals("GET") && path.endsWith("/mobileapp/notificationimage")) {
            String token = images.get(String.valueOf(url.queryParameter("guid")));
            return token == null ? status(404, "unknown image")
                    : token.equals(request.getHeader("remote-access-token")) ? png() : status(401, "bad remote-access-token");
        }
        if (session == null) {
            return status(401, "no session");
        }
        // Everything below needs the session.
        if (path.endsWith("/sso/portal")) {
            return json(200, new JSONObject());
        }
        if (path.endsWith("/accessToken")) {
            JSONObject client = clients.get(url.queryParameter("clientId"));
            if (client == null) {
                return status(404, "unknown client");
            }
            String user = session.getString("user");
            return json(200, new JSONObject().put("accessToken", issue("access", user, client))
                    .put("refreshToken", issue("refresh", user, client)).put("expiresInSeconds", client.getInt("tokenSeconds")));
        }
        if (path.endsWith("/primus")) {
            return session.getString("xsrf").equals(url.queryParameter("csrf"))
                    ? new MockResponse().withWebSocketUpgrade(new Primus(session)) : status(403, "bad csrf");
        }
        if (method.equals("POST") && path.endsWith("/mobileapp/pushtoken")) {
            String resourceId = newId(6);
            pushTokens.put(resourceId, new JSONObject(request.getBody().readUtf8()).put("user", session.getString("user")));
            return json(200, new JSONObject().put("tokenRegistration", new JSONObject().put("resourceId", resourceId)));
        }
        if (method.equals("DELETE") && path.contains("/mobileapp/pushtoken/")) {
            return pushTokens.remove(path.substring(path.lastIndexOf('/') + 1)) == null ? status(404, "unknown") : json(200, new JSONObject());
        }
        if (path.endsWith("/mobileapp/offlinepunchinformation")) {
            JSONObject zone = new JSONObject().put("zoneId", new JSONObject().put("rules", new JSONObject().put("transitions", new JSONArray())));
            return json(200, new JSONObject().put("serverTime", System.currentTimeMillis() / 1000).put("userDetails", new JSONObject()
                    .put("timeZone", new JSONObject().put("gmtOffset", 0)).put("currencyPreference", new JSONObject()
                            .put("userPreferences", new JSONObject().put("timeZone", zone)))));
        }
        if (method.equals("POST") && path.endsWith("/timekeeping/punches/import")) {
            JSONArray imported = new JSONObject(request.getBody().readUtf8()).getJSONArray("punches");
            for (int i = 0; i < imported.length(); i++) {
                punches.put(imported.getJSONObject(i).put("user", session.getString("user")));
            }
            return json(200, new JSONObject().put("imported", imported.length()));
        }
        return status(404, "no such endpoint");
    }

    /** Opens a session for the user: an AUTHN_TOKEN JWT with iat and exp, and an XSRF-TOKEN. */
    private MockResponse signIn(String user, String how) throws JSONException {
        long iat = System.currentTimeMillis() / 1000;
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        // The JWT has alg none and a random third part. It is never parsed back: the session is
        // found by the whole cookie value.
        String jwt = b64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(new JSONObject().put("sub", user).put("iat", iat).put("exp", iat + SESSION_SECONDS)
                .toString().getBytes(StandardCharsets.UTF_8)) + "." + newId(16);
        JSONObject session = new JSONObject().put("user", user).put("how", how).put("iat", iat)
                .put("exp", iat + SESSION_SECONDS).put("xsrf", newId(12)).put("ended", false);
        sessions.put(jwt, session);
        return json(200, new JSONObject().put("csrf", session.getString("xsrf")))
                .addHeader("Set-Cookie", "AUTHN_TOKEN=" + jwt + "; Path=/; HttpOnly")
                .addHeader("Set-Cookie", "XSRF-TOKEN=" + session.getString("xsrf") + "; Path=/");
    }

    /** The live session named by the request's AUTHN_TOKEN cookie, or null. */
    private JSONObject session(RecordedRequest request) throws JSONException {
        for (String header : request.getHeaders().values("Cookie")) {
            for (String cookie : header.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                JSONObject session = pair[0].equals("AUTHN_TOKEN") && pair.length == 2 ? sessions.get(pair[1]) : null;
                // Ended and expired sessions are skipped but stay in sessions, so state() still
                // lists them with live false.
                if (session != null && !session.getBoolean("ended") && session.getLong("exp") > System.currentTimeMillis() / 1000) {
                    return session;
                }
            }
        }
        return null;
    }

    /** The MobileApp header decrypted with the session's iat/exp key, as the app builds it. */
    private String openHeader(JSONObject session, String header) {
        try {
            AesGcmCipher cipher = new AesGcmCipher();
            return cipher.decryptToString(header, cipher.repeatToBytes(session.getString("iat"), 32),
                    cipher.repeatToBytes(session.getString("exp"), 12));
        } catch (Exception e) {
            return "undecryptable";
        }
    }

    private JSONObject clientByAppKey(String appKey) throws JSONException {
        for (JSONObject client : clients.values()) {
            if (client.getString("appKey").equals(appKey)) {
                return client;
            }
        }
        return null;
    }

    /** The client named by the form, if its secret and the appKey header match. */
    private JSONObject client(Map<String, String> form, String appKey) throws JSONException {
        JSONObject client = clients.get(String.valueOf(form.get("client_id")));
        return client != null && client.getString("clientSecret").equals(form.get("client_secret"))
                && client.getString("appKey").equals(appKey) ? client : null;
    }

    private String issue(String kind, String user, JSONObject client) throws JSONException {
        String token = newId(24);
        long now = System.currentTimeMillis() / 1000;
        tokens.put(token, new JSONObject().put("kind", kind).put("user", user).put("clientId", client.getString("clientId"))
                .put("exp", kind.equals("access") ? now + client.getInt("tokenSeconds") : now + 30 * 86400).put("revoked", false));
        return token;
    }

    private JSONObject liveToken(String token, String kind, JSONObject client) throws JSONException {
        JSONObject grant = token == null || client == null ? null : tokens.get(token);
        boolean live = grant != null && grant.getString("kind").equals(kind) && !grant.getBoolean("revoked")
                && grant.getString("clientId").equals(client.getString("clientId"))
                && grant.getLong("exp") > System.currentTimeMillis() / 1000;
        return live ? grant : null;
    }

    /** Revokes a refresh token and the user's access tokens of the same client. */
    private void revoke(String token, JSONObject client) throws JSONException {
        JSONObject grant = tokens.get(String.valueOf(token));
        if (grant != null && grant.getString("clientId").equals(client.getString("clientId"))) {
            for (JSONObject other : tokens.values()) {
                // Whatever kind the named token is, it and every access token of the same user and
                // client are revoked, while other refresh tokens stay live. A token of another
                // client, or an unknown one, changes nothing, and the endpoint still answers 200.
                if (other.getString("user").equals(grant.getString("user")) && other.getString("clientId").equals(grant.getString("clientId"))
                        && (other == grant || other.getString("kind").equals("access"))) {
                    other.put("revoked", true);
                }
            }
        }
    }

    private Map<String, String> form(RecordedRequest request) {
        Map<String, String> form = new HashMap<>();
        String type = request.getHeader("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            for (String pair : request.getBody().clone().readUtf8().split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return form;
    }

    private static MockResponse json(int code, JSONObject body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString());
    }

    /** A small generated PNG: 8x8, one colour. */
    private static MockResponse png() {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, 8, 8, new int[64], 0, 0);
        okio.Buffer body = new okio.Buffer();
        try {
            javax.imageio.ImageIO.write(image, "png", body.outputStream());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new MockResponse().setHeader("Content-Type", "image/png").setBody(body);
    }

    private static MockResponse status(int code, String message) throws JSONException {
        return json(code, new JSONObject().put("error", message));
    }

    private String newId(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    /** The state, with each token shown by its first 6 characters. */
    public synchronized JSONObject state() throws JSONException {
        JSONArray sessionList = new JSONArray();
        for (JSONObject session : sessions.values()) {
            long now = System.currentTimeMillis() / 1000;
            sessionList.put(new JSONObject(session.toString()).put("live", !session.getBoolean("ended") && session.getLong("exp") > now));
        }
        JSONArray tokenList = new JSONArray();
        for (Map.Entry<String, JSONObject> token : tokens.entrySet()) {
            tokenList.put(new JSONObject(token.getValue().toString()).put("token", token.getKey().substring(0, 6)));
        }
        return new JSONObject().put("clients", new JSONArray(clients.values())).put("users", new JSONArray(passwords.keySet()))
                .put("sessions", sessionList).put("tokens", tokenList).put("pushTokens", new JSONObject(pushTokens))
                .put("punches", punches).put("pushActions", pushActions).put("eventConfig", eventConfig)
                .put("requests", new JSONArray(requests));
    }

    /** The /primus socket: answers the event-configuration and push-action messages. */
    private class Primus extends WebSocketListener {
        private final JSONObject session;

        Primus(JSONObject session) {
            this.session = session;
        }

        @Override
        public void onMessage(WebSocket socket, String text) {
            synchronized (StandInServer.this) {
                try {
                    JSONObject message = new JSONObject(text);
                    String name = message.optString("name");
                    requests.add("WS /primus " + name);
                    if (name.equals("/get/mobileapp/eventconfig")) {
                        socket.send(new JSONObject().put("args", new JSONArray().put(new JSONObject().put("eventConfig", eventConfig))).toString());
                    } else if (name.equals("/mobileapp/push/action")) {
                        pushActions.put(message.getJSONArray("args").getJSONObject(0).put("user", session.getString("user")));
                        socket.send(new JSONObject().put("args", new JSONArray().put(new JSONObject()
                                .put("pushActionResult", new JSONObject().put("status", "OK")))).toString());
                    }
                } catch (JSONException e) {
                    socket.close(1003, "bad message");
                }
            }
        }

        @Override
        public void onClosing(WebSocket socket, int code, String reason) {
            socket.close(1000, null);
        }
    }
}
