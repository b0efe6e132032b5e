/*
 * Stand-in for the service's server, written for this project's tests, example and README.
 */
package server;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.EventType;

/**
 * Video rooms, SFU style: each published track is one peer connection from its publisher to the server,
 * and each subscription one from the server to the subscriber. Offers are answered from their own
 * m= sections: a publisher's are received (recvonly), a subscriber's are sent (sendonly) with an a=msid
 * line naming the published track, so the subscriber's peer connection reports the stream. The server
 * has one UDP media port (ICE lite) and gives it as its only candidate.
 *
 * A room token is a JWT (HS256, the server's secret) with the claims roomId and userId, made by the
 * service's REST API for the app's backend: here createRoom and token. Room calls (MilatroCall2) get a
 * room and a token per side from VIDEO_ROOM_MAKE_CALL.
 */
public final class RoomService {

    /** A published track: its owner's link, flags and the sections its publisher sends (kind to track id). */
    static final class Track {
        String id;
        Connection owner;
        boolean audio;
        boolean video;
        boolean screen;
        boolean announced;
        final Map<String, String> sent = new LinkedHashMap<>();
    }

    /** One peer connection between a client and the server, publishing or subscribing one track. */
    static final class Pc {
        String id;
        boolean publish;
        Track track;
        Connection conn;
        String localPcId;
        String roomId;
        String mediaState = "";
        final String ufrag = randomText(4);
        final String pwd = randomText(24);
        final List<JSONObject> candidates = new ArrayList<>();
    }

    static final class Room {
        String id;
        boolean record;
        /** Member links in joining order, with their user ids. */
        final Map<Connection, String> members = new LinkedHashMap<>();
        final Map<String, Track> tracks = new LinkedHashMap<>();
    }

    /** A room call: its room, the caller's link and the callee, and the link that answered. */
    static final class RoomCall {
        String id;
        String roomId;
        Connection caller;
        String callee;
        Connection answered;
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    private final MilatroServer server;
    public final Map<String, Room> rooms = new HashMap<>();
    final Map<String, Pc> pcs = new HashMap<>();
    final Map<String, RoomCall> calls = new HashMap<>();
    private final String fingerprint;
    private DatagramSocket mediaSocket;
    private int nextId;

