/*
 * Stand-in for the service's server, written for this project's tests, example and README.
 */
package server;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.EventType;

/**
 * 1:1 calls (MilatroCall): CALL_START rings every link of the callee with CALL_START_FROM_SERVER; the
 * callee's CALL_STATE (180/183 ringing, 200 answer, 486 reject) goes to the caller as
 * CALL_STATE_FROM_SERVER with the sending device, and to the callee's other links as MSG_FROM_OTHER_DEVICE;
 * SDP and candidates are relayed with the sender's deviceId (the caller's to the answering link once
 * answered, to every callee link before); CALL_STOP ends the call for the other party. CALL_DTMF, CALL_INFO,
 * HOLD, TRANSFER_CALL and CHECK_EXIST_CALL are answered for a live call of the sender (r 1 when there is
 * none); CALL_INFO and CHECK_EXIST_CALL also serve RoomService's room calls. A call to a user with no link fails with r {@link #USER_OFFLINE}.
 */
public final class CallService {

    /** The CALL_START reply code for a callee with no link; the client reads it as "Can not make a call." */
    public static final int USER_OFFLINE = 12;

    /** One live call and its two parties. */
    public static final class Call {
        public final String id;
        public final String caller;
        public final String callee;
        public final Connection callerConn;
        /** The callee link that answered; null until then. */
        public Connection answered;
        public boolean onHold;
        /** Every DTMF string sent in the call, in order. */
        public final StringBuilder digits = new StringBuilder();

        Call(String id, String caller, String callee, Connection callerConn) {
            this.id = id;
            this.caller = caller;
            this.callee = callee;
            this.callerConn = callerConn;
        }
    }

    private final MilatroServer server;
    /** Live calls by callId. */
    public final Map<String, Call> calls = new HashMap<>();

    CallService(MilatroServer server) {
        this.server = server;
        server.on(EventType.CALL_START, this::start);
        server.on(EventType.CALL_STATE, this::state);
        server.on(EventType.CALL_SDP_CANDIDATE, this::sdpCandidate);
        server.on(EventType.CALL_STOP, this::stop);
        server.on(EventType.CALL_DTMF, this::dtmf);
        server.on(EventType.CALL_INFO, this::info);
        server.on(EventType.HOLD, this::hold);
        server.on(EventType.TRANSFER_CALL, this::transfer);
        server.on(EventType.CHECK_EXIST_CALL, (conn, body) -> server.send(conn, EventType.CHECK_EXIST_CALL,
                MilatroServer.answer(body, callOf(conn, body) != null ? 0 : 1)));
    }

    /**
     * The live call the request names, when the sender is one of its parties; null otherwise.
     */
    private Call callOf(Connection conn, JSONObject body) {
        Call call = calls.get(body.optString("callId"));
        RoomService.RoomCall roomCall = server.room.calls.get(body.optString("callId"));
        if (call == null && roomCall != null) {
            // A room call (MilatroCall2) shares CALL_INFO and CHECK_EXIST_CALL with these calls.
            call = new Call(roomCall.id, roomCall.caller.userId, roomCall.callee, roomCall.caller);
            call.answered = roomCall.answered;
        }
        return call != null && (conn.userId.equals(call.caller) || conn.userId.equals(call.callee)) ? call : null;
    }

    /**
     * The links of the party across from the sender: the caller's link, or the callee's answering link
     * (every callee link before the answer).
     */
    private List<Connection> otherParty(Call call, Connection conn) {
        if (conn != call.callerConn && conn.userId.equals(call.callee)) {
            return List.of(call.callerConn);
        }
        return call.answered != null ? List.of(call.answered) : server.connectionsOf(call.callee);
    }

    private void start(Connection conn, JSONObject body) throws JSONException {
        String callee = body.optString("toNumber");
        if (!server.isOnline(callee)) {
            server.send(conn, EventType.CALL_START, MilatroServer.answer(body, USER_OFFLINE, "User " + callee + " is not online."));
            return;
        }
        Call call = new Call(UUID.randomUUID().toString(), conn.userId, callee, conn);
        calls.put(call.id, call);
        server.send(conn, EventType.CALL_START, MilatroServer.answer(body, 0).put("callId", call.id)
                .put("toType", "internal").put("iceServers", server.core.iceServers(conn)));
        for (Connection calleeConn : server.connectionsOf(callee)) {
            JSONObject push = new JSONObject().put("callId", call.id)
                    .put("fromNumber", body.optString("fromNumber", conn.userId)).put("toNumber", callee)
                    .put("fromInternal", true).put("video", body.optBoolean("video"))
                    .put("fromAlias", server.profile(conn.userId).optString("displayName"))
                    .put("toAlias", server.profile(callee).optString("displayName"))
                    .put("customDataFromYourServer", body.optString("custom"))
                    .put("iceServers", server.core.iceServers(calleeConn));
            if (body.optJSONObject("encryptPhone") != null) {
                push.put("encryptPhone", body.getJSONObject("encryptPhone"));
            }
            server.send(calleeConn, EventType.CALL_START_FROM_SERVER, push);
        }
    }

