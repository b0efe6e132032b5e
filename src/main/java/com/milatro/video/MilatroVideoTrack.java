/*
 * Wraps one WebRTC media track in a room, either local (owning its capturer and sources) or
 * remote. publish or subscribe builds a PeerConnection from MilatroVideo.iceServers and starts an
 * offer whose result goes to VideoOfferObserver, while PeerConnectionObserver receives this
 * track's connection events. ICE candidates that arrive before both session descriptions are set
 * wait in pendingIceCandidates and are flushed by queueIceCandidate once both flags are true.
 * Renderers are created by getView or getView2 and must exist before the matching renderView call
 * binds a track to them. release removes the track from its room's map and disposes of everything
 * it holds.
 */
package com.milatro.video;

import android.content.Context;
import android.graphics.Bitmap;

import com.milatro.MilatroClient;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

import unnamed.CallbackRegistry;
import unnamed.ErrorNotifier;
import unnamed.EventType;
import unnamed.IceCandidateData;
import unnamed.IceServer;
import unnamed.MediaConstraintsUtil;
import unnamed.MediaUtils;
import unnamed.Packet;
import unnamed.PacketHelper;
import unnamed.PacketSendThread;
import unnamed.VideoOfferObserver;

/**
 * Fields are public and no constructor fills them, so each method relies on the fields it reads
 * having been set beforehand.
 */
public class MilatroVideoTrack {

    /**
     * Server-side id, sent as serverTrackId in enable/disable packets and used as a key in the
     * room's videoTracks map; it may still be null, which release checks.
     */
    public String trackId;
    public String roomId;
    /**
     * Second key under which the track may sit in the room's videoTracks map; release removes the
     * entry under both keys.
     */
    public String localId;
    public String sessionId;
    public String userId;
    /**
     * Together with videoEnabled, this decides the OfferToReceiveAudio and OfferToReceiveVideo
     * constraints in createConnection; the live tracks are toggled by mute and enableVideo
     * instead.
     */
    public boolean audioEnabled = true;
    public boolean videoEnabled = true;
    public boolean screenCapture = false;
    public boolean player = false;
    /**
     * An empty name means the device lacks that camera. switchCamera targets the name of the
     * inactive camera, and when switching is disabled it reports which names are empty.
     */
    public String frontCameraName = "";
    public String rearCameraName = "";
    /**
     * Flipped only after a successful switch in switchCamera(StatusListener), so it decides which
     * name to pass on the next switch.
     */
    public boolean frontCameraActive = true;
    public boolean released;

    /**
     * Holds candidates that arrive before both session descriptions are set; queueIceCandidate
     * drains them in arrival order.
     */
    public final LinkedBlockingQueue<IceCandidateData> pendingIceCandidates = new LinkedBlockingQueue<>();

    public MilatroClient client;
    public WebRtcManager webRtcHelper;
    /**
     * For remote tracks, renderView binds this stream's first video track. createConnection also
     * reads it when publishing, so it must be non-null then.
     */
    public MediaStream remoteStream;

    public PeerConnection peerConnection;
    /**
     * Both this flag and localDescriptionSet must be true before queueIceCandidate hands
     * candidates to the connection.
     */
    public boolean remoteDescriptionSet;
    public boolean localDescriptionSet;
    public Listener listener;

    public AudioTrack audioTrack;
    public VideoTrack videoTrack;
    public SurfaceViewRenderer surfaceRenderer;
    public TextureViewRenderer textureRenderer;

    /**
     * Chooses which track renderView binds and whether release disposes of the capturer and
     * sources.
     */
    public boolean local;
    // local tracks
    public AudioSource audioSource;
    public VideoSource videoSource;
    public VideoCapturer videoCapturer;
    public SurfaceTextureHelper surfaceTextureHelper;
    public TrackType trackType = TrackType.CAMERA;

    public CaptureSessionListener captureSessionListener;

    /**
     * When false, switchCamera(StatusListener) does not switch and only reports which camera is
     * missing.
     */
    public boolean cameraSwitchable = true;

    public enum TrackType {
        CAMERA(0),
        SCREEN(1),
        PLAYER(2);

        private final short value;

        TrackType(int value) {
            this.value = (short) value;
        }

        public short getValue() {
            return value;
        }
    }

    public enum MediaState {
        CONNECTED(0),
        DISCONNECTED(1);

        private final short value;

        MediaState(int value) {
            this.value = (short) value;
        }

        public short getValue() {
            return value;
        }
    }

