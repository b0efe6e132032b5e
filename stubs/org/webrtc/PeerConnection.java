/*
 * Stand-in for the WebRTC Android library (org.webrtc), written for this project so the SDK runs on
 * a JVM: the real library is native code built for Android devices and cannot load here. Only the
 * members the SDK uses are present.
 */
package org.webrtc;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A connection to one remote peer, with Unified Plan SDP: each track added, and each kind that an
 * offer asks to receive, is one m= section (a transceiver). Offers and answers are written from
 * those sections, and a remote description is read back from its m= sections and a=msid lines.
 *
 * <p>As on a device, the asynchronous calls run one at a time on a "signaling_thread", which also
 * calls every observer. In order: createOffer/createAnswer call onCreateSuccess;
 * setLocalDescription calls onSignalingChange (when the state moves) and onSetSuccess, then, when
 * the ICE credentials are new, onIceGatheringChange(GATHERING) and about 20 ms later one host
 * candidate on 127.0.0.1 (a UDP port held open until dispose) through onIceCandidate, then
 * onIceGatheringChange(COMPLETE) unless gathering is continual; setRemoteDescription calls
 * onSignalingChange, onSetSuccess, then onAddTrack for each track the remote side starts sending,
 * onAddStream for each new stream its a=msid lines name, onRemoveStream for each stream left with
 * no track. Once both descriptions are set, onIceConnectionChange(CHECKING), and about 50 ms later
 * onIceConnectionReceivingChange(true) and onIceConnectionChange(CONNECTED). From then on stats
 * count the bytes sent and received at a steady rate, and each remote video track gets a frame
 * every 100 ms. dispose calls onSignalingChange(CLOSED) and onIceConnectionChange(CLOSED), and
 * nothing after.
 */
public class PeerConnection {

    public enum IceGatheringState {
        NEW, GATHERING, COMPLETE
    }

    public enum IceConnectionState {
        NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED
    }

    public enum SignalingState {
        STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED
    }

    public enum BundlePolicy {
        BALANCED, MAXCOMPAT
    }

    public enum RtcpMuxPolicy {
        REQUIRE
    }

    public enum TcpCandidatePolicy {
        ENABLED, DISABLED
    }

    public enum ContinualGatheringPolicy {
        GATHER_ONCE, GATHER_CONTINUALLY
    }

    public enum SdpSemantics {
        UNIFIED_PLAN
    }

