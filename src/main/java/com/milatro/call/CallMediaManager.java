/*
 * Builds and drives the WebRTC media for a call. setupConnection initializes the shared factory,
 * creates local audio and, for video calls, a camera track, and opens the peer connection. It then
 * attaches each track as a sender and, for the caller, starts an offer. Remote SDP and ICE
 * candidates arrive as JSON and go to that same peer connection, and SdpHandler takes over once a
 * description has been applied. reconfigureMedia swaps the local tracks later and getStats
 * summarizes inbound RTP counters, while setMute, getStats and createAnswer queue their work on
 * the shared executor. Every method except setMute dereferences peerConnection or localStream,
 * which only setupConnection creates, so it must run first.
 */
package com.milatro.call;

import android.content.Context;
import android.graphics.Bitmap;

import com.milatro.exception.MilatroError;
import com.milatro.messaging.listeners.CallbackListener;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.CapturerObserver;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RTCStats;
import org.webrtc.RtpSender;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

import unnamed.IceCandidateData;
import unnamed.IceServer;
import unnamed.LocalSdp;
import unnamed.LocalSdpObserver;
import unnamed.MediaConstraintsUtil;
import unnamed.MediaUtils;

/**
 * Owns the WebRTC side of one MilatroCall: local audio, an optional camera track, the peer
 * connection and the senders added to it. Several fields are static, so every instance shares the
 * factory, EGL context, audio source, video source, camera capturer and executor. Whichever
 * instance set them last wins.
 */
public final class CallMediaManager {

    public final MilatroCall milatroCall;
    public final Context context;
    public final SessionListener sessionListener;

    /**
     * Offer constraints built by setupConnection or reconfigureMedia; these methods assign it only
     * when isCaller is true.
     */
    public MediaConstraints constraints;
    public PeerConnection peerConnection;
    /**
     * Senders returned by addTrack, one per local track, kept so reconfigureMedia can remove
     * exactly these from the peer connection before it adds new ones.
     */
    public final ArrayList<RtpSender> rtpSenders = new ArrayList<>();
    public VideoTrack videoTrack;
    public AudioTrack audioTrack;

    public static AudioSource audioSource;
    public static PeerConnectionFactory peerConnectionFactory;
    public final LinkedList<IceServer> iceServerConfigs;
    public MediaStream localStream;
    public static EglBase eglBase;
    public static EglBase.Context eglContext;
    /**
     * Not assigned in this class; SdpHandler reads it after a local description is applied, to
     * report its type and text through sessionListener.
     */
    public SessionDescription sessionDescription;
    public boolean closed = false;
    public boolean iceConnected = false;

    //video capturer
    public static VideoSource videoSource;
    public SurfaceTextureHelper surfaceTextureHelper;
    public static CameraVideoCapturer cameraCapturer;
    /**
     * Non-null only while one frame is being turned into a snapshot, so a frame arriving during
     * that work cannot answer the same request again.
     */
    public VideoFrame capturedFrame;
    /**
     * One-shot snapshot request: the next captured frame answers it, and the capturer observer
     * then clears it.
     */
    public CallbackListener<Bitmap> snapshotCallback;
    public MilatroCall.CaptureSessionListener captureSessionListener;
    /**
     * Set at the very start of setupConnection, before any WebRTC object exists.
     */
    public boolean initialized = false;
    /**
     * Static, so each new instance's constructor replaces it for all instances.
     */
    public static ScheduledExecutorService executor;