    /**
     * These codes go out as mediaType in enable/disable packets: 1 for audio, 2 for video.
     */
    public enum MediaType {
        AUDIO(1),
        VIDEO(2);

        private final short value;

        MediaType(int value) {
            this.value = (short) value;
        }

        public short getValue() {
            return value;
        }

        /**
         * Any value other than 2 maps to AUDIO, so unknown codes such as 0 or 3 read as audio.
         */
        public static MediaType getType(int value) {
            if (value == 2) {
                return VIDEO;
            }
            return AUDIO;
        }
    }

    /**
     * Audio and video start on and screen capture off; videoDimensions stays null until set.
     */
    public static class Options {

        private boolean audio = true;
        private boolean video = true;
        private boolean screen = false;
        private VideoDimensions videoDimensions;

        public boolean audioEnabled() {
            return audio;
        }

        public void audio(boolean audio) {
            this.audio = audio;
        }

        public boolean videoEnabled() {
            return video;
        }

        public void video(boolean video) {
            this.video = video;
        }

        public boolean isScreenCapture() {
            return screen;
        }

        public void screen(boolean screen) {
            this.screen = screen;
        }

        public VideoDimensions getVideoDimensions() {
            return videoDimensions;
        }

        /**
         * Set video dimensions for your video track.
         *
         * @param videoDimensions {@link com.milatro.video.VideoDimensions}
         */
        public void videoDimensions(VideoDimensions videoDimensions) {
            this.videoDimensions = videoDimensions;
        }
    }

    public interface Listener {
        void onMediaAvailable();

        void onMediaStateChange(MediaState mediaState);
    }

    public interface CaptureSessionListener {

        void onCapturerStarted(TrackType trackType);

        void onCapturerStopped(TrackType trackType);
    }

    public String getId() {
        return trackId;
    }

    public boolean audioEnabled() {
        return audioEnabled;
    }

    public boolean videoEnabled() {
        return videoEnabled;
    }

    public boolean isScreenCapture() {
        return screenCapture;
    }

    public String getUserId() {
        return userId;
    }

    public String getRoomId() {
        return roomId;
    }

