/*
 * Joins rooms and builds local media for calls on top of a shared WebRtcManager. connect registers
 * a room under a fresh request id and queues a join packet, while createLocalVideoTrack checks
 * permissions and builds audio and camera tracks from the shared peer connection factory.
 * setupCallMedia ties these together for a MilatroCall2: it maps the call's quality to capture
 * dimensions, creates the local track, and joins the room named by call.extra. On room events it
 * publishes local and screen tracks, subscribes to remote ones, forwards media changes and ends
 * the call on error. release disposes the room's tracks and the static WebRtcManager objects that
 * every track shares.
 */
package com.milatro.video;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.milatro.MilatroClient;
import com.milatro.call.CallMediaManager;
import com.milatro.call.MilatroCall2;
import com.milatro.call.VideoQuality;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.listener.MilatroRoomListener;

import java.util.ArrayList;
import java.util.LinkedList;

import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

import unnamed.CallbackRegistry;
import unnamed.ErrorNotifier;
import unnamed.EventType;
import unnamed.IceServer;
import unnamed.MediaConstraintsUtil;
import unnamed.MediaUtils;
import unnamed.Packet;
import unnamed.PacketHelper;
import unnamed.PacketSendThread;

/**
 * Static entry points that join a room, build local media tracks, release the shared WebRTC
 * objects, and attach a MilatroCall2 to a room.
 */
public class MilatroVideo {

    /**
     * Filled from the login reply; every track's peer connection is built with these servers.
     */
    public static LinkedList<IceServer> iceServers = new LinkedList<>();

    /**
     * Returns the room at once, still CONNECTING, without waiting for the join. The room goes into
     * client.roomRequestMap under the same id that is written into the packet, and this happens
     * before the packet is queued.
     */
    public static MilatroRoom connect(final MilatroClient client, String roomToken, MilatroRoomListener listener) {
        MilatroRoom room = new MilatroRoom(client);
        room.setListener(listener);
        room.state = MilatroRoom.State.CONNECTING;

        // Take the next request id
        int requestId;
        // The counter is shared, so incrementing it under CallbackRegistry.lock gives concurrent
        // callers distinct ids; because of the pre-increment, a counter at 0 yields 1.
        synchronized (CallbackRegistry.lock) {
            requestId = ++CallbackRegistry.requestCounter;
        }
        client.roomRequestMap.put(requestId, room);
        Packet packet = new Packet(EventType.VIDEO_ENDPOINT_JOIN_ROOM);
        PacketHelper.putRequestFields(requestId, packet, "requestId", "roomToken", roomToken);
        PacketSendThread sendThread = client.packetSendThread;
        // With no send thread the packet is not sent, yet the room is still returned and stays in
        // roomRequestMap.
        if (sendThread != null) {
            sendThread.enqueue(packet);
        }
        return room;
    }

    /**
     * Substitutes default Options for null, which the four-argument overload does not do because
     * it reads options directly; no capture-session listener is attached.
     */
    public static MilatroVideoTrack createLocalVideoTrack(Context context, MilatroVideoTrack.Options options, StatusListener listener) {
        if (options == null) {
            options = new MilatroVideoTrack.Options();
        }
        return createLocalVideoTrack(context, options, null, listener);
    }