    /**
     * Prefers a front-facing camera. It scans every device once for front-facing ones and then
     * again for the rest, returning the first device whose capturer comes back non-null. It
     * returns null when no device yields a capturer, which includes an enumerator that lists no
     * devices.
     */
    public static CameraVideoCapturer findCapturer(CameraEnumerator enumerator) {
        String[] deviceNames = enumerator.getDeviceNames();
        for (String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);
                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }
        for (String deviceName : deviceNames) {
            if (!enumerator.isFrontFacing(deviceName)) {
                CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);
                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }
        return null;
    }

    /**
     * Stores references only and creates no WebRTC object; writing the client's executor into the
     * static field also changes it for every other instance.
     */
    public CallMediaManager(MilatroCall call, LinkedList<IceServer> iceServerConfigs, SessionListener sessionListener) {
        this.milatroCall = call;
        this.context = call.context;
        this.sessionListener = sessionListener;
        this.iceServerConfigs = iceServerConfigs;
        executor = call.client.getExecutor();
    }

    /**
     * On the caller side this ends by creating an offer whose result goes to LocalSdpObserver; the
     * callee only prepares tracks and the connection, then waits for setRemoteDescription.
     */
    public void setupConnection(boolean isCaller) {
        initialized = true;
        boolean isVideoCall = milatroCall.isVideoCall();

        // The library must be initialized before a factory is built. The EGL context created next
        // is shared by the encoder, the decoder and the capture helper, and is also handed to the
        // call when video is used.
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context.getApplicationContext()).createInitializationOptions());
        eglBase = EglBase.create();
        eglContext = eglBase.getEglBaseContext();

        DefaultVideoEncoderFactory videoEncoderFactory = new DefaultVideoEncoderFactory(eglContext, false, false);
        DefaultVideoDecoderFactory videoDecoderFactory = new DefaultVideoDecoderFactory(eglContext);

        peerConnectionFactory = PeerConnectionFactory.builder().setVideoEncoderFactory(videoEncoderFactory)
                .setVideoDecoderFactory(videoDecoderFactory).createPeerConnectionFactory();

        // All audio constraints are mandatory: echo cancellation, gain control, high-pass
        // filtering and noise suppression are switched on, and audio mirroring is switched off.
        MediaConstraints audioConstraints = new MediaConstraints();
        MediaConstraintsUtil.addConstraint("googEchoCancellation", "true", audioConstraints.mandatory);
        MediaConstraintsUtil.addConstraint("googExperimentalEchoCancellation", "true", audioConstraints.mandatory);
        MediaConstraintsUtil.addConstraint("googAutoGainControl", "true", audioConstraints.mandatory);
        MediaConstraintsUtil.addConstraint("googExperimentalAutoGainControl", "true", audioConstraints.mandatory);
        MediaConstraintsUtil.addConstraint("googHighpassFilter", "true", audioConstraints.mandatory);
        MediaConstraintsUtil.addConstraint("googNoiseSuppression", "true", audioConstraints.mandatory);
        MediaConstraintsUtil.addConstraint("googExperimentalNoiseSuppression", "true", audioConstraints.mandatory);
        MediaConstraintsUtil.addConstraint("googAudioMirroring", "false", audioConstraints.mandatory);

        // The audio source goes into a static field, and reconfigureMedia builds its new audio
        // track from it instead of creating another source.
        audioSource = peerConnectionFactory.createAudioSource(audioConstraints);
        // Stream and track ids get the current time appended, so a rebuilt stream made in a later
        // millisecond gets an id different from the one it replaces.
        localStream = peerConnectionFactory.createLocalMediaStream("ARDAMS" + System.currentTimeMillis());

        audioTrack = peerConnectionFactory.createAudioTrack("ARDAMSa0" + System.currentTimeMillis(), audioSource);
        audioTrack.setEnabled(true);
        localStream.addTrack(audioTrack);

        if (isVideoCall) {
            // Camera2 is used when the device supports it and Camera1 otherwise; either way
            // findCapturer may return null.
            cameraCapturer = Camera2Enumerator.isSupported(context.getApplicationContext()) ? findCapturer(new Camera2Enumerator(context.getApplicationContext())) : findCapturer(new Camera1Enumerator(true));
        }
        // A device where no camera yields a capturer goes on without local video.
        if (isVideoCall && cameraCapturer != null) {
            surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", eglContext);
            videoSource = peerConnectionFactory.createVideoSource(cameraCapturer.isScreencast());
            // Capture size defaults to 800x480, and a known quality overrides it. For example,
            // QUALITY_720P leads to startCapture(1280, 720, 30), while a null quality or any other
            // value keeps 800x480.
            int videoWidth = 800;
            int videoHeight = 480;
            if (milatroCall.getVideoQuality() != null) {
                switch (milatroCall.getVideoQuality()) {
                    case QUALITY_288P:
                        videoWidth = 352;
                        videoHeight = 288;
                        break;
                    case QUALITY_720P:
                        videoWidth = 1280;
                        videoHeight = 720;
                        break;
                    case QUALITY_1080P:
                        videoWidth = 1920;
                        videoHeight = 1080;
                        break;
                    default:
                        break;
                }
            }
            // Each capturer event goes to the video source first, so the track keeps getting
            // frames, and then to the optional captureSessionListener.
            cameraCapturer.initialize(surfaceTextureHelper, context, new CapturerObserver() {
                @Override
                public void onCapturerStarted(boolean success) {
                    videoSource.getCapturerObserver().onCapturerStarted(success);
                    if (captureSessionListener != null) {
                        captureSessionListener.onCapturerStarted();
                    }
                }

                @Override
                public void onCapturerStopped() {
                    videoSource.getCapturerObserver().onCapturerStopped();
                    if (captureSessionListener != null) {
                        captureSessionListener.onCapturerStopped();
                    }
                }

                @Override
                public void onFrameCaptured(VideoFrame frame) {
                    videoSource.getCapturerObserver().onFrameCaptured(frame);
                    // A snapshot converts the frame to a bitmap and compares it with a freshly
                    // created bitmap of the same size and config. An exact match counts as a blank
                    // frame and is reported as error 1; anything else is delivered. Either way the
                    // callback is then cleared, so one request gets exactly one answer.
                    if (snapshotCallback != null && capturedFrame == null) {
                        capturedFrame = frame;
                        Bitmap bitmap = MediaUtils.videoFrameToBitmap(frame);
                        if (!bitmap.sameAs(Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig()))) {
                            snapshotCallback.onSuccess(bitmap);
                        } else {
                            snapshotCallback.onError(new MilatroError(1, "Snapshot false"));
                        }
                        snapshotCallback = null;
                        capturedFrame = null;
                    }
                }
            });
            // Captures at 30 frames per second at the chosen size; the track made from this source
            // is enabled and joins the local stream.
            cameraCapturer.startCapture(videoWidth, videoHeight, 30);
            videoTrack = peerConnectionFactory.createVideoTrack("ARDAMSv0" + System.currentTimeMillis(), videoSource);
            videoTrack.setEnabled(true);
            localStream.addTrack(videoTrack);
            // The call receives eglContext only when a camera track was actually created.
            milatroCall.eglContext = eglContext;
        }
        // The call gets the stream, and the listener hears of it, before the peer connection is
        // created.
        milatroCall.localStream = localStream;
        if (milatroCall.callListener != null) {
            milatroCall.callListener.onLocalStream(milatroCall);
        }
        LocalSdpObserver localSdpObserver = new LocalSdpObserver(true, milatroCall);
        PeerConnection.Observer pcObserver = new PeerConnectionObserver(milatroCall);

        // Each configured server becomes a WebRTC IceServer carrying its url, username and
        // password; an empty list gives a configuration with no ICE servers.
        List<PeerConnection.IceServer> peerIceServers = new LinkedList<>();
        for (int i = 0; i < iceServerConfigs.size(); ++i) {
            IceServer iceServer = iceServerConfigs.get(i);
            PeerConnection.IceServer.Builder iceBuilder = PeerConnection.IceServer.builder(iceServer.url);
            iceBuilder.setUsername(iceServer.username);
            iceBuilder.setPassword(iceServer.password);
            PeerConnection.IceServer peerIceServer = iceBuilder.createIceServer();

            peerIceServers.add(peerIceServer);
        }
        PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(peerIceServers);
        // APP_TO_PHONE calls use MAXCOMPAT bundling and all other types use BALANCED. The lines
        // after this require RTCP muxing, gather candidates continually, use Unified Plan and
        // disable TCP candidates.
        if (milatroCall.getCallType() == CallType.APP_TO_PHONE) {
            rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.MAXCOMPAT;
        } else {
            rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.BALANCED;
        }
        rtcConfig.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        rtcConfig.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        rtcConfig.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;

        peerConnection = peerConnectionFactory.createPeerConnection(rtcConfig, pcObserver);

        // connected is set before any track is attached or any offer is made.
        milatroCall.connected = true;
        // Every sender uses the plain label "ARDAMS", not the timestamped id of the local stream.
        List<String> mediaStreamLabels = Collections.singletonList("ARDAMS");
        // Audio senders are added before video ones, so rtpSenders holds them in that order.
        if (!MediaUtils.isEmpty(localStream.audioTracks)) {
            List<AudioTrack> audioTracks = localStream.audioTracks;
            for (int i = 0; i < audioTracks.size(); ++i) {
                AudioTrack track = audioTracks.get(i);
                RtpSender rtpSender = peerConnection.addTrack(track, mediaStreamLabels);
                rtpSenders.add(rtpSender);
            }
        }
        if (!MediaUtils.isEmpty(localStream.videoTracks)) {
            List<VideoTrack> videoTracks = localStream.videoTracks;
            for (int i = 0; i < videoTracks.size(); ++i) {
                VideoTrack track = videoTracks.get(i);
                RtpSender rtpSender = peerConnection.addTrack(track, mediaStreamLabels);
                rtpSenders.add(rtpSender);
            }
        }
        // OfferToReceiveVideo follows isVideoCall even when no camera was found and only audio is
        // sent.
        if (isCaller) {
            constraints = new MediaConstraints();
            MediaConstraintsUtil.addConstraint("OfferToReceiveAudio", "true", constraints.mandatory);
            if (isVideoCall) {
                MediaConstraintsUtil.addConstraint("OfferToReceiveVideo", "true", constraints.mandatory);
            } else {
                MediaConstraintsUtil.addConstraint("OfferToReceiveVideo", "false", constraints.mandatory);
            }
            peerConnection.createOffer(localSdpObserver, constraints);
        }
    }

    /**
     * Runs later on the shared executor. Muting disables the current audio track rather than
     * removing it, and nothing happens if no track exists yet; reconfigureMedia reads isMute for
     * the tracks it creates.
     */
    public void setMute(boolean isMute) {
        executor.execute(() -> {
            if (audioTrack != null) {
                audioTrack.setEnabled(!isMute);
            }
        });
    }

    /**
     * Any failure is logged and swallowed, so the caller gets no signal. This covers a missing
     * "type" or "sdp" key and a null peerConnection.
     */
    public void setRemoteDescription(MilatroCall milatroCall, JSONObject sdpObject) {
        try {
            String stringType = sdpObject.getString("type");
            String sdp = sdpObject.getString("sdp");
            // The type is matched case-insensitively as a digit or a name: "0"/"offer" gives
            // OFFER, "1"/"pranswer" gives PRANSWER and "2"/"answer" gives ANSWER. Any other string
            // falls back to OFFER, and only an offer asks SdpHandler to send an answer.
            int sdpType = 1;
            if (stringType.equalsIgnoreCase("0") || stringType.equalsIgnoreCase("offer")) {
                sdpType = 1;
            } else if (stringType.equalsIgnoreCase("1") || stringType.equalsIgnoreCase("pranswer")) {
                sdpType = 2;
            } else if (stringType.equalsIgnoreCase("2") || stringType.equalsIgnoreCase("answer")) {
                sdpType = 3;
            }

            SessionDescription.Type type = SessionDescription.Type.OFFER;
            boolean sendAnswer = true;
            switch (sdpType) {
                case 1:
                    type = SessionDescription.Type.OFFER;
                    sendAnswer = true;
                    break;
                case 2:
                    type = SessionDescription.Type.PRANSWER;
                    sendAnswer = false;
                    break;
                case 3:
                    type = SessionDescription.Type.ANSWER;
                    sendAnswer = false;
                    break;
            }

            // isLocal false makes SdpHandler treat this as the remote side when the description
            // has been applied.
            SdpHandler sdpObserver = new SdpHandler(false, sendAnswer, milatroCall);
            SessionDescription sessionDesc = new SessionDescription(type, sdp);
            peerConnection.setRemoteDescription(sdpObserver, sessionDesc);
        } catch (Exception ex) {
            Logger.getLogger(CallMediaManager.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Expects the keys sdpMid, sdpMLineIndex (an int) and candidate; a missing key or a bad value
     * is logged and the candidate is dropped.
     */
    public void addIceCandidate(JSONObject candidateObject) {
        try {
            String sdpMid = candidateObject.getString("sdpMid");
            int sdpMLineIndex = candidateObject.getInt("sdpMLineIndex");
            String sdp = candidateObject.getString("candidate");

            IceCandidate iceCandidate = new IceCandidate(sdpMid, sdpMLineIndex, sdp);
            peerConnection.addIceCandidate(iceCandidate);
        } catch (Exception ex) {
            Logger.getLogger(CallMediaManager.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * The request runs on the shared executor, and the listener is called from the stats callback,
     * not on the caller's thread.
     */
    public void getStats(MilatroCall.CallStatsListener callStatsListener) {
        executor.execute(() -> peerConnection.getStats(rtcStatsReport -> {
            MilatroCall.MilatroCallStats stats = new MilatroCall.MilatroCallStats();
            // This is the local time when the report is handled, not a time taken from the report.
            stats.timeStamp = System.currentTimeMillis();
            for (Map.Entry<String, RTCStats> stateMap : rtcStatsReport.getStatsMap().entrySet()) {
                Map<String, Object> members = stateMap.getValue().getMembers();
                // Only inbound-rtp entries that carry a kind are read. Absent counters become 0,
                // and when several entries share a kind, the one iterated last overwrites the
                // earlier ones.
                if (stateMap.getValue().getType().equals("inbound-rtp") && members.containsKey("kind")) {
                    String kind = (String) members.get("kind");
                    if (kind != null) {
                        BigInteger bytesReceived = (BigInteger) members.get("bytesReceived");
                        Long packetsReceived = (Long) members.get("packetsReceived");
                        Integer packetsLost = (Integer) members.get("packetsLost");

                        if (kind.equals("audio")) {
                            stats.callBytesReceived = bytesReceived != null ? bytesReceived.longValue() : 0;
                            // packetsReceived is narrowed from long to int here.
                            stats.callPacketsReceived = packetsReceived != null ? packetsReceived.intValue() : 0;
                            stats.callPacketsLost = packetsLost != null ? packetsLost : 0;
                        }
                        if (kind.equals("video")) {
                            stats.videoBytesReceived = bytesReceived != null ? bytesReceived.longValue() : 0;
                            stats.videoPacketsReceived = packetsReceived != null ? packetsReceived.intValue() : 0;
                            stats.videoPacketsLost = packetsLost != null ? packetsLost : 0;
                        }
                    }
                }
            }
            // A report without matching entries still yields a stats object holding only the
            // timestamp.
            callStatsListener.onCallStats(stats);
        }));
    }

    /**
     * Rebuilds local media on the existing peer connection. Every recorded sender is removed, the
     * old stream is disposed, and a new stream is built from the shared static audio source. The
     * audio track starts disabled if the call is muted, unlike setupConnection, which always
     * enables it. When withVideo is true, the previous camera capture is stopped and released, a
     * camera capturer and video track are created again and the call is marked as a video call.
     * When it is false, no video track is added, so no video is sent. Only the caller renegotiates
     * with a new offer.
     */
    public void reconfigureMedia(boolean isCaller, boolean withVideo) {
        // Senders are removed while the old stream is still alive. The list is then cleared, so it
        // only ever holds the senders of the current tracks.
        milatroCall.eglContext = eglContext;
        for (int i = 0; i < rtpSenders.size(); ++i) {
            RtpSender rtpSender = rtpSenders.get(i);
            peerConnection.removeTrack(rtpSender);
        }
        rtpSenders.clear();
        localStream.dispose();

        localStream = peerConnectionFactory.createLocalMediaStream("ARDAMS" + System.currentTimeMillis());
        audioTrack = peerConnectionFactory.createAudioTrack("ARDAMSa0" + System.currentTimeMillis(), audioSource);
        audioTrack.setEnabled(!milatroCall.isMute());
        localStream.addTrack(audioTrack);

        // The old capture is stopped and an interruption is only logged, so disposal goes on
        // anyway. The helper and source fields are nulled after disposal, and the disposed
        // capturer is replaced by a new search.
        if (withVideo) {
            if (cameraCapturer != null) {
                try {
                    cameraCapturer.stopCapture();
                } catch (InterruptedException ex) {
                    Logger.getLogger(CallMediaManager.class.getName()).log(Level.SEVERE, null, ex);
                }
                cameraCapturer.dispose();
            }
            if (surfaceTextureHelper != null) {
                surfaceTextureHelper.dispose();
                surfaceTextureHelper = null;
            }
            if (videoSource != null) {
                videoSource.dispose();
                videoSource = null;
            }
            // If no camera yields a capturer now, cameraCapturer becomes null and the rebuilt
            // stream carries audio only, with the video-call flag left as it was.
            cameraCapturer = Camera2Enumerator.isSupported(context.getApplicationContext()) ? findCapturer(new Camera2Enumerator(context.getApplicationContext())) : findCapturer(new Camera1Enumerator(true));
        }
        if (withVideo && cameraCapturer != null) {
            surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", eglContext);
            videoSource = peerConnectionFactory.createVideoSource(cameraCapturer.isScreencast());
            // Same size selection as setupConnection; for example, QUALITY_288P gives 352x288.
            int videoWidth = 800;
            int videoHeight = 480;
            if (milatroCall.getVideoQuality() != null) {
                switch (milatroCall.getVideoQuality()) {
                    case QUALITY_288P:
                        videoWidth = 352;
                        videoHeight = 288;
                        break;
                    case QUALITY_720P:
                        videoWidth = 1280;
                        videoHeight = 720;
                        break;
                    case QUALITY_1080P:
                        videoWidth = 1920;
                        videoHeight = 1080;
                        break;
                    default:
                        break;
                }
            }
            // Same event forwarding and one-shot snapshot handling as the observer in
            // setupConnection.
            cameraCapturer.initialize(surfaceTextureHelper, context, new CapturerObserver() {
                @Override
                public void onCapturerStarted(boolean success) {
                    videoSource.getCapturerObserver().onCapturerStarted(success);
                    if (captureSessionListener != null) {
                        captureSessionListener.onCapturerStarted();
                    }
                }

                @Override
                public void onCapturerStopped() {
                    videoSource.getCapturerObserver().onCapturerStopped();
                    if (captureSessionListener != null) {
                        captureSessionListener.onCapturerStopped();
                    }
                }

                @Override
                public void onFrameCaptured(VideoFrame frame) {
                    videoSource.getCapturerObserver().onFrameCaptured(frame);
                    if (snapshotCallback != null && capturedFrame == null) {
                        capturedFrame = frame;
                        Bitmap bitmap = MediaUtils.videoFrameToBitmap(frame);
                        if (!bitmap.sameAs(Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig()))) {
                            snapshotCallback.onSuccess(bitmap);
                        } else {
                            snapshotCallback.onError(new MilatroError(1, "Snapshot false"));
                        }
                        snapshotCallback = null;
                        capturedFrame = null;
                    }
                }
            });
            cameraCapturer.startCapture(videoWidth, videoHeight, 30);
            videoTrack = peerConnectionFactory.createVideoTrack("ARDAMSv0" + System.currentTimeMillis(), videoSource);
            videoTrack.setEnabled(true);
            localStream.addTrack(videoTrack);

            // Reached only when a camera track was actually created.
            milatroCall.setVideoCall(true);
        }
        milatroCall.localStream = localStream;

        List<String> mediaStreamLabels = Collections.singletonList("ARDAMS");
        if (!MediaUtils.isEmpty(localStream.audioTracks)) {
            List<AudioTrack> audioTracks = localStream.audioTracks;
            for (int i = 0; i < audioTracks.size(); ++i) {
                AudioTrack track = audioTracks.get(i);
                RtpSender rtpSender = peerConnection.addTrack(track, mediaStreamLabels);
                rtpSenders.add(rtpSender);
            }
        }
        if (!MediaUtils.isEmpty(localStream.videoTracks)) {
            List<VideoTrack> videoTracks = localStream.videoTracks;
            for (int i = 0; i < videoTracks.size(); ++i) {
                VideoTrack track = videoTracks.get(i);
                RtpSender rtpSender = peerConnection.addTrack(track, mediaStreamLabels);
                rtpSenders.add(rtpSender);
            }
        }
        // Unlike setupConnection, the listener is told only after the new senders are attached.
        if (milatroCall.callListener != null) {
            milatroCall.callListener.onLocalStream(milatroCall);
        }

        if (isCaller) {
            constraints = new MediaConstraints();
            MediaConstraintsUtil.addConstraint("OfferToReceiveAudio", "true", constraints.mandatory);
            // Video reception in this offer follows withVideo, not isVideoCall.
            if (withVideo) {
                MediaConstraintsUtil.addConstraint("OfferToReceiveVideo", "true", constraints.mandatory);
            } else {
                MediaConstraintsUtil.addConstraint("OfferToReceiveVideo", "false", constraints.mandatory);
            }
            // Each renegotiation offer gets its own LocalSdpObserver.
            peerConnection.createOffer(new LocalSdpObserver(true, milatroCall), constraints);
        }
    }

    /**
     * Queued on the shared executor; SdpHandler calls this once a remote offer has been applied.
     */
    public void createAnswer(LocalSdpObserver sdpObserver, MediaConstraints mediaConstraints) {
        executor.execute(() -> peerConnection.createAnswer(sdpObserver, mediaConstraints));
    }

    /**
     * SdpHandler calls onLocalSdp on it, passing a numeric type of 1, 2 or 3 for offer, pranswer
     * or answer.
     */
    public interface SessionListener {
        void onLocalSdp(LocalSdp description);

        void onLocalIceCandidate(IceCandidateData iceCandidate);

        void onCallState(int state);

        void onAddStream(MediaStream mediaStream);
    }
}