    public String getLocalId() {
        return localId;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public boolean isLocal() {
        return local;
    }

    public TrackType getTrackType() {
        return trackType;
    }

    public void setCaptureSessionListener(CaptureSessionListener captureSessionListener) {
        this.captureSessionListener = captureSessionListener;
    }

    /**
     * Each resource is disposed and its field nulled, so a second call skips whatever is already
     * gone. The order is room entry, connection, both renderers, and then, only for local tracks,
     * the audio source, capturer, texture helper and video source.
     */
    public void release() {
        // release all resource
        // A remote track that was never subscribed has no localId, and a local track whose
        // publish reply never came has no roomId or trackId; the maps take no null key.
        if (client != null && roomId != null) {
            MilatroRoom room = client.roomMap.get(roomId);
            if (room != null) {
                if (trackId != null) room.videoTracks.remove(trackId);
                if (localId != null) room.videoTracks.remove(localId);
            }
        }
        if (peerConnection != null) {
            peerConnection.dispose();
            peerConnection = null;
        }

        if (surfaceRenderer != null) {
            surfaceRenderer.release();
            surfaceRenderer = null;
        }

        if (textureRenderer != null) {
            textureRenderer.release();
            textureRenderer = null;
        }

        if (local) {
            if (audioSource != null) {
                audioSource.dispose();
                audioSource = null;
            }

            // stopCapture may throw; the failure is logged and the capturer is still disposed and
            // cleared.
            if (videoCapturer != null) {
                try {
                    videoCapturer.stopCapture();
                } catch (Exception e) {
                    Logger.getLogger(MilatroVideoTrack.class.getName()).log(Level.SEVERE, null, e);
                }
                videoCapturer.dispose();
                videoCapturer = null;
            }

            if (surfaceTextureHelper != null) {
                surfaceTextureHelper.dispose();
                surfaceTextureHelper = null;
            }

            if (videoSource != null) {
                videoSource.dispose();
                videoSource = null;
            }
        }
    }

    /**
     * The renderer is created once and the same instance is returned later; renderView draws into
     * this field, so call this first.
     */
    public SurfaceViewRenderer getView(Context context) {
        if (surfaceRenderer == null) {
            surfaceRenderer = new SurfaceViewRenderer(context);
        }
        return surfaceRenderer;
    }

    /**
     * The texture renderer is created once and the same instance is returned later; renderView2
     * uses this field without a null check, so call this first.
     */
    public TextureViewRenderer getView2(Context context) {
        if (textureRenderer == null) {
            textureRenderer = new TextureViewRenderer(context);
        }
        return textureRenderer;
    }

    public void renderView(boolean mirror) {
        renderView(mirror, RendererCommon.ScalingType.SCALE_ASPECT_FIT, null);
    }

    public void renderView(boolean mirror, RendererCommon.RendererEvents rendererEvents) {
        renderView(mirror, RendererCommon.ScalingType.SCALE_ASPECT_FIT, rendererEvents);
    }

    public void renderView(boolean mirror, RendererCommon.ScalingType type) {
        renderView(mirror, type, null);
    }

    /**
     * A local track binds its own videoTrack. A remote track binds only the first video track of
     * remoteStream and does nothing when there is none. The shorter overloads default to
     * aspect-fit scaling and no events.
     */
    public void renderView(boolean mirror, RendererCommon.ScalingType type, RendererCommon.RendererEvents rendererEvents) {
        if (local) {
            WebRtcManager.bindRenderer(videoTrack, surfaceRenderer, mirror, type, rendererEvents);
        } else {
            if (remoteStream != null && remoteStream.videoTracks != null && !remoteStream.videoTracks.isEmpty()) {
                WebRtcManager.bindRenderer(remoteStream.videoTracks.get(0), surfaceRenderer, mirror, type, rendererEvents);
            }
        }
    }

    public void renderView2() {
        renderView2(RendererCommon.ScalingType.SCALE_ASPECT_FIT, null);
    }

    public void renderView2(RendererCommon.RendererEvents rendererEvents) {
        renderView2(RendererCommon.ScalingType.SCALE_ASPECT_FIT, rendererEvents);
    }

    public void renderView2(RendererCommon.ScalingType type) {
        renderView2(type, null);
    }

    /**
     * The texture renderer is released and reinitialised with the shared EGL context before it is
     * added as a sink, so each call starts the renderer afresh. A null type skips setScalingType,
     * and a remote track without video tracks leaves the renderer untouched.
     */
    public void renderView2(RendererCommon.ScalingType type, RendererCommon.RendererEvents rendererEvents) {
        if (local) {
            TextureViewRenderer renderer = textureRenderer;
            renderer.release();
            renderer.setEnableHardwareScaler(true);
            renderer.init(WebRtcManager.eglContext, rendererEvents);
            if (type != null) {
                switch (type) {
                    case SCALE_ASPECT_FIT:
                        renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                        break;
                    case SCALE_ASPECT_FILL:
                        renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                        break;
                    case SCALE_ASPECT_BALANCED:
                        renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_BALANCED);
                        break;
                }
            }
            videoTrack.addSink(renderer);
        } else {
            if (remoteStream != null && remoteStream.videoTracks != null && !remoteStream.videoTracks.isEmpty()) {
                VideoTrack track = remoteStream.videoTracks.get(0);
                TextureViewRenderer renderer = textureRenderer;
                renderer.release();
                renderer.setEnableHardwareScaler(true);
                renderer.init(WebRtcManager.eglContext, rendererEvents);
                if (type != null) {
                    switch (type) {
                        case SCALE_ASPECT_FIT:
                            renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                            break;
                        case SCALE_ASPECT_FILL:
                            renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                            break;
                        case SCALE_ASPECT_BALANCED:
                            renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_BALANCED);
                            break;
                    }
                }
                track.addSink(renderer);
            }
        }
    }

    /**
     * Disables the audio track when mute is true and does nothing if no track exists. The server
     * is informed separately, through sendAudioEnableNotification.
     */
    public void mute(boolean mute) {
        if (audioTrack != null) {
            audioTrack.setEnabled(!mute);
        }
    }

    public void enableVideo(boolean enable) {
        if (videoTrack != null) {
            videoTrack.setEnabled(enable);
        }
    }

    /**
     * Switches to the camera that is not active: with frontCameraActive true, rearCameraName is
     * passed. Nothing happens and no callback fires when the capturer is not a
     * CameraVideoCapturer.
     */
    public void switchCamera(final StatusListener listener) {
        if (cameraSwitchable) {
            if (videoCapturer != null && videoCapturer instanceof CameraVideoCapturer) {
                CameraVideoCapturer cameraVideoCapturer = (CameraVideoCapturer) videoCapturer;
                String deviceName;
                if (frontCameraActive) {
                    deviceName = rearCameraName;
                } else {
                    deviceName = frontCameraName;
                }
                cameraVideoCapturer.switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
                    @Override
                    public void onCameraSwitchDone(boolean isFrontCamera) {
                        // The flag is toggled rather than set from isFrontCamera, which keeps it
                        // in step with the names used to pick the next device.
                        frontCameraActive = !frontCameraActive;
                        if (listener != null) {
                            listener.onSuccess();
                        }
                    }

                    @Override
                    public void onCameraSwitchError(String errorDescription) {
                        if (listener != null) {
                            ErrorNotifier.notifyError(-1, errorDescription, listener);
                        }
                    }
                }, deviceName);
            }
        } else {
            // The checks run in order, so when both names are empty only the no-cameras error is
            // sent; when both names are present, no callback fires at all.
            if (MediaUtils.isEmpty(frontCameraName) && MediaUtils.isEmpty(rearCameraName)) {
                ErrorNotifier.notifyError(-1, "The device does not have any cameras", listener);
            } else if (MediaUtils.isEmpty(rearCameraName)) {
                ErrorNotifier.notifyError(-1, "The device does not have a rear camera", listener);
            } else if (MediaUtils.isEmpty(frontCameraName)) {
                ErrorNotifier.notifyError(-1, "The device does not have a front camera", listener);
            }
        }
    }

    /**
     * The request id is taken under the shared lock so concurrent requests get distinct ids; the
     * listener is stored under that id for the server reply. The packet is dropped if no send
     * thread exists, and any stored listener then stays registered.
     */
    public void sendAudioEnableNotification(boolean enable, StatusListener listener) {
        int requestId;
        synchronized (CallbackRegistry.lock) {
            requestId = ++CallbackRegistry.requestCounter;
        }
        if (listener != null) {
            CallbackRegistry.statusListeners.put(requestId, listener);
        }
        Packet packet = new Packet(EventType.VIDEO_ROOM_ENABLE_DISABLE_AUDIO_VIDEO);
        PacketHelper.putRequestFields(requestId, packet, "requestId", "roomId", roomId);
        packet.put("mediaType", MediaType.AUDIO.getValue());
        packet.put("enable", enable);
        packet.put("serverTrackId", trackId);
        // client is read without a null check, so the track must have a client before this call.
        PacketSendThread sendThread = client.packetSendThread;
        if (sendThread != null) {
            sendThread.enqueue(packet);
        }
    }

    /**
     * Follows the same flow as the audio variant with mediaType 2. roomId and trackId are sent as
     * they are, so both should be assigned first.
     */
    public void sendVideoEnableNotification(boolean enable, StatusListener listener) {
        int requestId;
        synchronized (CallbackRegistry.lock) {
            requestId = ++CallbackRegistry.requestCounter;
        }
        if (listener != null) {
            CallbackRegistry.statusListeners.put(requestId, listener);
        }
        Packet packet = new Packet(EventType.VIDEO_ROOM_ENABLE_DISABLE_AUDIO_VIDEO);
        PacketHelper.putRequestFields(requestId, packet, "requestId", "roomId", roomId);
        packet.put("mediaType", MediaType.VIDEO.getValue());
        packet.put("enable", enable);
        packet.put("serverTrackId", trackId);
        PacketSendThread sendThread = client.packetSendThread;
        if (sendThread != null) {
            sendThread.enqueue(packet);
        }
    }

    /**
     * Switches to the given camera id without updating frontCameraActive. No callback fires when
     * the capturer is not a CameraVideoCapturer.
     */
    public void switchCamera(final StatusListener listener, String cameraId) {
        if (videoCapturer != null && videoCapturer instanceof CameraVideoCapturer) {
            CameraVideoCapturer cameraVideoCapturer = (CameraVideoCapturer) videoCapturer;
            cameraVideoCapturer.switchCamera(new SwitchCameraListener(listener), cameraId);
        }
    }

    public void publish(Context context) {
        createConnection(context, true);
    }

    public void subscribe(Context context) {
        createConnection(context, false);
    }

    /**
     * Each configured ICE server becomes a PeerConnection.IceServer with its username and
     * password. Creation goes through the static factory while holding the shared WebRtcManager's
     * lock.
     */
    public final void createConnection(Context context, boolean addStream) {
        // Step 1: create peerConnection
        List<PeerConnection.IceServer> iceServerList = new LinkedList<>();
        for (int i = 0; i < MilatroVideo.iceServers.size(); i++) {
            IceServer iceServer = MilatroVideo.iceServers.get(i);
            PeerConnection.IceServer.Builder iceServerBuilder = PeerConnection.IceServer.builder(iceServer.url);
            iceServerBuilder.setUsername(iceServer.username);
            iceServerBuilder.setPassword(iceServer.password);
            iceServerList.add(iceServerBuilder.createIceServer());
        }

        PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(iceServerList);
        // Unified plan with RTCP muxing required. TCP candidates are disabled, and gathering
        // continues after the first pass, so later candidates still reach the observer.
        rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.BALANCED;
        rtcConfig.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        rtcConfig.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;
        rtcConfig.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;

        webRtcHelper = WebRtcManager.getInstance(context);
        PeerConnectionObserver observer = new PeerConnectionObserver(this);
        synchronized (webRtcHelper) {
            peerConnection = WebRtcManager.peerConnectionFactory.createPeerConnection(rtcConfig, observer);
        }

        // Step 2: when publishing, add the local tracks
        if (addStream) {
            // Every added track goes under this single stream id.
            List<String> streamIds = Collections.singletonList("ARDAMS");
            // The tracks to send come from remoteStream, which therefore must be set before
            // publishing; empty lists add nothing.
            if (!MediaUtils.isEmpty(remoteStream.audioTracks)) {
                for (AudioTrack track : remoteStream.audioTracks) {
                    peerConnection.addTrack(track, streamIds);
                }
            }
            if (!MediaUtils.isEmpty(remoteStream.videoTracks)) {
                for (VideoTrack track : remoteStream.videoTracks) {
                    peerConnection.addTrack(track, streamIds);
                }
            }
        }

        // Step 3: create offer
        MediaConstraints constraints = new MediaConstraints();
        if (audioEnabled) {
            MediaConstraintsUtil.addConstraint("OfferToReceiveAudio", "true", constraints.mandatory);
        } else {
            MediaConstraintsUtil.addConstraint("OfferToReceiveAudio", "false", constraints.mandatory);
        }
        // Screen capture requests video even when videoEnabled is false.
        if (videoEnabled || screenCapture) {
            MediaConstraintsUtil.addConstraint("OfferToReceiveVideo", "true", constraints.mandatory);
        } else {
            MediaConstraintsUtil.addConstraint("OfferToReceiveVideo", "false", constraints.mandatory);
        }
        // VideoOfferObserver receives the offer result and holds this track.
        peerConnection.createOffer(new VideoOfferObserver(this, true), constraints);
    }

    /**
     * This method shares the instance lock with addIceCandidate, so a flush and a new arrival
     * cannot interleave. Example: two candidates arrive early and are queued; a third that arrives
     * after both flags are true adds the first two and then itself, keeping arrival order.
     */
    public final synchronized void queueIceCandidate(IceCandidateData candidateData) {
        // candidates are held back until both descriptions are set
        if (remoteDescriptionSet && localDescriptionSet) {
            while (!pendingIceCandidates.isEmpty()) {
                IceCandidateData pending = pendingIceCandidates.poll();
                if (pending != null) {
                    addIceCandidate(pending);
                }
            }
            addIceCandidate(candidateData);
            return;
        }

        pendingIceCandidates.add(candidateData);
    }

    /**
     * Builds the WebRTC candidate from its mid, line index and SDP. peerConnection must already
     * exist, so this is valid only after createConnection.
     */
    public final synchronized void addIceCandidate(IceCandidateData candidateData) {
        IceCandidate iceCandidate = new IceCandidate(
                candidateData.sdpMid,
                candidateData.sdpMLineIndex,
                candidateData.sdp
        );
        peerConnection.addIceCandidate(iceCandidate);
    }

    /**
     * Only stores the callback on the WebRtcManager and captures nothing here. The call is ignored
     * before createConnection sets webRtcHelper.
     */
    public void snapshotLocal(CallbackListener<Bitmap> captureCallback) {
        if (webRtcHelper != null) {
            webRtcHelper.captureCallback = captureCallback;
        }
    }

    /**
     * Like snapshotLocal, this only stores the callback and is ignored until createConnection has
     * set webRtcHelper.
     */
    public void snapshotScreen(CallbackListener<Bitmap> snapshotCallback) {
        if (webRtcHelper != null) {
            webRtcHelper.snapshotCallback = snapshotCallback;
        }
    }
}