    /**
     * When a requested medium lacks its runtime permission, this returns null and reports error -1
     * if statusListener is given. Camera is checked before microphone, so a request missing both
     * reports once. A device with no usable camera is not an error: the track comes back without
     * video, and onSuccess is still called.
     */
    public static MilatroVideoTrack createLocalVideoTrack(Context context, final MilatroVideoTrack.Options options, MilatroVideoTrack.CaptureSessionListener listener, StatusListener statusListener) {
        if (options.videoEnabled() && ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (statusListener != null) {
                ErrorNotifier.notifyError(-1, "Permission is not granted", statusListener);
            }
            return null;
        } else if (options.audioEnabled() && ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            if (statusListener != null) {
                ErrorNotifier.notifyError(-1, "Permission is not granted", statusListener);
            }
            return null;
        } else {
            // Flags are copied from options before any media is built, so videoEnabled stays true
            // even when no capturer is found later.
            final MilatroVideoTrack track = new MilatroVideoTrack();
            track.local = true;
            track.audioEnabled = options.audioEnabled();
            track.videoEnabled = options.videoEnabled();
            track.screenCapture = options.isScreenCapture();
            track.setCaptureSessionListener(listener);
            // Every track uses the static peerConnectionFactory and eglContext of this shared
            // manager, and release clears them.
            final WebRtcManager webRtcManager = WebRtcManager.getInstance(context);
            track.webRtcHelper = webRtcManager;
            webRtcManager.getClass();
            // All audio constraints are mandatory. They take effect only when audio is enabled,
            // because the audio source that uses them is created only in that case.
            MediaConstraints audioConstraints = new MediaConstraints();
            MediaConstraintsUtil.addConstraint("googEchoCancellation", "true", audioConstraints.mandatory);
            MediaConstraintsUtil.addConstraint("googExperimentalEchoCancellation", "true", audioConstraints.mandatory);
            MediaConstraintsUtil.addConstraint("googAutoGainControl", "true", audioConstraints.mandatory);
            MediaConstraintsUtil.addConstraint("googExperimentalAutoGainControl", "true", audioConstraints.mandatory);
            MediaConstraintsUtil.addConstraint("googHighpassFilter", "true", audioConstraints.mandatory);
            MediaConstraintsUtil.addConstraint("googNoiseSuppression", "true", audioConstraints.mandatory);
            MediaConstraintsUtil.addConstraint("googExperimentalNoiseSuppression", "true", audioConstraints.mandatory);
            MediaConstraintsUtil.addConstraint("googAudioMirroring", "false", audioConstraints.mandatory);
            // Stream and track labels end in the current time in milliseconds, so labels created
            // in different milliseconds differ.
            MediaStream stream = WebRtcManager.peerConnectionFactory.createLocalMediaStream("ARDAMS" + System.currentTimeMillis());
            track.remoteStream = stream;
            if (options.audioEnabled()) {
                AudioSource audioSource = WebRtcManager.peerConnectionFactory.createAudioSource(audioConstraints);
                AudioTrack audioTrack = WebRtcManager.peerConnectionFactory.createAudioTrack("ARDAMSa0" + System.currentTimeMillis(), audioSource);
                track.audioTrack = audioTrack;
                track.audioSource = audioSource;
                stream.addTrack(audioTrack);
            }
            if (options.videoEnabled()) {
                VideoCapturer videoCapturer;
                // Camera2 is used when the application context supports it and Camera1 otherwise;
                // findCapturer picks the device from that enumerator.
                if (Camera2Enumerator.isSupported(context.getApplicationContext())) {
                    videoCapturer = CallMediaManager.findCapturer(new Camera2Enumerator(context.getApplicationContext()));
                } else {
                    videoCapturer = CallMediaManager.findCapturer(new Camera1Enumerator(true));
                }
                // A device where no camera yields a capturer gets a track without video.
                if (videoCapturer != null) {
                    SurfaceTextureHelper captureSurfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", WebRtcManager.eglContext);
                    VideoSource videoSource = WebRtcManager.peerConnectionFactory.createVideoSource(videoCapturer.isScreencast());
                    // Defaults are 800x480 at 30 fps. Dimensions in options replace only width and
                    // height, never the frame rate. For example, QUALITY_720P in setupCallMedia
                    // supplies HD_720P_VIDEO_DIMENSIONS in place of 800 and 480.
                    int width = 800;
                    int height = 480;
                    if (options.getVideoDimensions() != null) {
                        width = options.getVideoDimensions().width;
                        height = options.getVideoDimensions().height;
                    }
                    // The SnapshotCapturer, built from the manager, the video source and the
                    // track, is the capturer's observer; initialize has to run before
                    // startCapture.
                    videoCapturer.initialize(captureSurfaceTextureHelper, context, new SnapshotCapturer(webRtcManager, videoSource, track));
                    videoCapturer.startCapture(width, height, 30);
                    VideoTrack videoTrack = WebRtcManager.peerConnectionFactory.createVideoTrack("ARDAMSv0" + System.currentTimeMillis(), videoSource);
                    track.videoTrack = videoTrack;
                    track.videoSource = videoSource;
                    track.videoCapturer = videoCapturer;
                    track.surfaceTextureHelper = captureSurfaceTextureHelper;
                    stream.addTrack(videoTrack);
                }
            }
            // This second enumerator is built from the given context, not the application context,
            // and only looks up front and rear camera names. It runs even when video is disabled.
            CameraEnumerator enumerator = null;
            if (Camera2Enumerator.isSupported(context)) {
                enumerator = new Camera2Enumerator(context);
            } else {
                enumerator = new Camera1Enumerator();
            }
            String[] deviceNames = enumerator.getDeviceNames();
            // Each loop keeps the first matching name, so with two front cameras the first one
            // listed wins; an empty list leaves both fields as they were.
            if (deviceNames.length > 0) {
                for (String deviceName : deviceNames) {
                    if (enumerator.isFrontFacing(deviceName)) {
                        track.frontCameraName = deviceName;
                        break;
                    }
                }
                for (String deviceName : deviceNames) {
                    if (enumerator.isBackFacing(deviceName)) {
                        track.rearCameraName = deviceName;
                        break;
                    }
                }
            }
            // Switching is offered only when both a front name and a rear name were found.
            track.cameraSwitchable = !MediaUtils.isEmpty(track.frontCameraName) && !MediaUtils.isEmpty(track.rearCameraName);
            // The device id and the creation time in milliseconds, joined by a hyphen.
            track.localId = MediaUtils.getDeviceId(context) + "-" + System.currentTimeMillis();
            if (statusListener != null) {
                statusListener.onSuccess();
            }
            return track;
        }
    }