    RoomService(MilatroServer server) {
        this.server = server;
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            hex.append(i == 0 ? "" : ":").append(String.format(Locale.ROOT, "%02X", RANDOM.nextInt(256)));
        }
        // This is 32 random bytes, not the SHA-256 hash of any certificate. With no DTLS on the
        // media socket, nothing ever checks it against one.
        fingerprint = hex.toString();
        server.on(EventType.VIDEO_ENDPOINT_JOIN_ROOM, this::join);
        server.on(EventType.VIDEO_PUBLISH_TRACK, this::publish);
        server.on(EventType.VIDEO_UNPUBLISH_TRACK, this::unpublish);
        server.on(EventType.VIDEO_SUBSCRIBE_TRACK, this::subscribe);
        server.on(EventType.VIDEO_UNSUBSCRIBE_TRACK, this::unsubscribe);
        server.on(EventType.VIDEO_ENDPOINT_SDP, this::offer);
        server.on(EventType.VIDEO_ENDPOINT_CANDIDATE, this::candidate);
        server.on(EventType.VIDEO_ROOM_MEDIA_STATE, (conn, body) -> {
            Pc pc = pcs.get(body.optString("serverPcId"));
            if (pc != null && pc.conn == conn) {
                pc.mediaState = body.optString("state");
            }
        });
        server.on(EventType.VIDEO_LEFT_ROOM, this::leaveRoom);
        server.on(EventType.VIDEO_ROOM_SEND_MSG, this::sendMessage);
        server.on(EventType.VIDEO_ROOM_ENABLE_DISABLE_AUDIO_VIDEO, this::enableMedia);
        server.on(EventType.VIDEO_ROOM_MAKE_CALL, this::makeCall);
        server.on(EventType.VIDEO_ROOM_CALL_STATE, this::callState);
        server.on(EventType.VIDEO_ROOM_END_CALL, this::endCall);
        server.on(EventType.CALL_DTMF2, this::dtmf);
        server.onClose(conn -> {
            for (Room room : new ArrayList<>(rooms.values())) {
                try {
                    if (room.members.containsKey(conn)) {
                        leave(room, conn);
                    }
                } catch (JSONException ex) {
                    Logger.getLogger(RoomService.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });
    }

    private static String randomText(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) {
            text.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return text.toString();
    }

    private String newId(String prefix) {
        return prefix + (++nextId);
    }

    /**
     * Makes a room, as the service's REST API does for an app's backend; record is reported to members.
     */
    public String createRoom(boolean record) {
        synchronized (server) {
            Room room = new Room();
            room.id = newId("room-");
            room.record = record;
            rooms.put(room.id, room);
            return room.id;
        }
    }

    /**
     * A token that lets userId join the room for an hour.
     */
    public String token(String roomId, String userId) {
        try {
            return Tokens.make(server.getSecret(), userId, 3600, new JSONObject().put("roomId", roomId));
        } catch (JSONException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static JSONObject trackJson(Track track) throws JSONException {
        return new JSONObject().put("serverId", track.id).put("audio", track.audio).put("video", track.video)
                .put("screen", track.screen).put("userPublish", track.owner.userId).put("isPlayer", false);
    }

    private void sendToOthers(Room room, Connection except, EventType type, JSONObject body) {
        for (Connection member : room.members.keySet()) {
            if (member != except) {
                server.send(member, type, body);
            }
        }
    }

    private Room memberRoom(Connection conn, JSONObject body) {
        Room room = rooms.get(body.optString("roomId"));
        return room != null && room.members.containsKey(conn) ? room : null;
    }

    /**
     * r 1 for a token that does not check or names another user, 2 for a room that does not exist.
     */
    private void join(Connection conn, JSONObject body) throws JSONException {
        String token = body.optString("roomToken");
        JSONObject claims = Tokens.claims(token);
        if (Tokens.check(server.getSecret(), token) != 0 || !conn.userId.equals(claims.optString("userId"))) {
            server.send(conn, EventType.VIDEO_ENDPOINT_JOIN_ROOM, MilatroServer.answer(body, 1, "Invalid room token"));
            return;
        }
        Room room = rooms.get(claims.optString("roomId"));
        if (room == null) {
            server.send(conn, EventType.VIDEO_ENDPOINT_JOIN_ROOM, MilatroServer.answer(body, 2, "Room not found"));
            return;
        }
        boolean userWasIn = room.members.containsValue(conn.userId);
        room.members.put(conn, conn.userId);
        JSONArray users = new JSONArray();
        for (String userId : new LinkedHashSet<>(room.members.values())) {
            if (!userId.equals(conn.userId)) {
                users.put(new JSONObject().put("userId", userId));
            }
        }
        JSONArray tracks = new JSONArray();
        for (Track track : room.tracks.values()) {
            if (track.announced && track.owner != conn) {
                tracks.put(trackJson(track));
            }
        }
        server.send(conn, EventType.VIDEO_ENDPOINT_JOIN_ROOM, MilatroServer.answer(body, 0).put("roomId", room.id)
                .put("permissionControlRoom", claims.optBoolean("permissionControlRoom", true))
                .put("permissionPublish", claims.optBoolean("permissionPublish", true))
                .put("permissionSubscribe", claims.optBoolean("permissionSubscribe", true))
                .put("record", room.record).put("users", users).put("tracks", tracks));
        if (!userWasIn) {
            JSONObject joined = new JSONObject().put("roomId", room.id).put("user", new JSONObject().put("userId", conn.userId));
            sendToOthers(room, conn, EventType.VIDEO_ROOM_JOINED_FROM_SERVER, joined);
        }
    }

    private void publish(Connection conn, JSONObject body) throws JSONException {
        Room room = memberRoom(conn, body);
        if (room == null) {
            server.send(conn, EventType.VIDEO_PUBLISH_TRACK, MilatroServer.answer(body, 1, "Not in the room"));
            return;
        }
        Track track = new Track();
        track.id = newId("track-");
        track.owner = conn;
        track.audio = body.optBoolean("audio");
        track.video = body.optBoolean("video");
        track.screen = body.optBoolean("screen");
        room.tracks.put(track.id, track);
        Pc pc = newPc(conn, room, track, true, body.optString("localPcId"));
        server.send(conn, EventType.VIDEO_PUBLISH_TRACK, MilatroServer.answer(body, 0)
                .put("serverTrackId", track.id).put("roomId", room.id).put("serverPcId", pc.id));
    }

    private Pc newPc(Connection conn, Room room, Track track, boolean publish, String localPcId) {
        Pc pc = new Pc();
        pc.id = newId("pc-");
        pc.publish = publish;
        pc.track = track;
        pc.conn = conn;
        pc.roomId = room.id;
        pc.localPcId = localPcId;
        pcs.put(pc.id, pc);
        return pc;
    }

    private void unpublish(Connection conn, JSONObject body) throws JSONException {
        Room room = memberRoom(conn, body);
        Track track = room == null ? null : room.tracks.get(body.optString("serverTrackId"));
        if (track == null || track.owner != conn) {
            server.send(conn, EventType.VIDEO_UNPUBLISH_TRACK, MilatroServer.answer(body, 1, "Track not found"));
            return;
        }
        server.send(conn, EventType.VIDEO_UNPUBLISH_TRACK, MilatroServer.answer(body, 0));
        removeTrack(room, track);
    }

    /**
     * Drops the track and every peer connection that carries it; members that were told of it hear
     * TRACK_REMOVED.
     */
    private void removeTrack(Room room, Track track) throws JSONException {
        room.tracks.remove(track.id);
        pcs.values().removeIf(pc -> pc.track == track);
        if (track.announced) {
            sendToOthers(room, track.owner, EventType.VIDEO_TRACK_REMOVED_FROM_SERVER,
                    new JSONObject().put("roomId", room.id).put("track", new JSONObject().put("serverId", track.id)));
        }
        closeMediaSocketIfIdle();
    }

    private void subscribe(Connection conn, JSONObject body) throws JSONException {
        Room room = memberRoom(conn, body);
        Track track = room == null ? null : room.tracks.get(body.optString("subscribeTrackId"));
        if (track == null || !track.announced) {
            server.send(conn, EventType.VIDEO_SUBSCRIBE_TRACK, MilatroServer.answer(body, 1, "Track not found"));
            return;
        }
        Pc pc = newPc(conn, room, track, false, body.optString("localPcId"));
        server.send(conn, EventType.VIDEO_SUBSCRIBE_TRACK, MilatroServer.answer(body, 0)
                .put("serverTrackId", track.id).put("serverPcId", pc.id).put("roomId", room.id));
    }

    /**
     * Answered also for a track already gone (its connection went with it).
     */
    private void unsubscribe(Connection conn, JSONObject body) throws JSONException {
        Pc pc = pcs.get(body.optString("serverPcId"));
        if (pc != null && pc.conn == conn && !pc.publish) {
            pcs.remove(pc.id);
            closeMediaSocketIfIdle();
        }
        server.send(conn, EventType.VIDEO_UNSUBSCRIBE_TRACK, MilatroServer.answer(body, 0));
    }

    /**
     * Candidates may come before their offer; they are kept with the peer connection.
     */
    private void candidate(Connection conn, JSONObject body) {
        Pc pc = pcs.get(body.optString("serverPcId"));
        JSONObject data = body.optJSONObject("data");
        if (pc != null && pc.conn == conn && data != null) {
            pc.candidates.add(data);
        }
    }

    /**
     * Answers the offer of one peer connection, gives the server's candidate and, for a publisher's
     * first offer, announces the track to the other members.
     */
    private void offer(Connection conn, JSONObject body) throws JSONException {
        Pc pc = pcs.get(body.optString("serverPcId"));
        JSONObject data = body.optJSONObject("data");
        Room room = pc == null ? null : rooms.get(pc.roomId);
        if (pc == null || pc.conn != conn || room == null || data == null || !"offer".equals(data.optString("type"))) {
            Logger.getLogger(RoomService.class.getName()).warning("Offer for no peer connection: " + body);
            return;
        }
        List<String[]> sections = sections(data.optString("sdp"));
        String sdp = answer(pc, sections);
        server.send(conn, EventType.VIDEO_ENDPOINT_SDP_FROM_SERVER, new JSONObject().put("localTrackId", pc.localPcId)
                .put("roomId", room.id).put("serverPeerConnectionId", pc.id)
                .put("data", new JSONObject().put("type", "answer").put("sdp", sdp)));
        int port = mediaPort();
        if (port > 0 && !sections.isEmpty()) {
            String host = conn.socket.getLocalAddress().getHostAddress();
            JSONObject candidate = new JSONObject().put("sdpMid", mid(sections.get(0))).put("sdpMLineIndex", 0)
                    .put("candidate", "candidate:1 1 udp 2130706431 " + host + " " + port + " typ host generation 0 ufrag " + pc.ufrag);
            server.send(conn, EventType.VIDEO_ENDPOINT_CANDIDATE_FROM_SERVER, new JSONObject()
                    .put("localTrackId", pc.localPcId).put("roomId", room.id).put("data", candidate.toString()));
        }
        if (pc.publish && !pc.track.announced) {
            pc.track.announced = true;
            sendToOthers(room, conn, EventType.VIDEO_TRACK_ADDED_FROM_SERVER,
                    new JSONObject().put("roomId", room.id).put("track", trackJson(pc.track)));
        }
    }

    /**
     * The lines of each m= section of an SDP text, the m= line first.
     */
    private static List<String[]> sections(String sdp) {
        List<String[]> sections = new ArrayList<>();
        List<String> lines = null;
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                if (lines != null) {
                    sections.add(lines.toArray(new String[0]));
                }
                lines = new ArrayList<>();
            }
            if (lines != null && !line.isEmpty()) {
                lines.add(line);
            }
        }
        if (lines != null) {
            sections.add(lines.toArray(new String[0]));
        }
        return sections;
    }

    private static String attribute(String[] section, String prefix) {
        for (String line : section) {
            if (line.startsWith(prefix)) {
                return line.substring(prefix.length());
            }
        }
        return null;
    }

    private static String mid(String[] section) {
        String mid = attribute(section, "a=mid:");
        return mid != null ? mid : "";
    }

    private static String direction(String[] section) {
        for (String line : section) {
            if (line.equals("a=sendrecv") || line.equals("a=sendonly") || line.equals("a=recvonly") || line.equals("a=inactive")) {
                return line.substring(2);
            }
        }
        return "sendrecv";
    }

    /**
     * An answer with the offer's sections in order. The publisher's sending sections are received and
     * their track ids kept; a subscriber's receiving sections are sent when the track's publisher sends
     * that kind, with a=msid "trackId publisherTrackId". The rest are inactive.
     */
    private String answer(Pc pc, List<String[]> sections) {
        StringBuilder media = new StringBuilder();
        StringBuilder bundle = new StringBuilder("a=group:BUNDLE");
        Set<String> used = new LinkedHashSet<>();
        for (String[] section : sections) {
            String[] mline = section[0].substring(2).split(" ");
            String kind = mline[0];
            String offered = direction(section);
            String answered = "inactive";
            String msid = null;
            boolean rejected = "0".equals(mline.length > 1 ? mline[1] : "0");
            if (!rejected && pc.publish && (offered.equals("sendrecv") || offered.equals("sendonly"))) {
                answered = "recvonly";
                String sentMsid = attribute(section, "a=msid:");
                String[] ids = sentMsid == null ? new String[0] : sentMsid.split(" ");
                pc.track.sent.putIfAbsent(kind, ids.length > 1 ? ids[1] : kind + pc.track.id);
            } else if (!rejected && !pc.publish && (offered.equals("sendrecv") || offered.equals("recvonly"))
                    && pc.track.sent.containsKey(kind) && used.add(kind)) {
                answered = "sendonly";
                msid = pc.track.id + " " + pc.track.sent.get(kind);
            }
            if (!rejected) {
                bundle.append(' ').append(mid(section));
            }
            media.append(section[0]).append("\r\n");
            media.append("c=IN IP4 0.0.0.0\r\n");
            media.append("a=rtcp:9 IN IP4 0.0.0.0\r\n");
            media.append("a=ice-ufrag:").append(pc.ufrag).append("\r\n");
            media.append("a=ice-pwd:").append(pc.pwd).append("\r\n");
            media.append("a=fingerprint:sha-256 ").append(fingerprint).append("\r\n");
            media.append("a=setup:active\r\n");
            media.append("a=mid:").append(mid(section)).append("\r\n");
            media.append("a=").append(answered).append("\r\n");
            if (msid != null) {
                media.append("a=msid:").append(msid).append("\r\n");
            }
            media.append("a=rtcp-mux\r\n");
            for (String line : section) {
                if (line.startsWith("a=rtpmap:") || line.startsWith("a=fmtp:") || line.startsWith("a=rtcp-fb:")) {
                    media.append(line).append("\r\n");
                }
            }
        }
        return "v=0\r\no=- " + pc.id.hashCode() + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=ice-lite\r\n"
                + bundle + "\r\na=msid-semantic: WMS" + (pc.publish ? "" : " " + pc.track.id) + "\r\n" + media;
    }

    /**
     * The UDP port of the server's media, opened with the first peer connection.
     */
    private int mediaPort() {
        try {
            if (mediaSocket == null) {
                // The socket is only bound so that its port can be given as the candidate. Nothing
                // here reads from it or writes to it, so no ICE check, DTLS handshake or RTP
                // packet ever passes, where an SFU would receive and forward the media.
                mediaSocket = new DatagramSocket(new InetSocketAddress(server.setting("host", "127.0.0.1"), 0));
            }
            return mediaSocket.getLocalPort();
        } catch (SocketException ex) {
            Logger.getLogger(RoomService.class.getName()).log(Level.SEVERE, null, ex);
            return 0;
        }
    }

    private void closeMediaSocketIfIdle() {
        if (pcs.isEmpty() && mediaSocket != null) {
            mediaSocket.close();
            mediaSocket = null;
        }
    }

    /**
     * Takes one link out of the room: its tracks are removed, its peer connections closed, and LEFT
     * goes to the others when the user has no link left there. An empty room stays for later joins.
     */
    private void leave(Room room, Connection conn) throws JSONException {
        for (Track track : new ArrayList<>(room.tracks.values())) {
            if (track.owner == conn) {
                removeTrack(room, track);
            }
        }
        pcs.values().removeIf(pc -> pc.conn == conn && pc.roomId.equals(room.id));
        closeMediaSocketIfIdle();
        room.members.remove(conn);
        if (!room.members.containsValue(conn.userId)) {
            sendToOthers(room, conn, EventType.VIDEO_ROOM_LEFT_FROM_SERVER,
                    new JSONObject().put("roomId", room.id).put("user", new JSONObject().put("userId", conn.userId)));
        }
    }

    /**
     * allMilatroClient takes every link of the user out of the room.
     */
    private void leaveRoom(Connection conn, JSONObject body) throws JSONException {
        Room room = memberRoom(conn, body);
        if (room == null) {
            server.send(conn, EventType.VIDEO_LEFT_ROOM, MilatroServer.answer(body, 1, "Not in the room"));
            return;
        }
        server.send(conn, EventType.VIDEO_LEFT_ROOM, MilatroServer.answer(body, 0).put("roomId", room.id));
        for (Connection member : new ArrayList<>(room.members.keySet())) {
            if (member == conn || (body.optBoolean("allMilatroClient") && conn.userId.equals(member.userId))) {
                leave(room, member);
            }
        }
    }

    private void sendMessage(Connection conn, JSONObject body) throws JSONException {
        Room room = memberRoom(conn, body);
        if (room == null) {
            server.send(conn, EventType.VIDEO_ROOM_SEND_MSG, MilatroServer.answer(body, 1, "Not in the room"));
            return;
        }
        server.send(conn, EventType.VIDEO_ROOM_SEND_MSG, MilatroServer.answer(body, 0));
        sendToOthers(room, conn, EventType.VIDEO_ROOM_MSG_FROM_SERVER, new JSONObject().put("roomId", room.id)
                .put("msg", body.optJSONObject("msg")).put("fromUser", new JSONObject().put("userId", conn.userId)));
    }

    /**
     * mediaType 1 sets the track's audio flag, 2 its video flag; only the owner may. The error text goes
     * in "msg", where the client reads it.
     */
    private void enableMedia(Connection conn, JSONObject body) throws JSONException {
        Room room = memberRoom(conn, body);
        Track track = room == null ? null : room.tracks.get(body.optString("serverTrackId"));
        int mediaType = body.optInt("mediaType");
        if (track == null || track.owner != conn || (mediaType != 1 && mediaType != 2)) {
            server.send(conn, EventType.VIDEO_ROOM_ENABLE_DISABLE_AUDIO_VIDEO, MilatroServer.answer(body, 1)
                    .put("msg", "Track not found"));
            return;
        }
        if (mediaType == 1) {
            track.audio = body.optBoolean("enable");
        } else {
            track.video = body.optBoolean("enable");
        }
        server.send(conn, EventType.VIDEO_ROOM_ENABLE_DISABLE_AUDIO_VIDEO, MilatroServer.answer(body, 0).put("roomId", room.id));
        sendToOthers(room, conn, EventType.VIDEO_ROOM_ENABLE_DISABLE_AUDIO_VIDEO_NOTIFICATION, new JSONObject()
                .put("roomId", room.id).put("actorUserId", conn.userId).put("mediaType", mediaType)
                .put("track", trackJson(track)));
    }

    /**
     * Makes the call's room and a token for each side; the callee's links get the invite, the caller
     * 100 (or 480 when the callee has no link).
     */
    private void makeCall(Connection conn, JSONObject body) throws JSONException {
        String callee = body.optString("toNumber");
        if (callee.isEmpty()) {
            server.send(conn, EventType.VIDEO_ROOM_MAKE_CALL, MilatroServer.answer(body, 1, "toNumber is empty"));
            return;
        }
        RoomCall call = new RoomCall();
        call.id = newId("call2-");
        call.roomId = createRoom(false);
        call.caller = conn;
        call.callee = callee;
        calls.put(call.id, call);
        server.send(conn, EventType.VIDEO_ROOM_MAKE_CALL, MilatroServer.answer(body, 0).put("callId", call.id)
                .put("roomId", call.roomId).put("roomToken", token(call.roomId, conn.userId)));
        JSONObject invite = new JSONObject().put("callId", call.id).put("fromNumber", body.optString("fromNumber"))
                .put("toNumber", callee).put("video", body.optBoolean("video"))
                .put("fromAlias", server.profile(conn.userId).optString("displayName"))
                .put("toAlias", server.profile(callee).optString("displayName"))
                .put("customDataFromYourServer", body.optString("custom")).put("roomId", call.roomId)
                .put("roomToken", token(call.roomId, callee));
        if (body.optJSONObject("encryptPhone") != null) {
            invite.put("encryptPhone", body.getJSONObject("encryptPhone"));
        }
        boolean online = server.isOnline(callee);
        server.sendToUser(callee, EventType.VIDEO_ROOM_CALL_INVITE, invite);
        sendCallState(call, online ? 100 : 480);
        if (!online) {
            endCall(call);
        }
    }

    private void sendCallState(RoomCall call, int code) throws JSONException {
        server.send(call.caller, EventType.VIDEO_ROOM_CALL_STATE_FROM_SERVER, new JSONObject().put("callId", call.id).put("code", code));
    }

    private void toOtherDevices(RoomCall call, Connection conn, String type, int code) throws JSONException {
        server.sendToUserExcept(call.callee, conn, EventType.MSG_FROM_OTHER_DEVICE, new JSONObject().put("type", type)
                .put("data", new JSONObject().put("callId", call.id).put("code", code)));
    }

    /**
     * The callee's 180/183/200/486 goes to the caller and, as CALL2_STATE, to the callee's other links;
     * a 486 (or any code from 400) ends the call. r 1: no such call for this user; 2: answered elsewhere.
     */
    private void callState(Connection conn, JSONObject body) throws JSONException {
        RoomCall call = calls.get(body.optString("callId"));
        if (call == null || !call.callee.equals(conn.userId)) {
            server.send(conn, EventType.VIDEO_ROOM_CALL_STATE, MilatroServer.answer(body, 1));
            return;
        }
        if (call.answered != null && call.answered != conn) {
            server.send(conn, EventType.VIDEO_ROOM_CALL_STATE, MilatroServer.answer(body, 2));
            return;
        }
        int code = body.optInt("code");
        if (code == 200) {
            call.answered = conn;
        }
        server.send(conn, EventType.VIDEO_ROOM_CALL_STATE, MilatroServer.answer(body, 0));
        sendCallState(call, code);
        toOtherDevices(call, conn, "CALL2_STATE", code);
        if (code >= 400) {
            endCall(call);
        }
    }

    /**
     * Digits of a room call, taken from either party once the call is answered (there is no SIP leg to
     * play them on). r 1: no such call for this link.
     */
    private void dtmf(Connection conn, JSONObject body) throws JSONException {
        RoomCall call = calls.get(body.optString("callId"));
        boolean party = call != null && call.answered != null && (call.caller == conn || call.answered == conn);
        server.send(conn, EventType.CALL_DTMF2, MilatroServer.answer(body, party ? 0 : 1));
    }

    /**
     * The ender leaves the room; the other side hears END_CALL_FROM_SERVER, or the invite's cancel when
     * the caller ends an unanswered call. r 1: no such call; 2: answered on another link of the user.
     */
    private void endCall(Connection conn, JSONObject body) throws JSONException {
        RoomCall call = calls.get(body.optString("callId"));
        boolean caller = call != null && call.caller == conn;
        if (call == null || (!caller && !call.callee.equals(conn.userId))) {
            server.send(conn, EventType.VIDEO_ROOM_END_CALL, MilatroServer.answer(body, 1));
            return;
        }
        if (!caller && call.answered != null && call.answered != conn) {
            server.send(conn, EventType.VIDEO_ROOM_END_CALL, MilatroServer.answer(body, 2));
            return;
        }
        server.send(conn, EventType.VIDEO_ROOM_END_CALL, MilatroServer.answer(body, 0));
        Room room = rooms.get(call.roomId);
        if (room != null && room.members.containsKey(conn)) {
            leave(room, conn);
        }
        JSONObject ended = new JSONObject().put("callId", call.id).put("roomId", call.roomId);
        if (caller && call.answered == null) {
            server.sendToUser(call.callee, EventType.VIDEO_ROOM_CALL_INVITE_CANCEL, ended);
        } else if (caller) {
            server.send(call.answered, EventType.VIDEO_ROOM_END_CALL_FROM_SERVER, ended);
            toOtherDevices(call, call.answered, "CALL2_END", 0);
        } else {
            server.send(call.caller, EventType.VIDEO_ROOM_END_CALL_FROM_SERVER, ended);
            toOtherDevices(call, conn, "CALL2_END", 0);
        }
        endCall(call);
    }

    /**
     * Forgets the call and closes its room; both sides have been told through the call's own pushes.
     */
    private void endCall(RoomCall call) {
        calls.remove(call.id);
        rooms.remove(call.roomId);
        for (Iterator<Pc> it = pcs.values().iterator(); it.hasNext(); ) {
            if (it.next().roomId.equals(call.roomId)) {
                it.remove();
            }
        }
        closeMediaSocketIfIdle();
    }
}
