/*
 * Sends video room requests for one room over the client's packet send thread and keeps the room's
 * local tracks and remote participants. Each request method draws a fresh id from the shared
 * counter in CallbackRegistry, stores the optional StatusListener under that id, builds a Packet
 * with the id and roomId, then queues it. The state starts as DISCONNECTED; roomId, state,
 * recorded and localParticipant are public fields assigned from outside. roomId is read each time
 * a packet is built, so it should be set before requests are made.
 */
package com.milatro.video;

import com.milatro.MilatroClient;
import com.milatro.listener.StatusListener;
import com.milatro.listener.MilatroRoomListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import unnamed.CallbackRegistry;
import unnamed.EventType;
import unnamed.MediaUtils;
import unnamed.Packet;
import unnamed.PacketHelper;
import unnamed.PacketSendThread;

public class MilatroRoom {
    public enum State {
        CONNECTING,
        CONNECTED,
        RECONNECTING,
        DISCONNECTED
    }

    public final MilatroClient client;
    /**
     * Local tracks added by publish, keyed by each track's local id.
     */
    public final ConcurrentHashMap<String, MilatroVideoTrack> videoTracks;
    /**
     * Remote participants keyed by participant id; adding one with an id already present replaces
     * the earlier entry.
     */
    public final ConcurrentHashMap<String, RemoteParticipant> remoteParticipants;
    public String roomId;
    public boolean recorded;
    public State state;
    public LocalParticipant localParticipant;
    public MilatroRoomListener listener;

    public MilatroRoom(MilatroClient client) {
        videoTracks = new ConcurrentHashMap<>();
        remoteParticipants = new ConcurrentHashMap<>();
        this.client = client;
        state = State.DISCONNECTED;
    }

    public String getId() {
        return roomId;
    }

    public boolean isRecorded() {
        return recorded;
    }

    public State getState() {
        return state;
    }

    public LocalParticipant getLocalParticipant() {
        return localParticipant;
    }

    public List<RemoteParticipant> getRemoteParticipants() {
        // Returns a snapshot copy, so callers can iterate it while the map keeps changing.
        return new ArrayList<>(remoteParticipants.values());
    }

    public void addRemoteParticipant(RemoteParticipant participant) {
        remoteParticipants.put(participant.getId(), participant);
    }

    public void setListener(MilatroRoomListener listener) {
        this.listener = listener;
    }

    public void publish(MilatroVideoTrack track, final StatusListener listener) {
        // Gives the track this room's client before the track is recorded or sent.
        track.client = client;
        final int requestId;
        // Increments the shared counter under CallbackRegistry.lock so that ids stay unique across
        // rooms and threads; if the counter holds 41, this request gets 42.
        synchronized (CallbackRegistry.lock) {
            requestId = ++CallbackRegistry.requestCounter;
        }
        // The track is recorded here, and in client.pendingVideoTracks under the request id,
        // before the packet is queued.
        videoTracks.put(track.getLocalId(), track);
        if (listener != null) CallbackRegistry.statusListeners.put(requestId, listener);
        client.pendingVideoTracks.put(requestId, track);
        Packet packet = new Packet(EventType.VIDEO_PUBLISH_TRACK);
        PacketHelper.putRequestFields(requestId, packet, "requestId", "roomId", roomId);
        packet.put("localPcId", track.getLocalId());
        packet.put("audio", track.audioEnabled());
        packet.put("video", track.videoEnabled());
        packet.put("screen", track.isScreenCapture());
        PacketSendThread sendThread = client.packetSendThread;
        // When the client has no send thread, nothing is sent.
        if (sendThread != null) sendThread.enqueue(packet);
    }

    /**
     * Copies the audio, video and screen flags from options onto the track, overwriting its own
     * flags, then publishes as above; options must not be null.
     */
    public void publish(MilatroVideoTrack track, MilatroVideoTrack.Options options, final StatusListener listener) {
        track.audioEnabled = options.audioEnabled();
        track.videoEnabled = options.videoEnabled();
        track.screenCapture = options.isScreenCapture();
        publish(track, listener);
    }

