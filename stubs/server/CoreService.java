/*
 * Stand-in for the service's server, written for this project's tests, example and README.
 */
package server;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.EventType;

/**
 * Login (AUTHEN), PING, custom messages between users and push token registration.
 */
public final class CoreService {

    private final MilatroServer server;
    /** Registered push tokens per user: "packageName/deviceToken". */
    public final Map<String, Set<String>> pushTokens = new HashMap<>();

    CoreService(MilatroServer server) {
        this.server = server;
        server.on(EventType.AUTHEN, this::authen);
        // The client answers our PING with a PING; it only counts as activity, so nothing goes back.
        server.on(EventType.PING, (conn, body) -> {
        });
        server.on(EventType.CUSTOM_MESSAGE, this::customMessage);
        server.on(EventType.PUSH_DEVICE_TOKEN_REGISTER, this::registerPushToken);
        server.on(EventType.PUSH_DEVICE_TOKEN_UNREGISTER, this::unregisterPushToken);
    }

    /**
     * Checks the HS256 token. On success the reply carries the session (userId, projectId, displayName,
     * chatAgent, connectionId, clientIp) and the ICE servers, with TURN credentials made for this user.
     */
    private void authen(Connection conn, JSONObject body) throws JSONException {
        String token = body.optString("accesstoken");
        int status = Tokens.check(server.getSecret(), token);
        if (status != 0) {
            server.send(conn, EventType.AUTHEN, MilatroServer.answer(body, status, "Authentication failed."));
            return;
        }
        JSONObject claims = Tokens.claims(token);
        String userId = claims.getString("userId");
        conn.deviceId = body.optString("deviceId");
        conn.sessionId = body.optString("sessionId");
        conn.projectId = claims.optInt("projectId", Integer.parseInt(server.setting("projectId", "1")));
        JSONObject profile = server.profile(userId);
        if (!claims.optString("displayName").isEmpty()) {
            profile.put("displayName", claims.getString("displayName"));
        }
        if (!claims.optString("avatarUrl").isEmpty()) {
            profile.put("avatarUrl", claims.getString("avatarUrl"));
        }
        if (claims.optBoolean("chatAgent")) {
            server.liveChat.agents.add(userId);
        }
        server.bind(conn, userId);

        InetSocketAddress remote = (InetSocketAddress) conn.socket.getRemoteSocketAddress();
        JSONObject reply = MilatroServer.answer(body, 0)
                .put("userId", userId)
                .put("projectId", conn.projectId)
                .put("displayName", profile.optString("displayName"))
                .put("connectionId", conn.id)
                .put("chatAgent", server.liveChat.isAgent(userId))
                .put("ice_servers", iceServers(conn))
                .put("clientIp", remote.getAddress().getHostAddress() + ":" + remote.getPort());
        server.send(conn, EventType.AUTHEN, reply);
    }

    /**
     * One entry per configured URL (default: a TURN server on the address the client reached); TURN entries carry the TURN REST credentials: username "expiry:userId" and
     * credential Base64(HMAC-SHA1(secret, username)), and STUN entries none.
     */
    JSONArray iceServers(Connection conn) throws JSONException {
        String host = conn.socket.getLocalAddress().getHostAddress();
        String username = (System.currentTimeMillis() / 1000 + 24 * 3600) + ":" + conn.userId;
        String credential;
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(server.getSecret().getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            credential = Base64.getEncoder().encodeToString(mac.doFinal(username.getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.GeneralSecurityException ex) {
            throw new IllegalStateException(ex);
        }
        JSONArray list = new JSONArray();
        for (String url : server.setting("iceUrls", "turn:" + host + ":3478").split(",")) {
            JSONObject entry = new JSONObject().put("urls", url.trim());
            list.put(url.trim().startsWith("turn") ? entry.put("username", username).put("credential", credential) : entry);
        }
        return list;
    }

    /**
     * Passes {@code message} to every link of {@code toUser} as CUSTOM_MESSAGE_FROM_SERVER and answers the
     * sender: r 0 when the user had a link, 1 when none.
     */
    private void customMessage(Connection conn, JSONObject body) throws JSONException {
        String toUser = body.optString("toUser");
        boolean online = server.isOnline(toUser);
        server.sendToUser(toUser, EventType.CUSTOM_MESSAGE_FROM_SERVER,
                new JSONObject().put("fromUser", conn.userId).put("message", body.optJSONObject("message")));
        server.send(conn, EventType.CUSTOM_MESSAGE, online
                ? MilatroServer.answer(body, 0) : MilatroServer.answer(body, 1, "User " + toUser + " is not online."));
    }

    /**
     * r 1 without a package name (the client's "Package name is not configured"), else 0.
     */
    private void registerPushToken(Connection conn, JSONObject body) throws JSONException {
        String packageName = body.optString("packageName");
        if (packageName.isEmpty()) {
            server.send(conn, EventType.PUSH_DEVICE_TOKEN_REGISTER, MilatroServer.answer(body, 1));
            return;
        }
        pushTokens.computeIfAbsent(conn.userId, k -> new HashSet<>()).add(packageName + "/" + body.optString("deviceToken"));
        server.send(conn, EventType.PUSH_DEVICE_TOKEN_REGISTER, MilatroServer.answer(body, 0));
    }

    /**
     * r 1 without a package name, 2 for a token that is not registered, else 0; projectId and userId are
     * echoed, as the client only reports replies that name its own.
     */
    private void unregisterPushToken(Connection conn, JSONObject body) throws JSONException {
        String packageName = body.optString("packageName");
        String userId = body.optString("userId", conn.userId);
        Set<String> tokens = pushTokens.getOrDefault(userId, new HashSet<>());
        int r = packageName.isEmpty() ? 1 : tokens.remove(packageName + "/" + body.optString("deviceToken")) ? 0 : 2;
        server.send(conn, EventType.PUSH_DEVICE_TOKEN_UNREGISTER, MilatroServer.answer(body, r)
                .put("projectId", body.optInt("projectId", conn.projectId)).put("userId", userId));
    }
}