    /**
     * Takes the context from room.client, so room must not be null here, unlike in the
     * two-argument overload.
     */
    public static void release(MilatroRoom room) {
        release(room.client.context, room);
    }

    /**
     * The factory, EGL base and instance are static, so tearing them down affects every user of
     * WebRtcManager, not only this room. A null room skips the track release but still disposes
     * the shared objects.
     */
    public static void release(Context context, MilatroRoom room) {
        if (room != null) {
            // Looping over a copy keeps the iteration apart from any change that track.release()
            // makes to videoTracks; the map is cleared after the loop.
            ArrayList<MilatroVideoTrack> tracks = new ArrayList<>(room.videoTracks.values());
            for (int i = 0; i < tracks.size(); i++) {
                tracks.get(i).release();
            }
            room.videoTracks.clear();
        }
        WebRtcManager webRtcManager = WebRtcManager.getInstance(context);
        synchronized (webRtcManager) {
            if (WebRtcManager.peerConnectionFactory != null) {
                WebRtcManager.peerConnectionFactory.dispose();
                WebRtcManager.peerConnectionFactory = null;
            }
            if (WebRtcManager.eglBase != null) {
                WebRtcManager.eglBase.release();
                WebRtcManager.eglBase = null;
            }
            // eglContext and instance are cleared even when the factory and EGL base were already
            // null.
            WebRtcManager.eglContext = null;
            WebRtcManager.instance = null;
        }
    }

