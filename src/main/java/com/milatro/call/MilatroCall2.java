/*
 * Models one audio or video call on a MilatroClient, holding its identity, media tracks, flags and
 * signaling state in public fields that other classes also read and write. Most public methods
 * check the client, then queue work on the client's executor; the queued code takes a request id
 * from CallbackRegistry, registers a listener under that id, and enqueues a Packet on
 * client.packetSendThread. Media goes through the room field: publishLocalVideo creates and
 * publishes the local track, while leaveRoom and cleanupResources release the room and stop the
 * timers. A call built with a callId registers itself in client.call2Map and starts a keep-alive
 * timer, and cleanupResources undoes both.
 */
package com.milatro.call;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroException;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroScreenCapture;
import com.milatro.video.MilatroVideo;
import com.milatro.video.MilatroVideoTrack;
import com.milatro.video.TextureViewRenderer;
import com.milatro.video.VideoDimensions;

import java.math.BigInteger;
import java.util.Map;
import java.util.Timer;

import org.json.JSONObject;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.RTCStats;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

import unnamed.RequestSender;
import unnamed.EventType;
import unnamed.MediaUtils;
import unnamed.Packet;
import unnamed.PacketSendThread;
import unnamed.CheckCallExistTask;
import unnamed.CallbackRegistry;
import unnamed.PacketHelper;
import unnamed.ErrorNotifier;

public class MilatroCall2 {

    public final MilatroClient client;
    public final Context context;
    public final String from;
    public final String to;
    /**
     * Starts as an outgoing app-to-app call; setCallType replaces it.
     */
    public CallType callType = CallType.APP_TO_APP_OUTGOING;
    public MilatroVideoTrack localTrack;
    public MilatroVideoTrack screenTrack;
    public MilatroVideoTrack remoteTrack;
    public String fromAlias;
    public String toAlias;
    public MilatroCallListener callListener;
    /**
     * Copied into the make-call packet only when it is non-null.
     */
    public JSONObject encryptPhone;
    /**
     * Null until set here or elsewhere; answer, reject and endCallRequest read it to choose or
     * skip steps, and the last two set it to ENDED.
     */
    public SignalingState signalingState;
    public boolean videoCall;
    public String callId;
    public int projectId;
    /**
     * Holds the last status code this class recorded: 180 after ringing, 200 after answer, and 487
     * after reject or endCallRequest.
     */
    public int callStatus;
    public String encryptNumber;
    public String customDataFromServer;
    public boolean outgoing;
    public boolean handledElsewhere;
    public String custom;
    public com.milatro.call.VideoQuality quality;
    /**
     * Computed by initCameraNames; it is true only when both a front and a rear camera name were
     * found.
     */
    public boolean canSwitchCamera = true;
    /**
     * Read by switchCamera(StatusListener) to pick the rear name when true and the front name when
     * false.
     */
    public boolean useRearCamera = true;
    /**
     * An empty string here, or in rearCameraName, means no camera of that facing was found.
     */
    public String frontCameraName = "";
    public String rearCameraName = "";
    /**
     * When true, mute and enableVideo also send an enable notification through the local track.
     */
    public boolean sendMediaStateNotifications = false;
    public boolean videoEnabled;
    public boolean muted;
    /**
     * Cancelled and cleared by cleanupResources.
     */
    public Timer timeoutTimer;
    /**
     * Reset to 0 by both cleanupResources and leaveRoom.
     */
    public int reconnectCount;
    public double progress = 0;
    public long startTime = 0;
    public long lastStatsTime = 0;
    public Timer keepAliveTimer;
    public String extra;
    public boolean active = false;
    public MilatroVideoTrack.CaptureSessionListener captureListener;
    /**
     * Set once by leaveRoom so that any later call to it returns at once; nothing here resets it.
     */
    public boolean released = false;

    /**
     * Builds an outgoing call, with videoEnabled starting equal to videoCall.
     */
    public MilatroCall2(MilatroClient client, String from, String to, boolean videoCall) {
        this.context = client.context;
        this.client = client;
        this.from = from;
        this.to = to;
        this.videoCall = videoCall;
        this.videoEnabled = videoCall;
        this.outgoing = true;
        this.projectId = client.projectId;

        initCameraNames();
    }

    /**
     * Builds an outgoing call with videoCall and videoEnabled left at their default of false.
     */
    public MilatroCall2(MilatroClient client, String from, String to) {
        this.context = client.context;
        this.client = client;
        this.from = from;
        this.to = to;
        this.outgoing = true;
        this.projectId = client.projectId;

        initCameraNames();
    }

    /**
     * Builds a call whose id is already known, with outgoing left false, so endCallRequest treats
     * it as incoming.
     */
    public MilatroCall2(MilatroClient client, String callId, String from, String to) {
        this.context = client.context;
        this.client = client;
        this.from = from;
        this.to = to;
        this.callId = callId;
        this.projectId = client.projectId;

        initCameraNames();

        // Registering here lets the client look up this call by callId; cleanupResources removes
        // the entry.
        client.call2Map.put(callId, this);

        // The CheckCallExistTask first runs after 180000 ms (three minutes) and then every three
        // minutes, until cleanupResources cancels the timer.
        if (keepAliveTimer == null) {
            keepAliveTimer = new Timer();
            keepAliveTimer.schedule(new CheckCallExistTask(this), 180000, 180000);
        }
    }