    /**
     * The callee's progress. A 200 from a second link, after another answered, gets r 2.
     */
    private void state(Connection conn, JSONObject body) throws JSONException {
        Call call = callOf(conn, body);
        int code = body.optInt("code");
        if (call == null || !conn.userId.equals(call.callee)) {
            server.send(conn, EventType.CALL_STATE, MilatroServer.answer(body, 1));
            return;
        }
        if (call.answered != null && call.answered != conn) {
            server.send(conn, EventType.CALL_STATE, MilatroServer.answer(body, 2));
            return;
        }
        if (code == 200) {
            call.answered = conn;
        } else if (code >= 400) {
            calls.remove(call.id);
        }
        server.send(conn, EventType.CALL_STATE, MilatroServer.answer(body, 0));
        server.send(call.callerConn, EventType.CALL_STATE_FROM_SERVER, new JSONObject().put("callId", call.id)
                .put("code", code).put("reason", body.optString("reason")).put("deviceId", conn.deviceId));
        server.sendToUserExcept(call.callee, conn, EventType.MSG_FROM_OTHER_DEVICE, new JSONObject()
                .put("type", "CALL_STATE").put("data", new JSONObject().put("callId", call.id).put("code", code)));
    }

    private void sdpCandidate(Connection conn, JSONObject body) throws JSONException {
        Call call = callOf(conn, body);
        server.send(conn, EventType.CALL_SDP_CANDIDATE, MilatroServer.answer(body, call != null ? 0 : 1));
        if (call == null) {
            return;
        }
        JSONObject relay = new JSONObject().put("callId", call.id).put("deviceId", conn.deviceId)
                .put("type", body.optString("type")).put("data", body.opt("data"));
        for (Connection other : otherParty(call, conn)) {
            server.send(other, EventType.CALL_SDP_CANDIDATE_FROM_SERVER, relay);
        }
    }

    /**
     * Ends the call: CALL_STOP_FROM_SERVER to the other party, MSG_FROM_OTHER_DEVICE CALL_END to the
     * sender's other links.
     */
    private void stop(Connection conn, JSONObject body) throws JSONException {
        Call call = callOf(conn, body);
        server.send(conn, EventType.CALL_STOP, MilatroServer.answer(body, call != null ? 0 : 1));
        if (call == null) {
            return;
        }
        calls.remove(call.id);
        JSONObject push = new JSONObject().put("callId", call.id);
        List<Connection> others = conn == call.callerConn ? server.connectionsOf(call.callee) : otherParty(call, conn);
        for (Connection other : others) {
            server.send(other, EventType.CALL_STOP_FROM_SERVER, push);
        }
        if (conn != call.callerConn) {
            server.sendToUserExcept(conn.userId, conn, EventType.MSG_FROM_OTHER_DEVICE, new JSONObject()
                    .put("type", "CALL_END").put("data", push));
        }
    }

    private void dtmf(Connection conn, JSONObject body) throws JSONException {
        Call call = callOf(conn, body);
        if (call != null) {
            call.digits.append(body.optString("digits"));
        }
        server.send(conn, EventType.CALL_DTMF, MilatroServer.answer(body, call != null ? 0 : 1));
    }

    private void info(Connection conn, JSONObject body) throws JSONException {
        Call call = callOf(conn, body);
        server.send(conn, EventType.CALL_INFO, MilatroServer.answer(body, call != null ? 0 : 1));
        if (call != null) {
            for (Connection other : otherParty(call, conn)) {
                server.send(other, EventType.CALL_INFO_FROM_SERVER, new JSONObject().put("callId", call.id)
                        .put("info", body.optJSONObject("info")));
            }
        }
    }

    private void hold(Connection conn, JSONObject body) throws JSONException {
        Call call = callOf(conn, body);
        if (call != null) {
            call.onHold = body.optBoolean("hold");
        }
        server.send(conn, EventType.HOLD, MilatroServer.answer(body, call != null ? 0 : 1));
    }

    /**
     * r: 1 no such call, 3 the sender is not in it, 4 no "to" object, 5 no number to transfer to, 2 an
     * internal target that is not connected; 0 otherwise.
     */
    private void transfer(Connection conn, JSONObject body) throws JSONException {
        Call call = calls.get(body.optString("callId"));
        JSONObject to = body.optJSONObject("to");
        int r;
        if (call == null) {
            r = 1;
        } else if (callOf(conn, body) == null) {
            r = 3;
        } else if (to == null) {
            r = 4;
        } else if (to.optString("number").isEmpty()) {
            r = 5;
        } else if ("internal".equals(to.optString("type")) && !server.isOnline(to.optString("number"))) {
            r = 2;
        } else {
            r = 0;
        }
        server.send(conn, EventType.TRANSFER_CALL, MilatroServer.answer(body, r));
    }
}