    public void unpublish(MilatroVideoTrack videoTrack, StatusListener listener) {
        int requestId;
        synchronized (CallbackRegistry.lock) {
            requestId = ++CallbackRegistry.requestCounter;
        }
        if (listener != null) CallbackRegistry.statusListeners.put(requestId, listener);
        Packet packet = new Packet(EventType.VIDEO_UNPUBLISH_TRACK);
        PacketHelper.putRequestFields(requestId, packet, "requestId", "roomId", roomId);
        // Identifies the track by its server id, not by the local id used when publishing.
        packet.put("serverTrackId", videoTrack.getId());
        PacketSendThread sendThread = client.packetSendThread;
        if (sendThread != null) sendThread.enqueue(packet);
    }

    public void subscribe(final MilatroVideoTrack videoTrack, MilatroVideoTrack.Options options, final StatusListener listener) {
        // Without options the defaults request audio only: audio true, video false, screen false.
        boolean audioEnabled = true, videoEnabled = false, screenCapture = false;
        if (options != null) {
            audioEnabled = options.audioEnabled();
            videoEnabled = options.videoEnabled();
            screenCapture = options.isScreenCapture();
        }
        videoTrack.audioEnabled = audioEnabled;
        videoTrack.videoEnabled = videoEnabled;
        videoTrack.screenCapture = screenCapture;
        // Builds a fresh local id from the device id, the server track id and the current millis;
        // device id D, track T and time 1000 give D-T-1000, so repeated subscriptions to one track
        // get distinct ids.
        videoTrack.localId = MediaUtils.getDeviceId(client.context) + "-" + videoTrack.getId() + "-" + System.currentTimeMillis();
        int requestId;
        synchronized (CallbackRegistry.lock) {
            requestId = ++CallbackRegistry.requestCounter;
        }
        if (listener != null) CallbackRegistry.statusListeners.put(requestId, listener);
        Packet packet = new Packet(EventType.VIDEO_SUBSCRIBE_TRACK);
        PacketHelper.putRequestFields(requestId, packet, "requestId", "roomId", roomId);
        packet.put("subscribeTrackId", videoTrack.getId());
        packet.put("localPcId", videoTrack.getLocalId());
        PacketSendThread sendThread = client.packetSendThread;
        if (sendThread != null) sendThread.enqueue(packet);
    }

    public void unsubscribe(MilatroVideoTrack videoTrack, StatusListener listener) {
        int requestId;
        synchronized (CallbackRegistry.lock) {
            requestId = ++CallbackRegistry.requestCounter;
        }
        if (listener != null) CallbackRegistry.statusListeners.put(requestId, listener);
        Packet packet = new Packet(EventType.VIDEO_UNSUBSCRIBE_TRACK);
        PacketHelper.putRequestFields(requestId, packet, "requestId", "roomId", roomId);
        packet.put("serverTrackId", videoTrack.getId());
        // Sends the track's sessionId as serverPcId alongside its server track id.
        packet.put("serverPcId", videoTrack.sessionId);
        PacketSendThread sendThread = client.packetSendThread;
        if (sendThread != null) sendThread.enqueue(packet);
    }

    public void leave(boolean allMilatroClient, StatusListener listener) {
        final int requestId;
        synchronized (CallbackRegistry.lock) {
            requestId = ++CallbackRegistry.requestCounter;
        }
        if (listener != null) CallbackRegistry.statusListeners.put(requestId, listener);
        Packet packet = new Packet(EventType.VIDEO_LEFT_ROOM);
        PacketHelper.putRequestFields(requestId, packet, "requestId", "roomId", roomId);
        // The allMilatroClient flag is passed to the server unchanged.
        packet.put("allMilatroClient", allMilatroClient);
        PacketSendThread sendThread = this.client.packetSendThread;
        if (sendThread != null) sendThread.enqueue(packet);
    }

    public void sendMessage(JSONObject data, StatusListener listener) {
        final int requestId;
        synchronized (CallbackRegistry.lock) {
            requestId = ++CallbackRegistry.requestCounter;
        }
        if (listener != null) CallbackRegistry.statusListeners.put(requestId, listener);
        Packet packet = new Packet(EventType.VIDEO_ROOM_SEND_MSG);
        PacketHelper.putRequestFields(requestId, packet, "requestId", "roomId", roomId);
        // The JSON payload is placed under msg as given.
        packet.put("msg", data);
        PacketSendThread sendThread = this.client.packetSendThread;
        if (sendThread != null) sendThread.enqueue(packet);
    }
}