    /**
     * Uses the Camera2 enumerator when the device supports it, otherwise Camera1, and keeps the
     * first front-facing and the first back-facing device name. For example, on a device that
     * reports only one front camera named "1", frontCameraName becomes "1", rearCameraName stays
     * "", and canSwitchCamera is false.
     */
    public final void initCameraNames() {
        CameraEnumerator enumerator;
        if (Camera2Enumerator.isSupported(context)) {
            enumerator = new Camera2Enumerator(context);
        } else {
            enumerator = new Camera1Enumerator();
        }
        String[] deviceNames = enumerator.getDeviceNames();
        // With no devices, both names keep their current values, which are "" on a new object, so
        // canSwitchCamera becomes false.
        if (deviceNames.length > 0) {
            for (String deviceName : deviceNames) {
                if (enumerator.isFrontFacing(deviceName)) {
                    frontCameraName = deviceName;
                    break;
                }
            }
            for (String deviceName : deviceNames) {
                if (enumerator.isBackFacing(deviceName)) {
                    rearCameraName = deviceName;
                    break;
                }
            }
        }
        canSwitchCamera = !MediaUtils.isEmpty(frontCameraName) && !MediaUtils.isEmpty(rearCameraName);
    }

    public String getCallId() {
        return callId;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public String getFromAlias() {
        return fromAlias;
    }

    public String getToAlias() {
        return toAlias;
    }

    public CallType getCallType() {
        return callType;
    }

    public void setCallType(CallType callType) {
        this.callType = callType;
    }

    public String getEncryptNumber() {
        return encryptNumber;
    }

    public boolean isVideoCall() {
        return videoCall;
    }

    /**
     * Setting both fields means the next publishLocalVideo starts the camera on or off to match
     * the call type.
     */
    public void setVideoCall(boolean videoCall) {
        this.videoCall = videoCall;
        this.videoEnabled = videoCall;
    }

    public void setCustom(String custom) {
        this.custom = custom;
    }

    public void setEncryptPhone(JSONObject encryptPhone) {
        this.encryptPhone = encryptPhone;
    }

    public SignalingState getState() {
        return signalingState;
    }

    public int getCallStatus() {
        return callStatus;
    }

    /**
     * The assignment is queued on the executor rather than done at once, so code on the caller's
     * thread, such as the error paths in makeCall, may still see the old listener right after this
     * returns.
     */
    public void setCallListener(MilatroCallListener callListener) {
        if (client != null) {
            client.getExecutor().execute(() -> this.callListener = callListener);
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    public String getCustomDataFromYourServer() {
        return customDataFromServer;
    }

    public boolean isMute() {
        return muted;
    }

    /**
     * Controls whether mute and enableVideo also send an enable notification over the local track.
     */
    public void setAutoSendTrackMediaStateChangeEvent(boolean send) {
        this.sendMediaStateNotifications = send;
    }

    /**
     * @deprecated
     * Please, use {@link #setVideoQuality(com.milatro.call.VideoQuality)} if need.
     */
    @Deprecated
    public void setQuality(VideoQuality quality) {
        // Maps each deprecated constant to the com.milatro.call.VideoQuality constant of the same
        // name. Switching on a null argument throws NullPointerException, so callers must pass a
        // value.
        switch (quality) {
            case QUALITY_288P:
                this.quality = com.milatro.call.VideoQuality.QUALITY_288P;
                break;
            case QUALITY_480P:
                this.quality = com.milatro.call.VideoQuality.QUALITY_480P;
                break;
            case QUALITY_720P:
                this.quality = com.milatro.call.VideoQuality.QUALITY_720P;
                break;
            case QUALITY_1080P:
                this.quality = com.milatro.call.VideoQuality.QUALITY_1080P;
                break;
        }
    }

    public com.milatro.call.VideoQuality getVideoQuality() {
        return quality;
    }

    /**
     * Read by publishLocalVideo to choose capture dimensions; null leaves the dimensions that
     * Options sets by default.
     */
    public void setVideoQuality(com.milatro.call.VideoQuality quality) {
        this.quality = quality;
    }

    /**
     * Passed to createLocalVideoTrack the next time publishLocalVideo runs, so it must be set
     * before the track is created to take effect.
     */
    public void setCaptureSessionListener(MilatroVideoTrack.CaptureSessionListener captureListener) {
        this.captureListener = captureListener;
    }

    /**
     * Returns null until publishLocalVideo has created localTrack; the view comes from the track
     * and is built with this call's context.
     */
    public SurfaceViewRenderer getLocalView() {
        if (localTrack == null)
            return null;
        return localTrack.getView(context);
    }

    public TextureViewRenderer getLocalView2() {
        if (localTrack == null)
            return null;
        return localTrack.getView2(context);
    }

    public SurfaceViewRenderer getRemoteView() {
        if (remoteTrack == null)
            return null;
        return remoteTrack.getView(context);
    }

    public TextureViewRenderer getRemoteView2() {
        if (remoteTrack == null)
            return null;
        return remoteTrack.getView2(context);
    }

    /**
     * Each local render overload does nothing when there is no local track. The overloads that
     * take no callback pass null for it.
     */
    public void renderLocalView(boolean isOverlay) {
        if (localTrack != null) localTrack.renderView(isOverlay);
    }

    public void renderLocalView(boolean isOverlay, RendererCommon.RendererEvents callback) {
        if (localTrack != null) localTrack.renderView(isOverlay, callback);
    }

    public void renderLocalView(boolean isOverlay, RendererCommon.ScalingType scalingType) {
        if (localTrack != null) localTrack.renderView(isOverlay, scalingType, null);
    }

    public void renderLocalView(boolean isOverlay, RendererCommon.ScalingType scalingType, RendererCommon.RendererEvents callback) {
        if (localTrack != null) localTrack.renderView(isOverlay, scalingType, callback);
    }

    public void renderLocalView2() {
        if (localTrack != null) localTrack.renderView2();
    }

    public void renderLocalView2(RendererCommon.RendererEvents callback) {
        if (localTrack != null) localTrack.renderView2(callback);
    }

    public void renderLocalView2(RendererCommon.ScalingType scalingType) {
        if (localTrack != null) localTrack.renderView2(scalingType, null);
    }

    public void renderLocalView2(RendererCommon.ScalingType scalingType, RendererCommon.RendererEvents callback) {
        if (localTrack != null) localTrack.renderView2(scalingType, callback);
    }

    /**
     * Same pattern as the local render overloads, applied to the remote track, which this class
     * only reads.
     */
    public void renderRemoteView(boolean isOverlay) {
        if (remoteTrack != null) remoteTrack.renderView(isOverlay);
    }

    public void renderRemoteView(boolean isOverlay, RendererCommon.RendererEvents callback) {
        if (remoteTrack != null) remoteTrack.renderView(isOverlay, callback);
    }

    public void renderRemoteView(boolean isOverlay, RendererCommon.ScalingType scalingType) {
        if (remoteTrack != null) remoteTrack.renderView(isOverlay, scalingType, null);
    }

    public void renderRemoteView(boolean isOverlay, RendererCommon.ScalingType scalingType, RendererCommon.RendererEvents callback) {
        if (remoteTrack != null) remoteTrack.renderView(isOverlay, scalingType, callback);
    }

    public void renderRemoteView2() {
        if (remoteTrack != null) remoteTrack.renderView2();
    }

    public void renderRemoteView2(RendererCommon.RendererEvents callback) {
        if (remoteTrack != null) remoteTrack.renderView2(callback);
    }

    public void renderRemoteView2(RendererCommon.ScalingType scalingType) {
        if (remoteTrack != null) remoteTrack.renderView2(scalingType, null);
    }

    public void renderRemoteView2(RendererCommon.ScalingType scalingType, RendererCommon.RendererEvents callback) {
        if (remoteTrack != null) remoteTrack.renderView2(scalingType, callback);
    }

    /**
     * The permission check and the connection check run on the caller's thread, and only the
     * request itself is queued. Audio permission is always needed, and camera permission is needed
     * as well for a video call. Each failure is sent with code -1 to both the handler and
     * callListener, if present.
     */
    public void makeCall(StatusListener handler) {
        if (client != null) {
            boolean isPermissionGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
            if (videoCall) {
                isPermissionGranted = isPermissionGranted && ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
            }
            if (isPermissionGranted) {
                // When the client is not connected, no request id is taken and nothing is queued.
                if (client.isConnected()) {
                    client.getExecutor().execute(() -> makeCallRequest(handler));
                } else {
                    if (handler != null)
                        ErrorNotifier.notifyError(-1, "MilatroClient has not been connected yet", handler);
                    if (callListener != null)
                        callListener.onError(this, -1, "MilatroClient has not been connected yet");
                }
            } else {
                if (handler != null)
                    ErrorNotifier.notifyError(-1, "Permission is not granted", handler);
                if (callListener != null)
                    callListener.onError(this, -1, "Permission is not granted");
            }
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    /**
     * The handler is kept under the new request id so the server's reply can be routed back to it;
     * 180 is the SIP ringing code.
     */
    public void ringing(StatusListener handler) {
        if (client != null) {
            client.getExecutor().execute(() -> {
                int requestId;
                // Request ids come from one counter shared by all calls, bumped under the lock
                // so ids stay unique across threads.
                synchronized (CallbackRegistry.lock) {
                    requestId = ++CallbackRegistry.requestCounter;
                }
                if (handler != null) CallbackRegistry.statusListeners.put(requestId, handler);
                callStatus = 180;
                RequestSender.sendVideoRoomCallState(client, requestId, callId, 180, "Call ringing function");
            });
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    /**
     * Permissions are checked on the caller's thread, and the rest runs on the executor. Inside
     * the task the checks go in this order: connection (code -1), handled on another device (-2),
     * call already ended (-3). The first failing check reports its error and stops the task.
     */
    public void answer(StatusListener handler) {
        if (client != null) {
            boolean isPermissionGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
            if (videoCall) {
                isPermissionGranted = isPermissionGranted && ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
            }
            if (isPermissionGranted) {
                client.getExecutor().execute(() -> {
                    if (!client.isConnected()) {
                        if (handler != null)
                            ErrorNotifier.notifyError(-1, "MilatroClient has not been connected yet.", handler);
                        if (callListener != null)
                            callListener.onError(this, -1, "MilatroClient has not been connected yet.");
                        return;
                    }
                    if (handledElsewhere) {
                        if (handler != null)
                            ErrorNotifier.notifyError(-2, "This call is handled on another device.", handler);
                        if (callListener != null)
                            callListener.onHandledOnAnotherDevice(this, signalingState, "This call is handled on another device.");
                        return;
                    }
                    // An ended call is reported to the listener as ENDED, with
                    // CALL_NOT_EXIST_IN_SERVER as the reason string.
                    if (signalingState == SignalingState.ENDED) {
                        if (handler != null)
                            ErrorNotifier.notifyError(-3, "This call has ended.", handler);
                        if (callListener != null)
                            callListener.onSignalingStateChange(this, SignalingState.ENDED, EndCallCause.CALL_NOT_EXIST_IN_SERVER.getValue(), -1, "");
                        return;
                    }
                    // Status and state are set before the packet is queued, so the listener
                    // callback below already sees ANSWERED in the fields.
                    callStatus = 200;
                    signalingState = SignalingState.ANSWERED;
                    int requestId;
                    synchronized (CallbackRegistry.lock) {
                        requestId = ++CallbackRegistry.requestCounter;
                    }
                    if (handler != null) CallbackRegistry.statusListeners.put(requestId, handler);
                    RequestSender.sendVideoRoomCallState(client, requestId, callId, 200, "Call answer function");
                    if (callListener != null)
                        callListener.onSignalingStateChange(this, SignalingState.ANSWERED, "Starting", -1, "");
                    // MilatroVideo is updated last, after the listener has seen ANSWERED.
                    MilatroVideo.setupCallMedia(client, this);
                });
            } else {
                if (handler != null)
                    ErrorNotifier.notifyError(-1, "Permission is not granted", handler);
                if (callListener != null)
                    callListener.onError(this, -1, "Permission is not granted");
            }
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    /**
     * Uses the fixed reason "Call hangup function"; the work is done by endCallRequest on the
     * executor.
     */
    public void hangup(StatusListener handler) {
        hangup("Call hangup function", handler);
    }

    public void hangup(String reason, StatusListener handler) {
        if (client != null) {
            client.getExecutor().execute(() -> endCallRequest(handler, reason));
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    /**
     * Queues cleanupResources on the client's executor so it runs in order after any work already
     * queued there.
     */
    public final void scheduleCleanup() {
        if (client != null) {
            client.getExecutor().execute(this::cleanupResources);
        } else {
            throw new MilatroException("MilatroClient has not been initialized.");
        }
    }

    /**
     * Meant to run on the executor; calling it twice is harmless because each resource is set to
     * null after it is released.
     */
    public final void cleanupResources() {
        if (callId != null) client.call2Map.remove(callId);
        // Nulling room after release stops leaveRoom, publishLocalVideo and stopCaptureScreen from
        // using a released room.
        if (room != null) {
            MilatroVideo.release(context, room);
            room = null;
        }
        reconnectCount = 0;
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
        if (keepAliveTimer != null) {
            keepAliveTimer.cancel();
            keepAliveTimer = null;
        }
    }

    /**
     * Uses the fixed reason "Call reject function".
     */
    public void reject(StatusListener handler) {
        reject("Call reject function", handler);
    }

    public void reject(String reason, StatusListener handler) {
        if (client != null) {
            client.getExecutor().execute(() -> {
                int requestId;
                synchronized (CallbackRegistry.lock) {
                    requestId = ++CallbackRegistry.requestCounter;
                }
                // The handler is wrapped in an EndCallListener that also receives this call, and
                // it is registered even when the handler is null.
                CallbackRegistry.statusListeners.put(requestId, new EndCallListener(this, handler));
                // Sends 486, the SIP busy code, to the server, but the status recorded locally is
                // 487, the same value endCallRequest records.
                RequestSender.sendVideoRoomCallState(client, requestId, callId, 486, reason);
                // Setting ENDED makes a later hangup return early in endCallRequest, so a rejected
                // call sends no second end packet.
                this.callStatus = 487;
                signalingState = SignalingState.ENDED;
            });
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    /**
     * The flag is stored even when there is no local track, and publishLocalVideo applies it to a
     * newly created track.
     */
    public void mute(boolean mute) {
        if (client != null) {
            client.getExecutor().execute(() -> {
                muted = mute;
                // The notification carries the enabled state, so mute(true) sends false.
                if (sendMediaStateNotifications && localTrack != null) {
                    localTrack.sendAudioEnableNotification(!mute, new NoOpStatusListener());
                }
                if (localTrack != null) {
                    localTrack.mute(muted);
                }
            });
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    /**
     * As with mute, the flag is kept when no track exists, and publishLocalVideo applies it later.
     */
    public void enableVideo(boolean enable) {
        if (client != null) {
            client.getExecutor().execute(() -> {
                this.videoEnabled = enable;
                if (localTrack != null) {
                    if (sendMediaStateNotifications) {
                        localTrack.sendVideoEnableNotification(enable, new NoOpStatusListener());
                    }
                    localTrack.enableVideo(videoEnabled);
                }
            });
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    /**
     * When both cameras exist, the switch is queued and handled by a ToggleFlagListener wrapping
     * the handler. Otherwise the error names the missing camera: for example, front "1" with rear
     * "" gives "The device does not have a rear camera". Nothing is sent when there is no local
     * track yet.
     */
    public void switchCamera(StatusListener handler) {
        if (client != null) {
            if (canSwitchCamera) {
                client.getExecutor().execute(() -> {
                    if (localTrack != null) {
                        ToggleFlagListener listener = new ToggleFlagListener(this, handler);
                        localTrack.switchCamera(listener, useRearCamera ? rearCameraName : frontCameraName);
                    }
                });
            } else {
                if (MediaUtils.isEmpty(frontCameraName) && MediaUtils.isEmpty(rearCameraName)) {
                    ErrorNotifier.notifyError(-1, "The device does not have any cameras", handler);
                } else if (MediaUtils.isEmpty(rearCameraName)) {
                    ErrorNotifier.notifyError(-1, "The device does not have a rear camera", handler);
                } else if (MediaUtils.isEmpty(frontCameraName)) {
                    ErrorNotifier.notifyError(-1, "The device does not have a front camera", handler);
                }
            }
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    /**
     * Switches to the named device without the canSwitchCamera check. The handler goes straight to
     * the track, and nothing happens when there is no local track.
     */
    public void switchCamera(StatusListener handler, String name) {
        if (client != null) {
            client.getExecutor().execute(() -> {
                if (localTrack != null) {
                    localTrack.switchCamera(handler, name);
                }
            });
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    /**
     * The handler is called only when collectStats reaches the peer connection's stats callback;
     * with no remote track or peer connection, it is never called.
     */
    public void getStats(CallStatsListener handler) {
        if (client != null) {
            client.getExecutor().execute(() -> collectStats(handler));
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    /**
     * Unpublishes any current local track, then creates and publishes a new one with the current
     * quality, mute and video flags.
     */
    public void resumeVideo() {
        if (client != null) {
            client.getExecutor().execute(this::publishLocalVideo);
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    /**
     * The info object is sent as given; the handler, if any, is registered under a new request id.
     */
    public void sendCallInfo(JSONObject info,
                             StatusListener handler) {
        if (client != null) {
            client.getExecutor().execute(() -> sendCallInfoRequest(handler, info));
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void startCaptureScreen(MilatroScreenCapture screenCapturer, StatusListener handler) {
        if (client != null) {
            // A null capturer is reported on the caller's thread, and nothing is queued.
            if (screenCapturer == null) {
                if (handler != null)
                    ErrorNotifier.notifyError(-1, "MilatroScreenCapture is null", handler);
                return;
            }
            client.getExecutor().execute(() -> publishScreenCapture(screenCapturer, handler));
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    /**
     * Does nothing when screenTrack is null. The RemoveVideoTrackListener receives both this call
     * and the handler.
     */
    public void stopCaptureScreen(StatusListener handler) {
        if (client != null) {
            client.getExecutor().execute(() -> {
                if (screenTrack != null) {
                    room.unpublish(screenTrack, new RemoveVideoTrackListener(this, handler));
                }
            });
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    /**
     * Unlike most senders here, this builds and enqueues the packet on the caller's thread rather
     * than on the executor.
     */
    public void sendDTMF(String dtmf, StatusListener handler) {
        if (client != null) {
            int requestId;
            synchronized (CallbackRegistry.lock) {
                requestId = ++CallbackRegistry.requestCounter;
            }
            if (handler != null) CallbackRegistry.statusListeners.put(requestId, handler);
            Packet packet = new Packet(EventType.CALL_DTMF2);
            PacketHelper.putRequestFields(requestId, packet, "requestId", "callId", callId);
            packet.put("digits", dtmf);
            // If packetSendThread is null, nothing is sent, and the handler stays registered under
            // its request id.
            PacketSendThread sender = client.packetSendThread;
            if (sender != null) {
                sender.enqueue(packet);
            }
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    /**
     * Capture a image of currently streamed local video.
     *
     * @param listener listener to get the image of local stream camera
     */
    public void snapshotLocal(CallbackListener<Bitmap> listener) {
        // Does nothing when no local track exists; the bitmap arrives through the listener.
        if (localTrack != null) {
            localTrack.snapshotLocal(listener);
        }
    }

    /**
     * Capture a image of currently streamed screen sharing.
     *
     * @param listener listener to get the image data of screen sharing stream
     */
    public void snapshotScreen(CallbackListener<Bitmap> listener) {
        // Reads from localTrack, and does nothing when localTrack is null.
        if (localTrack != null) {
            localTrack.snapshotScreen(listener);
        }
    }

    /**
     * The released check and the flag updates run on the caller's thread, so a second call returns
     * at once even before the first one's queued work has run.
     */
    public final void leaveRoom() {
        if (released) {
            return;
        }
        reconnectCount = 0;
        active = false;
        released = true;

        // The queued order matters: tracks are unpublished before leaving the room, and the room
        // is left before it is released.
        if (client != null) {
            client.getExecutor().execute(() -> {
                // Unpublish local tracks
                if (localTrack != null && room != null) room.unpublish(localTrack, new NoOpStatusListener());
                if (screenTrack != null && room != null) room.unpublish(screenTrack, new NoOpStatusListener());

                // Leave room
                if (room != null) {
                    room.leave(false, new NoOpStatusListener());
                    // Release video channel
                    MilatroVideo.release(context, room);
                    // Runs only when a room was present.
                    MilatroVideo.setupCallMedia(client, this);
                }
            });
        } else {
            throw new MilatroException("MilatroClient has not been initialized.");
        }
    }

    /**
     * Null whenever no room is joined; cleanupResources sets it back to null after releasing it.
     */
    public MilatroRoom room;

    /**
     * Does nothing without a room. Any existing local track is unpublished first, so at most one
     * local camera track is published from here.
     */
    public final void publishLocalVideo() {
        if (room != null) {
            if (localTrack != null) {
                room.unpublish(localTrack, new NoOpStatusListener());
            }

            // Asks for audio and camera video without screen capture.
            MilatroVideoTrack.Options options = new MilatroVideoTrack.Options();
            options.audio(true);
            options.video(true);
            options.screen(false);
            com.milatro.call.VideoQuality quality = getVideoQuality();
            // Maps quality to dimensions, for example QUALITY_720P to HD_720P_VIDEO_DIMENSIONS. A
            // null quality skips the switch and keeps the default dimensions of Options.
            if (quality != null) {
                switch (quality) {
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
            // Uses the captureListener set before this point; the last argument is null.
            localTrack = MilatroVideo.createLocalVideoTrack(client.context, options, captureListener, null);

            if (localTrack != null) {
                this.room.publish(localTrack, new PublishLocalVideoListener(this));
                // Mute and video flags are applied right after publish, so values set earlier
                // through mute or enableVideo carry over to the new track.
                this.localTrack.mute(muted);
                this.localTrack.enableVideo(videoEnabled);
            } else {
                // If the track cannot be created, the error goes to the listener and the whole
                // call is cleaned up, not just the local media.
                if (callListener != null)
                    callListener.onError(this, -1, "Can not publish the local video track");
                scheduleCleanup();
            }
        }
    }

    /**
     * Reads the remote track's peer connection stats asynchronously and keeps only inbound-rtp
     * entries. For each entry, audio counts go to the call* fields and video counts go to the
     * video* fields. If several entries share a kind, the last one seen overwrites the earlier
     * ones.
     */
    public final void collectStats(CallStatsListener handler) {
        if (remoteTrack == null || remoteTrack.peerConnection == null) {
            return;
        }

        remoteTrack.peerConnection.getStats(rtcStatsReport -> {
            MilatroCallStats stats = new MilatroCallStats();
            stats.timeStamp = System.currentTimeMillis();
            for (Map.Entry<String, RTCStats> item : rtcStatsReport.getStatsMap().entrySet()) {
                Map<String, Object> members = item.getValue().getMembers();
                // Entries of any other type, and inbound-rtp entries without a kind, are skipped.
                if (item.getValue().getType().equals("inbound-rtp")) {
                    if (members.containsKey("kind")) {
                        String kind = (String) members.get("kind");
                        if (kind == null) {
                            continue;
                        }
                        // Missing values become 0; for example, an audio entry with
                        // packetsReceived 1500 and no packetsLost gives callPacketsReceived 1500
                        // and callPacketsLost 0.
                        BigInteger bytesReceived = (BigInteger) members.get("bytesReceived");
                        Long packetsReceived = (Long) members.get("packetsReceived");
                        Integer packetsLost = (Integer) members.get("packetsLost");
                        if (kind.equals("audio")) {
                            stats.callBytesReceived = bytesReceived != null ? bytesReceived.longValue() : 0;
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
            // Called once per stats report, even when no inbound entry matched; in that case every
            // count is 0.
            handler.onCallStats(stats);
        });
    }

    /**
     * Returns at once if the call is handled on another device, already ENDED or BUSY, so a
     * repeated hangup sends nothing more.
     */
    public final void endCallRequest(final StatusListener handler, String reason) {
        if (handledElsewhere || signalingState == SignalingState.ENDED || signalingState == SignalingState.BUSY) {
            return;
        }

        // With no callId, no packet is sent and the listener is not told, but the local state
        // still ends and cleanup is queued.
        if (callId != null) {
            int requestId;
            synchronized (CallbackRegistry.lock) {
                requestId = ++CallbackRegistry.requestCounter;
            }
            // An incoming call that was never answered is declined with 486 through a call-state
            // packet. Any other call, outgoing or answered, is ended with an end-call packet that
            // carries the reason.
            if (!outgoing && signalingState != SignalingState.ANSWERED) {
                // A ForwardStatusListener wrapping the handler is registered even when the handler
                // is null.
                CallbackRegistry.statusListeners.put(requestId, new ForwardStatusListener(handler));
                RequestSender.sendVideoRoomCallState(client, requestId, callId, 486, reason);
            } else {
                if (handler != null) CallbackRegistry.statusListeners.put(requestId, handler);
                Packet packet = new Packet(EventType.VIDEO_ROOM_END_CALL);
                PacketHelper.putRequestFields(requestId, packet, "requestId", "callId", callId);
                packet.put("reason", reason);
                PacketSendThread sender = client.packetSendThread;
                if (sender != null) {
                    sender.enqueue(packet);
                }
            }
            // The listener sees ENDED, with reason NORMAL, before callStatus and signalingState
            // change below.
            if (callListener != null)
                callListener.onSignalingStateChange(this, SignalingState.ENDED, EndCallCause.NORMAL.getValue(), -1, "");
        }
        // Local state is marked ended and cleanup is queued even when packetSendThread is null and
        // nothing reached the server.
        callStatus = 487; // Request terminated
        // Together with the early return above, this makes any later hangup on this call do
        // nothing.
        signalingState = SignalingState.ENDED;
        scheduleCleanup();
    }

    /**
     * Registers a StartCall2Listener in callbackListeners, rather than statusListeners, and also
     * stores this call in client.pendingCalls, both under the same request id. The reply can then
     * be matched back to this call before it has a callId.
     */
    public final void makeCallRequest(StatusListener handler) {
        int requestId;
        synchronized (CallbackRegistry.lock) {
            requestId = ++CallbackRegistry.requestCounter;
        }
        CallbackRegistry.callbackListeners.put(requestId, new StartCall2Listener(this, handler));
        client.pendingCalls.put(requestId, this);
        Packet request = new Packet(EventType.VIDEO_ROOM_MAKE_CALL);
        request.put("requestId", requestId);
        request.put("toNumber", getTo());
        request.put("fromNumber", getFrom());
        request.put("video", isVideoCall());
        // Optional fields are added only when set: custom when non-empty, encryptPhone when
        // non-null.
        if (!MediaUtils.isEmpty(custom)) {
            request.put("custom", custom);
        }
        if (encryptPhone != null) {
            request.put("encryptPhone", encryptPhone);
        }
        // If there is no send thread, the request is not sent, but the listener and the
        // pending-call entry stay registered.
        PacketSendThread sender = client.packetSendThread;
        if (sender == null) {
            return;
        }
        sender.enqueue(request);
    }

    /**
     * Same request pattern as sendDTMF, but it runs on the executor through sendCallInfo.
     */
    public final void sendCallInfoRequest(final StatusListener handler, JSONObject info) {
        int requestId;
        synchronized (CallbackRegistry.lock) {
            requestId = ++CallbackRegistry.requestCounter;
        }
        if (handler != null) CallbackRegistry.statusListeners.put(requestId, handler);
        Packet packet = new Packet(EventType.CALL_INFO);
        PacketHelper.putRequestFields(requestId, packet, "requestId", "callId", callId);
        packet.put("info", info);
        PacketSendThread sender = client.packetSendThread;
        if (sender != null) {
            sender.enqueue(packet);
        }
    }

    public final void publishScreenCapture(MilatroScreenCapture screenCapturer, StatusListener handler) {
        // Publishes the capturer's own track. This local variable shadows the screenTrack field,
        // and this method does not assign the field.
        MilatroVideoTrack screenTrack = screenCapturer.videoTrack;
        if (screenTrack == null) {
            if (handler != null)
                ErrorNotifier.notifyError(-1, "Can not get the video track from the screen capture", handler);
            return;
        }
        // The AddVideoTrackListener gets the call, track, capturer and handler, so it can act once
        // the publish reply arrives.
        room.publish(screenTrack, new AddVideoTrackListener(this, screenTrack, screenCapturer, handler));
    }

    /**
     * Each state carries a short code from 0 (CALLING) to 4 (ENDED), read through getValue.
     */
    public enum SignalingState {
        CALLING(0),
        RINGING(1),
        ANSWERED(2),
        BUSY(3),
        ENDED(4);

        private final short value;

        SignalingState(int value) {
            this.value = (short) value;
        }

        public short getValue() {
            return this.value;
        }
    }

    /**
     * Its constants match com.milatro.call.VideoQuality by name, which is how setQuality converts
     * between them; each also carries a code from 0 to 3.
     */
    @Deprecated
    public enum VideoQuality {
        QUALITY_288P(0),
        QUALITY_480P(1),
        QUALITY_720P(2),
        QUALITY_1080P(3);

        private final short value;

        VideoQuality(int value) {
            this.value = (short) value;
        }

        public short getValue() {
            return this.value;
        }
    }

    /**
     * Each cause's value equals its constant name, and that string is passed as the reason in
     * onSignalingStateChange.
     */
    public enum EndCallCause {
        NORMAL("NORMAL"),
        NOT_ENOUGH_MONEY("NOT_ENOUGH_MONEY"),
        MAX_CONNECT_TIME("MAX_CONNECT_TIME"),
        TIMEOUT_CLOSE_CONNECTION("TIMEOUT_CLOSE_CONNECTION"),
        USER_BUSY("USER_BUSY"),
        USER_END_CALL("USER_END_CALL"),
        USER_CANCEL("USER_CANCEL"),
        TIMEOUT_WAIT_SDP_TO_MAKE_CALL("TIMEOUT_WAIT_SDP_TO_MAKE_CALL"),
        CAN_NOT_MAKE_CALL("CAN_NOT_MAKE_CALL"),
        USER_TEMPORARILY_UNAVAILABLE("USER_TEMPORARILY_UNAVAILABLE"),
        TIMEOUT_MAKE_CALL("TIMEOUT_MAKE_CALL"),
        TIMEOUT_ANSWER("TIMEOUT_ANSWER"),
        DTMF_END("DTMF_END"),
        VOICE_MAIL_END("VOICE_MAIL_END"),
        USER_MAKE_ANOTHER_CALL("USER_MAKE_ANOTHER_CALL"),
        REST_API_STOP("REST_API_STOP"),
        MILATRO_CLIENT_DISCONNECTED("MILATRO_CLIENT_DISCONNECTED"),
        UNKNOWN("UNKNOWN"),
        CALL_NOT_EXIST_IN_SERVER("CALL_NOT_EXIST_IN_SERVER");

        private final String value;

        EndCallCause(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * CONNECTED is 0 and DISCONNECTED is 1; these values are reported through onMediaStateChange.
     */
    public enum MediaState {
        CONNECTED(0),
        DISCONNECTED(1);

        private final short value;

        MediaState(int value) {
            this.value = (short) value;
        }

        public short getValue() {
            return this.value;
        }
    }

    /**
     * Callbacks are invoked from this class and elsewhere. Here, onError, onHandledOnAnotherDevice
     * and onSignalingStateChange are called directly, mostly from tasks on the client's executor.
     */
    public interface MilatroCallListener {
        /**
         * When the state of call changed.
         *
         * @param call           The current call.
         * @param sipCode        make call: put SIP status code
         * @param signalingState {@link SignalingState } signaling state of call
         * @param reason         make call: put reason
         */
        void onSignalingStateChange(MilatroCall2 call, SignalingState signalingState, String reason, int sipCode, String sipReason);

        /**
         * Get the current call's stream state.
         *
         * @param call       The current call.
         * @param mediaState {@link MediaState } media state of call
         */
        void onMediaStateChange(MilatroCall2 call, MediaState mediaState);

        /**
         * When receiving an error.
         *
         * @param call    The current call.
         * @param code    Error code.
         * @param message Error message.
         */
        void onError(MilatroCall2 call, int code, String message);

        /**
         * The current call has been handled on another device.
         *
         * @param call           The current call.
         * @param signalingState The call state in which the notification is received.
         */
        void onHandledOnAnotherDevice(MilatroCall2 call, SignalingState signalingState, String description);

        /**
         * When the current call supports local streams.
         *
         * @param call The current call.
         */
        void onLocalStream(MilatroCall2 call);

        /**
         * When the current call supports remote streams.
         *
         * @param call The current call.
         */
        void onRemoteStream(MilatroCall2 call);

        /**
         * When a video track has been published.
         *
         * @param videoTrack The video track.
         */
        void onVideoTrackAdded(MilatroVideoTrack videoTrack);

        /**
         * When a video track has been removed.
         *
         * @param videoTrack The video track.
         */
        void onVideoTrackRemoved(MilatroVideoTrack videoTrack);

        /**
         * Receive personalized data.
         *
         * @param call The current call.
         * @param data Personalize data in JSONObject format.
         */
        void onCallInfo(MilatroCall2 call, JSONObject data);

        /**
         * No method of this class calls it. Implementers receive a track id, a media type and an
         * enabled flag.
         */
        void onTrackMediaStateChange(String trackId, MilatroVideoTrack.MediaType type, boolean isEnable);
    }

    /**
     * Receives one stats object per collectStats run that reaches the stats callback.
     */
    public interface CallStatsListener {
        /**
         * Receive media stats.
         *
         * @param stats The media stats.
         */
        void onCallStats(MilatroCallStats stats);
    }

    /**
     * Filled by collectStats, with counts left at 0 when the report has no matching value.
     */
    public static class MilatroCallStats {
        /**
         * Wall-clock milliseconds, taken when the stats callback starts.
         */
        public long timeStamp;
        /**
         * The call* fields hold audio inbound counts; bytes are converted to long from the
         * report's BigInteger.
         */
        public long callBytesReceived;
        public int callPacketsReceived;
        public int callPacketsLost;
        /**
         * The video* fields hold video inbound counts, filled the same way as the audio ones.
         */
        public long videoBytesReceived;
        public int videoPacketsReceived;
        public int videoPacketsLost;
    }
}