    /**
     * Each room callback that does real work hands it to client.getExecutor() and returns at once,
     * except onError, which runs on the calling thread.
     */
    public static void setupCallMedia(final MilatroClient client, final MilatroCall2 call) {
        MilatroVideoTrack.Options options = new MilatroVideoTrack.Options();
        options.audio(true);
        options.video(call.isVideoCall());
        options.screen(false);
        VideoQuality videoQuality = call.getVideoQuality();
        // A null quality, or a value other than the four listed, leaves the option's dimensions
        // untouched; if those are null, capture uses 800x480.
        if (videoQuality != null) {
            switch (videoQuality) {
                case QUALITY_288P:
                    options.videoDimensions(VideoDimensions.CIF_VIDEO_DIMENSIONS);
                    break;
                case QUALITY_480P:
                    options.videoDimensions(VideoDimensions.WVGA_VIDEO_DIMENSIONS);
                    break;
                case QUALITY_720P:
                    options.videoDimensions(VideoDimensions.HD_720P_VIDEO_DIMENSIONS);
                    break;
                case QUALITY_1080P:
                    options.videoDimensions(VideoDimensions.HD_1080P_VIDEO_DIMENSIONS);
                    break;
            }
        }
        // statusListener is null, so a missing permission gives a null track with no report, and
        // publishLocalTrack then publishes nothing for it.
        MilatroVideoTrack localTrack = MilatroVideo.createLocalVideoTrack(client.context, options, call.captureListener, null);
        if (localTrack != null) {
            // The call's current mute and video state are applied before the track is published.
            localTrack.mute(call.isMute());
            localTrack.enableVideo(call.videoEnabled);
        }
        call.localTrack = localTrack;
        // Read once here, whereas handleVideoTrackAdded and publishLocalTrack reread
        // call.callListener when they wrap remote tracks.
        final MilatroCall2.MilatroCallListener callListener = call.callListener;
        call.room = MilatroVideo.connect(client, call.extra, new MilatroRoomListener() {

            @Override
            public void onConnected(final MilatroRoom room) {
                client.getExecutor().execute(() -> publishLocalTrack(localTrack, room, call, callListener, client));
            }

            // Disconnection, participant changes and messages are ignored here.
            @Override
            public void onDisconnected(MilatroRoom room) {

            }

            @Override
            public void onParticipantConnected(MilatroRoom room, RemoteParticipant participant) {

            }

            @Override
            public void onParticipantDisconnected(MilatroRoom room, RemoteParticipant participant) {

            }

            @Override
            public void onVideoTrackAdded(final MilatroRoom room, final MilatroVideoTrack track) {
                client.getExecutor().execute(() -> handleVideoTrackAdded(track, client, call, room));
            }

            @Override
            public void onVideoTrackRemoved(final MilatroRoom room, final MilatroVideoTrack track) {
                client.getExecutor().execute(() -> handleVideoTrackRemoved(room, track, call, callListener));
            }

            @Override
            public void onMessage(MilatroRoom room, JSONObject jsonObject, RemoteParticipant participant) {

            }

            // Sends the participant id and the track's current enabled flag for the medium that
            // changed; any other type, or a null listener, sends nothing.
            @Override
            public void onVideoTrackNotification(RemoteParticipant participant, final MilatroVideoTrack track, final MilatroVideoTrack.MediaType type) {
                client.getExecutor().execute(() -> {
                    if (callListener != null) {
                        switch (type) {
                            case AUDIO:
                                callListener.onTrackMediaStateChange(participant.getId(), type, track.audioEnabled());
                                break;
                            case VIDEO:
                                callListener.onTrackMediaStateChange(participant.getId(), type, track.videoEnabled());
                                break;
                        }
                    }
                });
            }

            @Override
            public void onError(MilatroRoom room, MilatroError error) {
                // Order matters: report the error, hang up, signal ENDED, and only then drop the
                // call from call2Map.
                if (callListener != null) {
                    callListener.onError(call, -1, "The call is not existence");
                }

                call.hangup("Connect room error: " + error.getMessage(), null);

                if (callListener != null) {
                    callListener.onSignalingStateChange(call, MilatroCall2.SignalingState.ENDED, MilatroCall2.EndCallCause.CALL_NOT_EXIST_IN_SERVER.getValue(), -1, "");
                }
                client.call2Map.remove(call.getCallId());
            }

            // Always unsubscribes first. Tracks are matched by getId(), so another object with the
            // same id counts as the call's remote track.
            private void handleVideoTrackRemoved(MilatroRoom room, MilatroVideoTrack track, MilatroCall2 call, MilatroCall2.MilatroCallListener callListener) {
                room.unsubscribe(track, new UnsubscribeListener());
                // Removal of the call's own remote track only clears that field; other tracks,
                // and any track while the call has no remote track, are passed on to the listener.
                if (call.remoteTrack == null || !call.remoteTrack.getId().equals(track.getId())) {
                    if (callListener != null) {
                        callListener.onVideoTrackRemoved(track);
                    }
                } else {
                    call.remoteTrack = null;
                }
            }

            // The forwarder is attached before subscribe so the track already has its listener
            // when subscription begins. Options mirror the local ones: audio always, video only
            // for video calls, no screen.
            private void handleVideoTrackAdded(MilatroVideoTrack track, MilatroClient client, MilatroCall2 call, MilatroRoom room) {
                final MilatroCall2.MilatroCallListener callListener = call.callListener;
                track.setListener(new TrackEventForwarder(client, track, call, callListener));
                MilatroVideoTrack.Options options = new MilatroVideoTrack.Options();
                options.audio(true);
                options.video(call.isVideoCall());
                options.screen(false);
                room.subscribe(track, options, new TrackSubscribeListener());

            }

            // Three steps in order: publish the local track if there is one, restart any pending
            // screen capture, then subscribe to the remote tracks already in the room.
            private void publishLocalTrack(MilatroVideoTrack localTrack, MilatroRoom room, MilatroCall2 call, MilatroCall2.MilatroCallListener callListener, MilatroClient client) {
                if (localTrack != null) {
                    room.publish(localTrack, new PublishListener(call, callListener, client));
                }
                // Needs API 21 or later. The capture is found in client.screenCaptures by the
                // track's local id and restarted with its saved intent, and CallTrackHandler then
                // stores and publishes the new track.
                if (call.screenTrack != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    MilatroVideoTrack track = call.screenTrack;
                    String localId = track.getLocalId();
                    MilatroScreenCapture capture = client.screenCaptures.get(localId);
                    if (capture != null) {
                        capture.createCapture(capture.intent, new CallTrackHandler(call, room, client, capture, localId, callListener));
                    }
                }
                // Local tracks are dropped from a copy of the map. Removal runs from the end so
                // that removing index i never shifts an element not yet checked; for example,
                // [local, remoteA, local] becomes [remoteA].
                ArrayList<MilatroVideoTrack> listCopy = new ArrayList<>(room.videoTracks.values());
                if (!listCopy.isEmpty()) {
                    for (int i = listCopy.size() - 1; i >= 0; i--) {
                        if (listCopy.get(i).isLocal()) {
                            listCopy.remove(i);
                        }
                    }
                }
                // Remote tracks get the same forwarder and options as in handleVideoTrackAdded,
                // with RemoteSubscribeListener as the callback.
                for (int i = 0; i < listCopy.size(); i++) {
                    MilatroVideoTrack track = listCopy.get(i);
                    final MilatroCall2.MilatroCallListener currentListener = call.callListener;
                    track.setListener(new TrackEventForwarder(client, track, call, currentListener));
                    MilatroVideoTrack.Options options = new MilatroVideoTrack.Options();
                    options.audio(true);
                    options.video(call.isVideoCall());
                    options.screen(false);
                    room.subscribe(track, options, new RemoteSubscribeListener());
                }
            }
        });
    }
}