    /**
     * A STUN or TURN server and its credentials.
     */
    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String url) {
            return new Builder(Collections.singletonList(url));
        }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            private Builder(List<String> urls) {
                this.urls = urls;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(urls, username, password);
            }
        }
    }

    /**
     * How a peer connection is set up. The stand-in gathers only a host candidate, so of these only
     * continualGatheringPolicy changes what it does.
     */
    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;
        public TcpCandidatePolicy tcpCandidatePolicy = TcpCandidatePolicy.ENABLED;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    /**
     * Told of the connection's events, on the signalling thread.
     */
    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        }
    }

    /** One m= section on our side. */
    private static final class Transceiver {
        final String kind;
        String mid;
        RtpSender sender;
        List<String> streamIds = Collections.emptyList();
        boolean receive = true;
        /** Made by a remote offer and not yet used to send a track of ours. */
        boolean fromRemote;
        String remoteDirection;
        MediaStreamTrack remoteTrack;
        RtpReceiver receiver;

        Transceiver(String kind) {
            this.kind = kind;
        }

        boolean sending() {
            return sender != null && sender.track != null;
        }
    }

    /** One m= section of a remote description. */
    private static final class Section {
        String kind;
        int port;
        String mid;
        String direction = "sendrecv";
        String ufrag;
        final List<String> streamIds = new ArrayList<>();
        String trackId;
    }

    /** Media counted per second once connected: Opus at 32 kbit/s and video at 500 kbit/s. */
    private static final long AUDIO_BYTES_PER_SECOND = 4000;
    private static final long AUDIO_PACKETS_PER_SECOND = 50;
    private static final long VIDEO_BYTES_PER_SECOND = 62500;
    private static final long VIDEO_PACKETS_PER_SECOND = 60;
    private static final long GATHERING_MS = 20;
    private static final long CHECKING_MS = 50;
    private static final int REMOTE_VIDEO_WIDTH = 320;
    private static final int REMOTE_VIDEO_HEIGHT = 240;

    private static volatile Thread signalingThread;
    private static final ScheduledExecutorService SIGNALING = newThread("signaling_thread", true);
    private static final ScheduledExecutorService WORKER = newThread("worker_thread", false);
    private static final SecureRandom RANDOM = new SecureRandom();

    private final RTCConfiguration config;
    private final Observer observer;
    private final List<Transceiver> transceivers = new ArrayList<>();
    private final Map<String, MediaStream> remoteStreams = new LinkedHashMap<>();
    private List<Section> remoteSections = Collections.emptyList();
    private final long sessionId = RANDOM.nextLong() >>> 1;
    private long sessionVersion;
    private int nextMid;
    private final String fingerprint;
    private String iceUfrag;
    private String icePwd;
    private String gatheredUfrag;
    private String remoteUfrag;
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private SignalingState signalingState = SignalingState.STABLE;
    private IceConnectionState iceConnectionState = IceConnectionState.NEW;
    private IceGatheringState iceGatheringState = IceGatheringState.NEW;
    private boolean closed;
    private long connectedAtNanos;
    private long closedAtNanos;
    private ScheduledFuture<?> remoteVideo;
    private int remoteFrameNumber;

    PeerConnection(RTCConfiguration config, Observer observer) {
        this.config = config;
        this.observer = observer;
        // The fingerprint is random bytes, not the hash of a DTLS certificate as in the real
        // library, and no DTLS handshake takes place.
        byte[] certificateHash = new byte[32];
        RANDOM.nextBytes(certificateHash);
        StringBuilder hex = new StringBuilder();
        for (byte b : certificateHash) {
            hex.append(hex.length() == 0 ? "" : ":").append(String.format(Locale.ROOT, "%02X", b & 0xff));
        }
        fingerprint = hex.toString();
        newIceCredentials();
    }

    private static ScheduledExecutorService newThread(final String name, final boolean signaling) {
        return Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            if (signaling) {
                signalingThread = thread;
            }
            return thread;
        });
    }

    private static void run(Runnable task) {
        try {
            task.run();
        } catch (RuntimeException ex) {
            Logger.getLogger(PeerConnection.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    private static void schedule(Runnable task, long delayMs) {
        SIGNALING.schedule(() -> run(task), delayMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Runs a task on the signalling thread and waits for it.
     */
    private static void invoke(Runnable task) {
        if (Thread.currentThread() == signalingThread) {
            run(task);
            return;
        }
        try {
            SIGNALING.submit(() -> run(task)).get();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException ex) {
            Logger.getLogger(PeerConnection.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    private static String randomText(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) {
            text.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return text.toString();
    }

    private void newIceCredentials() {
        iceUfrag = randomText(4);
        icePwd = randomText(24);
    }

    private static boolean sendsMedia(String direction) {
        return "sendrecv".equals(direction) || "sendonly".equals(direction);
    }

    private static boolean receivesMedia(String direction) {
        return "sendrecv".equals(direction) || "recvonly".equals(direction);
    }

    private static String direction(boolean send, boolean receive) {
        return send ? (receive ? "sendrecv" : "sendonly") : (receive ? "recvonly" : "inactive");
    }

    private Transceiver transceiverFor(String mid) {
        for (Transceiver transceiver : transceivers) {
            if (mid != null && mid.equals(transceiver.mid)) {
                return transceiver;
            }
        }
        return null;
    }

    /**
     * A track is sent in a new m= section, or in one a remote offer made that no track of ours
     * uses yet.
     */
    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        boolean stable;
        RtpSender sender;
        synchronized (this) {
            if (closed) {
                throw new IllegalStateException("The peer connection is closed");
            }
            Transceiver transceiver = null;
            for (Transceiver unused : transceivers) {
                if (unused.fromRemote && unused.kind.equals(track.kind())) {
                    transceiver = unused;
                    break;
                }
            }
            if (transceiver == null) {
                transceiver = new Transceiver(track.kind());
                transceivers.add(transceiver);
            }
            transceiver.fromRemote = false;
            transceiver.sender = sender = new RtpSender(track);
            transceiver.streamIds = new ArrayList<>(streamIds);
            stable = signalingState == SignalingState.STABLE;
        }
        if (stable) {
            schedule(observer::onRenegotiationNeeded, 0);
        }
        return sender;
    }

    /**
     * Stops sending the sender's track; its m= section stays, receiving only.
     */
    public boolean removeTrack(RtpSender sender) {
        boolean stable;
        synchronized (this) {
            boolean found = false;
            for (Transceiver transceiver : transceivers) {
                if (!closed && transceiver.sender == sender && sender.track != null) {
                    sender.track = null;
                    found = true;
                }
            }
            if (!found) {
                return false;
            }
            stable = signalingState == SignalingState.STABLE;
        }
        if (stable) {
            schedule(observer::onRenegotiationNeeded, 0);
        }
        return true;
    }

    /**
     * OfferToReceiveAudio/OfferToReceiveVideo "true" adds a receive-only section of that kind when
     * none receives, "false" stops every section of that kind receiving; IceRestart "true" makes
     * new ICE credentials.
     */
    public void createOffer(final SdpObserver sdpObserver, final MediaConstraints constraints) {
        schedule(() -> {
            String sdp = null;
            synchronized (this) {
                if (!closed) {
                    offerToReceive("audio", MediaConstraints.find(constraints, "OfferToReceiveAudio"));
                    offerToReceive("video", MediaConstraints.find(constraints, "OfferToReceiveVideo"));
                    if ("true".equals(MediaConstraints.find(constraints, "IceRestart"))) {
                        newIceCredentials();
                    }
                    for (Transceiver transceiver : transceivers) {
                        if (transceiver.mid == null) {
                            transceiver.mid = newMid();
                        }
                    }
                    sdp = describe(transceivers, true);
                }
            }
            if (sdp == null) {
                sdpObserver.onCreateFailure("The peer connection is closed");
            } else {
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp));
            }
        }, 0);
    }

    private void offerToReceive(String kind, String value) {
        if (value == null) {
            return;
        }
        boolean receiving = false;
        for (Transceiver transceiver : transceivers) {
            if (transceiver.kind.equals(kind)) {
                if (!"true".equals(value)) {
                    transceiver.receive = false;
                }
                receiving |= transceiver.receive;
            }
        }
        if ("true".equals(value) && !receiving) {
            transceivers.add(new Transceiver(kind));
        }
    }

    private String newMid() {
        while (true) {
            String mid = String.valueOf(nextMid++);
            if (transceiverFor(mid) == null) {
                return mid;
            }
        }
    }

    /**
     * Answers the remote offer section by section: each sends if we have a track for it and the
     * remote side receives, and receives if the remote side sends.
     */
    public void createAnswer(final SdpObserver sdpObserver, MediaConstraints constraints) {
        schedule(() -> {
            String sdp = null;
            String error = null;
            synchronized (this) {
                if (closed) {
                    error = "The peer connection is closed";
                } else if (signalingState != SignalingState.HAVE_REMOTE_OFFER && signalingState != SignalingState.HAVE_LOCAL_PRANSWER) {
                    error = "CreateAnswer called in wrong state: " + signalingState;
                } else {
                    List<Transceiver> sections = new ArrayList<>();
                    for (Section section : remoteSections) {
                        Transceiver transceiver = transceiverFor(section.mid);
                        if (transceiver != null) {
                            sections.add(transceiver);
                        }
                    }
                    sdp = describe(sections, false);
                }
            }
            if (error != null) {
                sdpObserver.onCreateFailure(error);
            } else {
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp));
            }
        }, 0);
    }

    /**
     * Only Opus (payload type 111) and VP8 (payload type 96) are written, where the real library
     * offers many codecs.
     */
    private String describe(List<Transceiver> sections, boolean offer) {
        StringBuilder sdp = new StringBuilder();
        sdp.append("v=0\r\n");
        sdp.append("o=- ").append(sessionId).append(' ').append(++sessionVersion).append(" IN IP4 127.0.0.1\r\n");
        sdp.append("s=-\r\n");
        sdp.append("t=0 0\r\n");
        sdp.append("a=group:BUNDLE");
        Set<String> streamIds = new LinkedHashSet<>();
        for (Transceiver transceiver : sections) {
            sdp.append(' ').append(transceiver.mid);
            if (transceiver.sending()) {
                streamIds.addAll(transceiver.streamIds);
            }
        }
        sdp.append("\r\n");
        sdp.append("a=msid-semantic: WMS");
        for (String streamId : streamIds) {
            sdp.append(' ').append(streamId);
        }
        sdp.append("\r\n");
        for (Transceiver transceiver : sections) {
            boolean send = transceiver.sending();
            boolean receive = transceiver.receive;
            if (!offer) {
                send &= receivesMedia(transceiver.remoteDirection);
                receive &= sendsMedia(transceiver.remoteDirection);
            }
            boolean audio = "audio".equals(transceiver.kind);
            sdp.append("m=").append(transceiver.kind).append(" 9 UDP/TLS/RTP/SAVPF ").append(audio ? "111" : "96").append("\r\n");
            sdp.append("c=IN IP4 0.0.0.0\r\n");
            sdp.append("a=rtcp:9 IN IP4 0.0.0.0\r\n");
            sdp.append("a=ice-ufrag:").append(iceUfrag).append("\r\n");
            sdp.append("a=ice-pwd:").append(icePwd).append("\r\n");
            sdp.append("a=ice-options:trickle\r\n");
            sdp.append("a=fingerprint:sha-256 ").append(fingerprint).append("\r\n");
            sdp.append("a=setup:").append(offer ? "actpass" : "active").append("\r\n");
            sdp.append("a=mid:").append(transceiver.mid).append("\r\n");
            sdp.append("a=").append(direction(send, receive)).append("\r\n");
            if (send) {
                String trackId = transceiver.sender.track.id();
                if (transceiver.streamIds.isEmpty()) {
                    sdp.append("a=msid:- ").append(trackId).append("\r\n");
                }
                for (String streamId : transceiver.streamIds) {
                    sdp.append("a=msid:").append(streamId).append(' ').append(trackId).append("\r\n");
                }
            }
            sdp.append("a=rtcp-mux\r\n");
            sdp.append(audio ? "a=rtpmap:111 opus/48000/2\r\n" : "a=rtpmap:96 VP8/90000\r\n");
        }
        return sdp.toString();
    }

    /**
     * The signalling state a description moves to, or null when it cannot be set now.
     */
    private SignalingState nextState(SessionDescription.Type type, boolean local) {
        SignalingState haveOffer = local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER;
        SignalingState otherOffer = local ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER;
        SignalingState havePranswer = local ? SignalingState.HAVE_LOCAL_PRANSWER : SignalingState.HAVE_REMOTE_PRANSWER;
        if (type == SessionDescription.Type.OFFER) {
            return signalingState == SignalingState.STABLE || signalingState == haveOffer ? haveOffer : null;
        }
        if (signalingState == otherOffer || signalingState == havePranswer) {
            return type == SessionDescription.Type.ANSWER ? SignalingState.STABLE : havePranswer;
        }
        return null;
    }

    public void setLocalDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        schedule(() -> {
            String error = null;
            SignalingState changed = null;
            boolean gather = false;
            synchronized (this) {
                // The local SDP text is neither parsed nor checked here; only its type and the
                // signalling state decide. The real library rejects text it cannot parse.
                SignalingState next = closed ? null : nextState(sdp.type, true);
                if (closed) {
                    error = "The peer connection is closed";
                } else if (next == null) {
                    error = "Failed to set local " + sdp.type.name().toLowerCase(Locale.ROOT) + " sdp: Called in wrong state: " + signalingState;
                } else {
                    localDescription = sdp;
                    if (next != signalingState) {
                        signalingState = next;
                        changed = next;
                    }
                    gather = !iceUfrag.equals(gatheredUfrag);
                    gatheredUfrag = iceUfrag;
                }
            }
            if (error != null) {
                sdpObserver.onSetFailure(error);
                return;
            }
            if (changed != null) {
                observer.onSignalingChange(changed);
            }
            sdpObserver.onSetSuccess();
            if (gather) {
                gatherCandidates();
            }
            startIceIfReady();
        }, 0);
    }

    private void setGatheringState(IceGatheringState state) {
        synchronized (this) {
            if (closed || iceGatheringState == state) {
                return;
            }
            iceGatheringState = state;
        }
        observer.onIceGatheringChange(state);
    }

    /**
     * One host candidate for the first m= section of the local description.
     */
    private void gatherCandidates() {
        setGatheringState(IceGatheringState.GATHERING);
        schedule(() -> {
            IceCandidate candidate = null;
            boolean complete;
            synchronized (this) {
                if (closed) {
                    return;
                }
                List<Section> sections = parse(localDescription.description);
                if (sections != null && !sections.isEmpty()) {
                    candidate = new IceCandidate(sections.get(0).mid, 0, "candidate:1467250027 1 udp 2122260223 127.0.0.1 "
                            + "50000 typ host generation 0 ufrag " + iceUfrag + " network-id 1");
                }
                complete = config.continualGatheringPolicy == ContinualGatheringPolicy.GATHER_ONCE;
            }
            if (candidate != null) {
                observer.onIceCandidate(candidate);
            }
            if (complete) {
                setGatheringState(IceGatheringState.COMPLETE);
            }
        }, GATHERING_MS);
    }

    public void setRemoteDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        schedule(() -> {
            String error = null;
            SignalingState changed = null;
            List<RtpReceiver> addedReceivers = new ArrayList<>();
            List<MediaStream[]> addedReceiverStreams = new ArrayList<>();
            List<MediaStream> addedStreams = new ArrayList<>();
            List<MediaStream> removedStreams = new ArrayList<>();
            synchronized (this) {
                List<Section> sections = sdp.description == null ? null : parse(sdp.description);
                SignalingState next = closed ? null : nextState(sdp.type, false);
                if (closed) {
                    error = "The peer connection is closed";
                } else if (sections == null) {
                    error = "Failed to parse SessionDescription.";
                } else if (next == null) {
                    error = "Failed to set remote " + sdp.type.name().toLowerCase(Locale.ROOT) + " sdp: Called in wrong state: " + signalingState;
                } else {
                    apply(sdp.type == SessionDescription.Type.OFFER, sections, addedReceivers, addedReceiverStreams, addedStreams, removedStreams);
                    remoteDescription = sdp;
                    remoteSections = sections;
                    if (next != signalingState) {
                        signalingState = next;
                        changed = next;
                    }
                }
            }
            if (error != null) {
                sdpObserver.onSetFailure(error);
                return;
            }
            if (changed != null) {
                observer.onSignalingChange(changed);
            }
            sdpObserver.onSetSuccess();
            for (int i = 0; i < addedReceivers.size(); i++) {
                observer.onAddTrack(addedReceivers.get(i), addedReceiverStreams.get(i));
            }
            for (MediaStream stream : addedStreams) {
                observer.onAddStream(stream);
            }
            for (MediaStream stream : removedStreams) {
                observer.onRemoveStream(stream);
            }
            startIceIfReady();
        }, 0);
    }

    /**
     * Matches the remote sections to ours (a remote offer takes unused sections of ours of the same
     * kind, then makes receive-only ones), and makes or drops the remote tracks and streams.
     */
    private void apply(boolean offer, List<Section> sections, List<RtpReceiver> addedReceivers,
                       List<MediaStream[]> addedReceiverStreams, List<MediaStream> addedStreams,
                       List<MediaStream> removedStreams) {
        String ufrag = sections.isEmpty() ? null : sections.get(0).ufrag;
        // New remote credentials in an offer mean the remote side restarted ICE, so this side does too.
        if (offer && remoteUfrag != null && ufrag != null && !ufrag.equals(remoteUfrag)) {
            newIceCredentials();
        }
        if (ufrag != null) {
            remoteUfrag = ufrag;
        }
        for (Section section : sections) {
            Transceiver transceiver = transceiverFor(section.mid);
            if (transceiver == null && offer) {
                for (Transceiver unused : transceivers) {
                    if (unused.mid == null && unused.kind.equals(section.kind)) {
                        transceiver = unused;
                        break;
                    }
                }
                if (transceiver == null) {
                    transceiver = new Transceiver(section.kind);
                    transceiver.fromRemote = true;
                    transceivers.add(transceiver);
                }
                transceiver.mid = section.mid;
            }
            if (transceiver == null) {
                continue;
            }
            transceiver.remoteDirection = section.port == 0 ? "inactive" : section.direction;
            boolean remoteSends = sendsMedia(transceiver.remoteDirection);
            if (remoteSends && transceiver.remoteTrack == null) {
                String trackId = section.trackId != null ? section.trackId : transceiver.kind + transceiver.mid;
                transceiver.remoteTrack = "audio".equals(transceiver.kind) ? new AudioTrack(trackId) : new VideoTrack(trackId, null);
                transceiver.receiver = new RtpReceiver(transceiver.remoteTrack);
                List<MediaStream> streams = new ArrayList<>();
                for (String streamId : section.streamIds) {
                    MediaStream stream = remoteStreams.get(streamId);
                    if (stream == null) {
                        stream = new MediaStream(streamId);
                        remoteStreams.put(streamId, stream);
                        addedStreams.add(stream);
                    }
                    if (transceiver.remoteTrack instanceof AudioTrack) {
                        stream.addTrack((AudioTrack) transceiver.remoteTrack);
                    } else {
                        stream.addTrack((VideoTrack) transceiver.remoteTrack);
                    }
                    streams.add(stream);
                }
                addedReceivers.add(transceiver.receiver);
                addedReceiverStreams.add(streams.toArray(new MediaStream[0]));
            } else if (!remoteSends && transceiver.remoteTrack != null) {
                for (Iterator<MediaStream> it = remoteStreams.values().iterator(); it.hasNext(); ) {
                    MediaStream stream = it.next();
                    stream.audioTracks.remove(transceiver.remoteTrack);
                    stream.videoTracks.remove(transceiver.remoteTrack);
                    if (stream.audioTracks.isEmpty() && stream.videoTracks.isEmpty()) {
                        it.remove();
                        removedStreams.add(stream);
                    }
                }
                transceiver.remoteTrack.dispose();
                transceiver.remoteTrack = null;
                transceiver.receiver = null;
            }
        }
    }

    /**
     * Reads the m= sections of an SDP text, or null when it is not one.
     */
    private static List<Section> parse(String sdp) {
        // Only a missing "v=0" or a non-numeric port fails here. The real library also rejects SDP
        // that lacks lines it needs, such as ICE credentials.
        if (!sdp.startsWith("v=0")) {
            return null;
        }
        List<Section> sections = new ArrayList<>();
        String sessionUfrag = null;
        Section section = null;
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                String[] parts = line.substring(2).split(" ");
                section = new Section();
                section.kind = parts[0];
                try {
                    section.port = Integer.parseInt(parts.length > 1 ? parts[1] : "");
                } catch (NumberFormatException ex) {
                    return null;
                }
                section.mid = String.valueOf(sections.size());
                section.ufrag = sessionUfrag;
                sections.add(section);
            } else if (line.startsWith("a=ice-ufrag:")) {
                if (section == null) {
                    sessionUfrag = line.substring(12);
                } else {
                    section.ufrag = line.substring(12);
                }
            } else if (section != null) {
                if (line.startsWith("a=mid:")) {
                    section.mid = line.substring(6);
                } else if (line.equals("a=sendrecv") || line.equals("a=sendonly") || line.equals("a=recvonly") || line.equals("a=inactive")) {
                    section.direction = line.substring(2);
                } else if (line.startsWith("a=msid:")) {
                    readMsid(section, line.substring(7));
                } else if (line.startsWith("a=ssrc:") && line.contains(" msid:")) {
                    readMsid(section, line.substring(line.indexOf(" msid:") + 6));
                }
            }
        }
        return sections;
    }

    private static void readMsid(Section section, String value) {
        String[] ids = value.trim().split(" ");
        if (!ids[0].equals("-") && !section.streamIds.contains(ids[0])) {
            section.streamIds.add(ids[0]);
        }
        if (ids.length > 1 && section.trackId == null) {
            section.trackId = ids[1];
        }
    }

    private void startIceIfReady() {
        synchronized (this) {
            if (closed || localDescription == null || remoteDescription == null || iceConnectionState != IceConnectionState.NEW) {
                return;
            }
            iceConnectionState = IceConnectionState.CHECKING;
        }
        observer.onIceConnectionChange(IceConnectionState.CHECKING);
        // ICE always reaches CONNECTED here. The real library moves to FAILED or DISCONNECTED when
        // checks fail, which this stub never reports.
        schedule(() -> {
            synchronized (this) {
                if (closed || iceConnectionState != IceConnectionState.CHECKING) {
                    return;
                }
                iceConnectionState = IceConnectionState.CONNECTED;
                connectedAtNanos = System.nanoTime();
                remoteVideo = WORKER.scheduleAtFixedRate(this::deliverRemoteVideo, 0, SurfaceTextureHelper.FRAME_INTERVAL_MS, TimeUnit.MILLISECONDS);
            }
            observer.onIceConnectionReceivingChange(true);
            observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        }, CHECKING_MS);
    }

    /**
     * Gives each remote video track the next received frame, on the worker thread.
     */
    private void deliverRemoteVideo() {
        List<VideoTrack> tracks = new ArrayList<>();
        int frameNumber;
        synchronized (this) {
            for (Transceiver transceiver : transceivers) {
                if (transceiver.remoteTrack instanceof VideoTrack) {
                    tracks.add((VideoTrack) transceiver.remoteTrack);
                }
            }
            frameNumber = remoteFrameNumber++;
        }
        if (tracks.isEmpty()) {
            return;
        }
        // Remote video is a drawn 320x240 pattern, not decoded media, whatever size the remote
        // side sends.
        JavaI420Buffer buffer = JavaI420Buffer.allocate(REMOTE_VIDEO_WIDTH, REMOTE_VIDEO_HEIGHT);
        buffer.drawPattern(frameNumber, 110, 110);
        VideoFrame frame = new VideoFrame(buffer, 0, System.nanoTime());
        for (VideoTrack track : tracks) {
            run(() -> track.deliver(frame));
        }
    }

    /**
     * Ice candidates of the remote side are taken once its description is set, when they name one
     * of its m= sections.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        synchronized (this) {
            if (closed || remoteDescription == null || candidate.sdp == null || !candidate.sdp.contains("candidate:")) {
                return false;
            }
            for (Section section : remoteSections) {
                if (section.mid.equals(candidate.sdpMid)) {
                    return true;
                }
            }
            return candidate.sdpMLineIndex >= 0 && candidate.sdpMLineIndex < remoteSections.size();
        }
    }

    /**
     * Reports, for each section, "inbound-rtp" (kind, bytesReceived, packetsReceived, packetsLost)
     * while the remote side sends and "outbound-rtp" (kind, bytesSent, packetsSent) while we send;
     * the counts grow from the moment ICE connected until dispose.
     */
    public void getStats(final RTCStatsCollectorCallback callback) {
        schedule(() -> callback.onStatsDelivered(statsReport()), 0);
    }

    /**
     * The counts come from time since connecting, not from media. The real report also holds other
     * types, such as candidate-pair and transport.
     */
    private synchronized RTCStatsReport statsReport() {
        long end = closedAtNanos != 0 ? closedAtNanos : System.nanoTime();
        double seconds = connectedAtNanos == 0 ? 0 : (end - connectedAtNanos) / 1e9;
        Map<String, RTCStats> stats = new LinkedHashMap<>();
        for (Transceiver transceiver : transceivers) {
            boolean audio = "audio".equals(transceiver.kind);
            long bytes = (long) (seconds * (audio ? AUDIO_BYTES_PER_SECOND : VIDEO_BYTES_PER_SECOND));
            long packets = (long) (seconds * (audio ? AUDIO_PACKETS_PER_SECOND : VIDEO_PACKETS_PER_SECOND));
            if (transceiver.remoteTrack != null) {
                Map<String, Object> members = new LinkedHashMap<>();
                members.put("kind", transceiver.kind);
                members.put("mid", transceiver.mid);
                members.put("trackIdentifier", transceiver.remoteTrack.id());
                members.put("bytesReceived", BigInteger.valueOf(bytes));
                members.put("packetsReceived", packets);
                members.put("packetsLost", 0);
                stats.put("IT" + transceiver.mid, new RTCStats("inbound-rtp", members));
            }
            if (transceiver.sending() && receivesMedia(transceiver.remoteDirection)) {
                Map<String, Object> members = new LinkedHashMap<>();
                members.put("kind", transceiver.kind);
                members.put("mid", transceiver.mid);
                members.put("bytesSent", BigInteger.valueOf(bytes));
                members.put("packetsSent", packets);
                stats.put("OT" + transceiver.mid, new RTCStats("outbound-rtp", members));
            }
        }
        return new RTCStatsReport(stats);
    }

    /**
     * Closes the connection, waiting on the signalling thread for it, and frees the remote tracks.
     */
    public void dispose() {
        invoke(() -> {
            synchronized (this) {
                if (closed) {
                    return;
                }
                closed = true;
                closedAtNanos = System.nanoTime();
                signalingState = SignalingState.CLOSED;
                iceConnectionState = IceConnectionState.CLOSED;
                if (remoteVideo != null) {
                    remoteVideo.cancel(false);
                }
                for (Transceiver transceiver : transceivers) {
                    if (transceiver.remoteTrack != null) {
                        transceiver.remoteTrack.dispose();
                    }
                }
            }
            observer.onSignalingChange(SignalingState.CLOSED);
            observer.onIceConnectionChange(IceConnectionState.CLOSED);
        });
    }
}
