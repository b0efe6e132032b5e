package com.milatro.call;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroException;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.video.TextureViewRenderer;

import java.util.LinkedList;
import java.util.Timer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.EglBase;
import org.webrtc.MediaStream;
import org.webrtc.RendererCommon;
import org.webrtc.RendererCommon.ScalingType;
import org.webrtc.SurfaceViewRenderer;

import unnamed.CallbackRegistry;
import unnamed.CameraSwitchCallback;
import unnamed.ErrorNotifier;
import unnamed.LocalSdp;
import unnamed.EventType;
import unnamed.IceCandidateData;
import unnamed.IceServer;
import unnamed.MediaUtils;
import unnamed.Packet;
import unnamed.PacketHelper;
import unnamed.QueuedEvent;
import unnamed.RequestSender;
import unnamed.SessionPreferences;
import unnamed.CallStatusCheckTask;

import static org.webrtc.RendererCommon.ScalingType.SCALE_ASPECT_FIT;

public class MilatroCall {
    /**
     * Session state.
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
            return value;
        }
    }

    /**
     * Media state.
     */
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

    public interface CallStatsListener {
        void onCallStats(MilatroCallStats stats);
    }

    public interface MilatroCallListener {
        /**
         * Triggered when the signaling state is changed.
         *
         * @param milatroCall        The call.
         * @param signalingState      State.
         * @param stateReason         Reason.
         * @param sipResponseCode     Sip response code.
         * @param sipResponseMessage  Sip response message.
         */
        void onSignalingStateChange(MilatroCall milatroCall, SignalingState signalingState, String stateReason, int sipResponseCode, String sipResponseMessage);

        /**
         * Triggered when the media state is changed.
         *
         * @param milatroCall The call.
         * @param mediaState MediaState.
         */
        void onMediaStateChange(MilatroCall milatroCall, MediaState mediaState);

        /**
         * Triggered when an error occurs.
         *
         * @param milatroCall The call.
         * @param code Error code.
         * @param message Error message
         */
        void onError(MilatroCall milatroCall, int code, String message);

        /**
         * Triggered when receive call info.
         *
         * @param milatroCall The call.
         * @param info json data.
         */
        void onCallInfo(MilatroCall milatroCall, JSONObject info);

        /**
         * Triggered when the local media stream is obtained.
         *
         * @param milatroCall The call.
         */
        void onLocalStream(MilatroCall milatroCall);

        /**
         * Triggered when the remote media stream is obtained.
         *
         * @param milatroCall The call.
         */
        void onRemoteStream(MilatroCall milatroCall);

        /**
         * Triggered when the call is handled on another device.
         *
         * @param milatroCall The call.
         * @param signalingState SignalingState.
         * @param reason Reason.
         */
        void onHandledOnAnotherDevice(MilatroCall milatroCall, SignalingState signalingState, String reason);
    }


    public final String from, to;
    public String fromAlias, toAlias, encryptNumber, customDataFromYourServer, customId;
    public String frontCameraName = "";
    public String rearCameraName = "";
    public JSONObject encryptPhone;
    public String callId, custom, keySuffix;
    public CallType callType = CallType.APP_TO_APP_OUTGOING;
    public boolean outgoing, mute, videoCall, ready = true, p2p;
    public boolean hasCameras = false, pendingAnswer, remoteDescSet, onHold;
    public int requestId, callStatus, counter;
    public SignalingState state;
    public VideoQuality videoQuality;
    public MilatroCallListener callListener;
    public CallMediaManager mediaSession;
    public boolean answeredOnOtherDevice;
    public Timer statsTimer, timeoutTimer, mediaTimer;
    public StatsLogTask statsTask;
    public IceRestartTask mediaTask;
    public final MilatroClient client;
    public EglBase.Context eglContext;
    public SurfaceViewRenderer localSurfaceView, remoteSurfaceView;
    public TextureViewRenderer localTextureView, remoteTextureView;
    public MediaStream localStream, remoteStream;
    public final Context context;
    public CaptureSessionListener captureListener;
    public LinkedList<IceServer> iceServers = new LinkedList<>();
    public JSONArray statsArray;
    public boolean connected;
    public long timestamp;

    public interface CaptureSessionListener {
        void onCapturerStarted();

        void onCapturerStopped();
    }

    /**
     * WebRTC session callbacks. They forward SDP and candidates to the server and map connection
     * states to MediaState events.
     */
    public final CallMediaManager.SessionListener sessionListener = new CallMediaManager.SessionListener() {
        @Override
        public final void onAddStream(MediaStream mediaStream) {
            remoteStream = mediaStream;
            if (callListener != null) {
                callListener.onRemoteStream(MilatroCall.this);
            }
            // Re-applies the user's mute choice once the remote stream arrives, since mute() may
            // have been called before the session had a stream.
            mediaSession.setMute(mute);
        }

        @Override
        public final void onLocalSdp(LocalSdp sdp) {
            sendSdp(MilatroCall.this, sdp);
        }

        @Override
        public final void onCallState(int state) {
            // State 3 is treated as connected and 6 as disconnected. Other states produce no
            // event.
            if (state == 3) {//connected
                // Only an answered call (200) is promoted to 1000. A status of 180 or 0 is left
                // unchanged.
                if (callStatus == 200) {
                    callStatus = 1000;
                }
                if (callListener != null) {
                    callListener.onMediaStateChange(MilatroCall.this, MediaState.CONNECTED);
                }
            }
            if (state == 6) {//disconnected
                if (callListener != null) {
                    callListener.onMediaStateChange(MilatroCall.this, MediaState.DISCONNECTED);
                }
            }
        }

        @Override
        public final void onLocalIceCandidate(IceCandidateData iceCandidate) {
            try {
                JSONObject data = new JSONObject();
                data.put("sdpMid", iceCandidate.sdpMid);
                data.put("sdpMLineIndex", iceCandidate.sdpMLineIndex);
                data.put("candidate", iceCandidate.sdp);
                Packet packet = new Packet(EventType.CALL_SDP_CANDIDATE);
                packet.put("callId", callId);
                // Request ids come from one global counter shared by all calls. Incrementing under
                // the lock keeps them unique across threads.
                synchronized (CallbackRegistry.lock) {
                    packet.put("requestId", ++CallbackRegistry.requestCounter);
                }
                packet.put("type", "candidate");
                packet.put("data", data);
                // While status is below 1000, candidates are always queued. After media connects,
                // they are queued only if the client socket is up.
                if (callStatus < 1000) {
                    client.packetSendThread.enqueue(packet);
                } else if (client.isConnected()) {
                    client.packetSendThread.enqueue(packet);
                }
            } catch (JSONException e) {
                Logger.getLogger(MilatroCall.class.getName()).log(Level.SEVERE, null, e);
            }
        }
    };

    /**
     * Constructor for an outgoing call. callId stays null until the server assigns one, and the
     * call is not put in callMap here.
     */
    public MilatroCall(MilatroClient client, String from, String to) {
        this.context = client.context;
        this.client = client;
        this.from = from;
        this.to = to;
        this.outgoing = true;
        initCameras();
    }

    /**
     * Constructor for an incoming call. It registers the call in client.callMap and starts a 180 s
     * repeating timeout task, which cleanup cancels.
     */
    public MilatroCall(MilatroClient client, String incomingCallId, String from, String to) {
        this.callId = incomingCallId;
        this.context = client.context;
        this.client = client;
        this.from = from;
        this.to = to;
        initCameras();
        client.callMap.put(incomingCallId, this);
        if (timeoutTimer == null) {
            timeoutTimer = new Timer();
            timeoutTimer.schedule(new CallStatusCheckTask(this), 180000L, 180000L);
        }
    }

    /**
     * Picks the first front-facing and the first back-facing device. hasCameras is true only when
     * both exist, and switchCamera relies on that.
     */
    public final void initCameras() {
        CameraEnumerator cameraEnumerator;
        if (Camera2Enumerator.isSupported(context)) {
            cameraEnumerator = new Camera2Enumerator(context);
        } else {
            cameraEnumerator = new Camera1Enumerator();
        }
        String[] deviceNames = cameraEnumerator.getDeviceNames();
        if (deviceNames.length > 0) {
            for (String deviceName : deviceNames) {
                if (cameraEnumerator.isFrontFacing(deviceName)) {
                    frontCameraName = deviceName;
                    break;
                }
            }
            for (String deviceName : deviceNames) {
                if (cameraEnumerator.isBackFacing(deviceName)) {
                    rearCameraName = deviceName;
                    break;
                }
            }
        }
        // Names default to "", so a missing camera shows up as empty here.
        hasCameras = !MediaUtils.isEmpty(frontCameraName) && !MediaUtils.isEmpty(rearCameraName);
    }

    /**
     * Sends the local SDP. sdp carries the SDP text in description and its kind in type: 1
     * offer, 2 pranswer, 3 answer. Any other type sends the SDP with no type.
     */
    public static void sendSdp(MilatroCall call, LocalSdp sdp) {
        try {
            JSONObject data = new JSONObject();
            data.put("sdp", sdp.description);
            if (sdp.type == 1) {
                //offer
                data.put("type", "offer");
            } else if (sdp.type == 3) {
                //answer
                data.put("type", "answer");
            } else if (sdp.type == 2) {
                //pranswer
                data.put("type", "pranswer");
            }
            Packet packet = new Packet(EventType.CALL_SDP_CANDIDATE);
            packet.put("callId", call.callId);
            packet.put("data", data);
            synchronized (CallbackRegistry.lock) {
                packet.put("requestId", ++CallbackRegistry.requestCounter);
            }
            packet.put("type", "sdp");
            call.client.packetSendThread.enqueue(packet);
        } catch (JSONException e) {
            Logger.getLogger(MilatroCall.class.getName()).log(Level.SEVERE, null, e);
        }
    }

    /**
     * Silently does nothing when there is no session or no capturer, and the listener is then
     * never called.
     */
    public final void doSwitchCamera(final StatusListener statusListener, String cameraName) {
        if (mediaSession != null && CallMediaManager.cameraCapturer != null) {
            CallMediaManager.cameraCapturer.switchCamera(new CameraSwitchCallback(statusListener), cameraName);
        }
    }

    /**
     * Toggles an existing local track. If there is no track yet, enabling starts video capture,
     * while disabling does nothing.
     */
    public final void setVideoEnabled(boolean enable) {
        if (mediaSession != null) {
            if (mediaSession.videoTrack != null) {
                mediaSession.videoTrack.setEnabled(enable);
            } else if (enable) {
                mediaSession.reconfigureMedia(true, true);
            }
        }
    }

    /**
     * Runs on the client executor. It builds the media session from the stored incoming packet,
     * marks the call answered, sends a 200 receipt, replays signalling that was buffered before
     * answering, and starts the periodic tasks. Answering an ENDED call only reports ENDED back to
     * the listener, and an error to the status listener.
     */
    public final void doAnswer(final StatusListener statusListener) {
        if (!client.isConnected()) {
            if (statusListener != null) {
                ErrorNotifier.notifyError(-1, "MilatroClient has not been connected yet.", statusListener);
            }
            if (callListener != null) {
                callListener.onError(this, -1, "MilatroClient has not been connected yet.");
            }
        } else if (answeredOnOtherDevice) {
            if (statusListener != null) {
                ErrorNotifier.notifyError(-2, "This call is answered from another device.", statusListener);
            }
            if (callListener != null) {
                callListener.onError(this, -2, "This call is answered from another device.");
            }
        } else if (state != SignalingState.ENDED) {
            // The reserved request id links the 200 receipt below to the StatusListener that is
            // registered under it.
            synchronized (CallbackRegistry.lock) {
                requestId = ++CallbackRegistry.requestCounter;
            }
            Packet incomingPacket = client.incomingCallPackets.get(callId);
            if (incomingPacket != null) {
                try {
                    incomingPacket.parseData();
                    boolean fromInternal = incomingPacket.getBoolean("fromInternal");
                    JSONArray iceServerArray = (JSONArray) incomingPacket.getValue("iceServers");
                    LinkedList<IceServer> servers = new LinkedList<>();
                    // An empty or missing iceServers array gives an empty server list, and the
                    // session is still created.
                    if (!MediaUtils.isEmpty(iceServerArray)) {
                        for (int i = 0; i < iceServerArray.length(); i++) {
                            JSONObject server = iceServerArray.getJSONObject(i);
                            servers.add(new IceServer(server.getString("urls"), server.optString("username"),
                                    server.optString("credential")));
                        }
                    }
                    // fromInternal picks the call type: app-to-app incoming when true,
                    // phone-to-app otherwise.
                    setCallType(fromInternal ? CallType.APP_TO_APP_INCOMING : CallType.PHONE_TO_APP);
                    mediaSession = new CallMediaManager(this, servers, sessionListener);
                    if (captureListener != null) {
                        mediaSession.captureSessionListener = captureListener;
                    }
                    // false is passed here, where the outgoing direction may differ. mediaSession
                    // must exist before the buffered SDP is replayed below.
                    mediaSession.setupConnection(false);
                } catch (JSONException e) {
                    Logger.getLogger(MilatroCall.class.getName()).log(Level.SEVERE, null, e);
                }
            }
            // 200 marks the call answered. onCallState later promotes it to 1000 when media
            // connects, and transfer and hold accept either value.
            callStatus = 200;
            state = SignalingState.ANSWERED;
            if (statusListener != null) {
                CallbackRegistry.statusListeners.put(requestId, statusListener);
            }
            RequestSender.sendCallState(client, requestId, callId, 200, "Call answer function");
            if (callListener != null) {
                callListener.onSignalingStateChange(this, SignalingState.ANSWERED, "Starting", -1, "");
            }
            // Apply the sdp and candidates that arrived before the call was answered
            String key = callId + keySuffix;
            QueuedEvent sdpEvent = client.pendingSdps.get(key);
            if (sdpEvent != null) {
                try {
                    JSONObject data = new JSONObject(sdpEvent.data);
                    // If no incoming packet was stored, mediaSession can still be null here, and a
                    // buffered SDP would then fail on this call.
                    mediaSession.setRemoteDescription(this, data);
                    // The entry is removed only after it was handled, so a JSON failure leaves it
                    // in place for cleanup to drop.
                    client.pendingSdps.remove(key);
                } catch (JSONException e) {
                    Logger.getLogger(MilatroCall.class.getName()).log(Level.SEVERE, null, e);
                }
            }
            LinkedBlockingQueue<QueuedEvent> queue;
            // Candidates are replayed only once the remote description is set, presumably by
            // setRemoteDescription above. Otherwise they stay queued under the key.
            if (remoteDescSet && (queue = client.pendingCandidates.get(key)) != null) {
                while (!queue.isEmpty()) {
                    QueuedEvent candidateEvent = queue.poll();
                    if (candidateEvent != null) {
                        try {
                            JSONObject data = new JSONObject(candidateEvent.data);
                            mediaSession.addIceCandidate(data);
                        } catch (JSONException e) {
                            Logger.getLogger(MilatroCall.class.getName()).log(Level.SEVERE, null, e);
                        }
                    }
                }
            }
            // The per-second media task runs only for calls that are not p2p. The stats task
            // samples every 3 s into a fresh statsArray, which saveStats persists.
            if (!p2p) {
                mediaTimer = new Timer();
                mediaTask = new IceRestartTask(this);
                mediaTimer.schedule(mediaTask, 0L, 1000L);
            }
            statsArray = new JSONArray();
            statsTimer = new Timer();
            statsTask = new StatsLogTask(this);
            statsTimer.schedule(statsTask, 0L, 3000L);
        } else {
            if (statusListener != null) {
                ErrorNotifier.notifyError(-3, "This call has ended.", statusListener);
            }
            if (callListener != null) {
                callListener.onSignalingStateChange(this, SignalingState.ENDED, "Ended", -1, "");
            }
        }
    }

    /**
     * Registers the start listener and the call under a new request id before enqueueing
     * CALL_START, so the server reply can be matched back to this call.
     */
    public final void doStartCall(final StatusListener statusListener) {
        synchronized (CallbackRegistry.lock) {
            requestId = ++CallbackRegistry.requestCounter;
        }
        CallbackRegistry.callbackListeners.put(requestId, new StartCallListener(this, statusListener));
        client.outgoingCallRequests.put(requestId, this);
        Packet packet = new Packet(EventType.CALL_START);
        packet.put("requestId", requestId);
        packet.put("toNumber", getTo());
        packet.put("fromNumber", getFrom());
        packet.put("video", isVideoCall());
        if (!MediaUtils.isEmpty(custom)) {
            packet.put("custom", custom);
        }
        if (encryptPhone != null) {
            packet.put("encryptPhone", encryptPhone);
        }
        // With no packetSendThread the packet is dropped, and the registered listeners stay in their
        // maps.
        if (client.packetSendThread != null) {
            client.packetSendThread.enqueue(packet);
        }
    }

    /**
     * Set listener to get notified about captured frame events.
     *
     * @param captureSessionListener Capture session listener.
     */
    public void setCaptureSessionListener(CaptureSessionListener captureSessionListener) {
        this.captureListener = captureSessionListener;
        if (mediaSession != null) {
            mediaSession.captureSessionListener = captureSessionListener;
        }
    }

    /**
     * Get the instance of the local SurfaceViewRenderer.
     *
     * @return the local SurfaceViewRenderer.
     */
    public SurfaceViewRenderer getLocalView() {
        if (localSurfaceView == null) {
            localSurfaceView = new SurfaceViewRenderer(context);
        }
        return localSurfaceView;
    }

    /**
     * Get the instance of the local TextureViewRenderer.
     *
     * @return the local TextureViewRenderer.
     */
    public TextureViewRenderer getLocalView2() {
        if (localTextureView == null) {
            localTextureView = new TextureViewRenderer(context);
        }
        return localTextureView;
    }

    /**
     * Get the instance of the remote SurfaceViewRenderer.
     *
     * @return the remote SurfaceViewRenderer.
     */
    public SurfaceViewRenderer getRemoteView() {
        if (remoteSurfaceView == null) {
            remoteSurfaceView = new SurfaceViewRenderer(context);
        }
        return remoteSurfaceView;
    }

    /**
     * Get the instance of the remote TextureViewRenderer.
     *
     * @return the remote TextureViewRenderer.
     */
    public TextureViewRenderer getRemoteView2() {
        if (remoteTextureView == null) {
            remoteTextureView = new TextureViewRenderer(context);
        }
        return remoteTextureView;
    }

    /**
     * Set video quality.
     *
     * @param quality 1 = 720p, 2= 1080p, otherwise 480p.
     * @deprecated
     */
    @Deprecated
    public void setQuality(int quality) {
        switch (quality) {
            case 1:
                this.videoQuality = VideoQuality.QUALITY_720P;
                break;
            case 2:
                this.videoQuality = VideoQuality.QUALITY_1080P;
                break;
            default:
                this.videoQuality = VideoQuality.QUALITY_480P;
                break;
        }
    }

    /**
     * Get the video quality.
     *
     * @return VideoQuality.
     */
    public VideoQuality getVideoQuality() {
        return videoQuality;
    }

    /**
     * Set video quality.
     *
     * @param quality VideoQuality.
     */
    public void setVideoQuality(VideoQuality quality) {
        this.videoQuality = quality;
    }

    /**
     * Gets the call id
     *
     * @return String
     */
    public String getCallId() {
        return callId;
    }

    /**
     * Gets the from value
     *
     * @return String
     */
    public String getFrom() {
        return from;
    }

    /**
     * Gets the to value
     *
     * @return String
     */
    public String getTo() {
        return to;
    }

    /**
     * Identifies whether the call is video call or not
     *
     * @return boolean
     */
    public boolean isVideoCall() {
        return videoCall;
    }

    /**
     * @param videoCall Set the call type audio (false) or video (true).
     */
    public void setVideoCall(boolean videoCall) {
        this.videoCall = videoCall;
    }

    /**
     * Identifies whether the call comes from a phone. See also {@link #isAppToPhoneCall()}.
     *
     * @return boolean
     * @deprecated
     */
    @Deprecated
    public boolean isPhoneToAppCall() {
        return callType == CallType.PHONE_TO_APP;
    }

    /**
     * Gets the call type.
     *
     * @return CallType.
     */
    public CallType getCallType() {
        return callType;
    }

    /**
     * Sets the call type.
     *
     * @param callType CallType.
     */
    public void setCallType(CallType callType) {
        this.callType = callType;
    }

    /**
     * Identifies whether the call goes to a phone.
     *
     * @return boolean
     * @deprecated
     */
    @Deprecated
    public boolean isAppToPhoneCall() {
        return callType == CallType.APP_TO_PHONE;
    }

    /**
     * @param custom Custom data sent when the call starts.
     */
    public void setCustom(String custom) {
        this.custom = custom;
    }

    /**
     * @param encryptPhone Encrypted phone data sent when the call starts.
     */
    public void setEncryptPhone(JSONObject encryptPhone) {
        this.encryptPhone = encryptPhone;
    }

    /**
     * Gets the call status
     *
     * @return int.
     */
    public int getCallStatus() {
        return callStatus;
    }

    /**
     * Identifies whether the call is mute or not
     *
     * @return boolean
     */
    public boolean isMute() {
        return mute;
    }

    /**
     * Gets fromAlias
     *
     * @return String
     */
    public String getFromAlias() {
        return fromAlias;
    }

    /**
     * Gets toAlias
     *
     * @return String
     */
    public String getToAlias() {
        return toAlias;
    }

    /**
     * Gets encryptNumber
     *
     * @return String
     */
    public String getEncryptNumber() {
        return encryptNumber;
    }

    /**
     * Get data from your server.
     *
     * @return data.
     */
    public String getCustomDataFromYourServer() {
        return customDataFromYourServer;
    }

    /**
     * Gets customId
     *
     * @return String
     */
    public String getCustomId() {
        return customId;
    }

    /**
     * Sets customId
     *
     * @param customId String
     */
    public void setCustomId(String customId) {
        this.customId = customId;
    }

    /**
     * Sets the listener for receiving events related to this call
     *
     * @param callListener MilatroCallListener
     */
    public void setCallListener(MilatroCallListener callListener) {
        // The listener is assigned on the client executor, so callbacks from tasks queued before
        // this call may still see the old listener.
        if (client != null) {
            client.getExecutor().execute(() -> this.callListener = callListener);
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    public SignalingState getState() {
        return state;
    }

    public boolean isP2P() {
        return p2p;
    }

    /**
     * Send DTMF request. Only phone calls.
     *
     * @param digits DTMF
     * @param callback Status listener.
     */
    public void sendDTMF(String digits, StatusListener callback) {
        if (client != null) {
            int requestId;
            synchronized (CallbackRegistry.lock) {
                requestId = ++CallbackRegistry.requestCounter;
            }
            if (callback != null) {
                CallbackRegistry.statusListeners.put(requestId, callback);
            }
            Packet packet = new Packet(EventType.CALL_DTMF);
            PacketHelper.putRequestFields(requestId, packet, "requestId", "callId", callId);
            packet.put("digits", digits);
            if (client.packetSendThread != null) {
                client.packetSendThread.enqueue(packet);
            }
        } else {
            throw new MilatroException("MilatroClient is null");
        }

    }

    /**
     * Make the call outgoing.
     *
     * @param callback Status listener.
     */
    public void makeCall(final StatusListener callback) {
        if (client != null) {
            // Audio calls need RECORD_AUDIO only; video calls also need CAMERA. Without them, both
            // the callback and the listener get error -1 and nothing is sent.
            boolean granted = ContextCompat.checkSelfPermission(context, android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
            if (videoCall) {
                granted = ContextCompat.checkSelfPermission(context, android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(context, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
            }
            if (!granted) {
                if (callback != null) {
                    ErrorNotifier.notifyError(-1, "Permission is not granted", callback);
                }
                if (callListener != null) {
                    callListener.onError(this, -1, "Permission is not granted");
                }
                return;
            }
            // The connection is checked here on the caller thread, before the start request is
            // queued on the executor.
            if (client.isConnected()) {
                client.getExecutor().execute(() -> doStartCall(callback));
            } else {
                if (callback != null) {
                    ErrorNotifier.notifyError(-1, "MilatroClient has not been connected yet", callback);
                }
                if (callListener != null) {
                    callListener.onError(this, -1, "MilatroClient has not been connected yet.");
                }
            }
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    /**
     * Call is ringing.
     *
     * @param callback Status listener.
     */
    public void ringing(@Nullable StatusListener callback) {
        // Reserves a request id and stores it as this.requestId, then sends a 180 receipt and sets
        // callStatus to 180.
        if (client != null) {
            client.getExecutor().execute(() -> {
                int requestId;
                synchronized (CallbackRegistry.lock) {
                    requestId = ++CallbackRegistry.requestCounter;
                    this.requestId = requestId;
                }
                if (callback != null) {
                    CallbackRegistry.statusListeners.put(requestId, callback);
                }
                RequestSender.sendCallState(client, this.requestId, this.callId, 180, "Call ringing function");
                callStatus = 180;
            });
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    /**
     * Answer the call.
     *
     * @param callback Status listener.
     */
    public void answer(@Nullable final StatusListener callback) {
        if (client != null) {
            boolean granted = ContextCompat.checkSelfPermission(context, android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
            if (videoCall) {
                granted = ContextCompat.checkSelfPermission(context, android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(context, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
            }
            if (!granted) {
                if (callback != null) {
                    ErrorNotifier.notifyError(-1, "Permission is not granted", callback);
                }
                if (callListener != null) {
                    callListener.onError(this, -1, "Permission is not granted");
                }
                return;
            }
            // Permissions are checked on the caller thread. Everything else happens in doAnswer on
            // the executor.
            client.getExecutor().execute(() -> doAnswer(callback));
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    /**
     * Hang up the call.
     *
     * @param callback Status listener.
     */
    public void hangup(@Nullable final StatusListener callback) {
        hangup("Call hangup function", callback);
    }

    /**
     * Hang up the call.
     *
     * @param reason Additional reason info.
     * @param callback Status listener.
     */
    public void hangup(String reason, @Nullable final StatusListener callback) {
        if (client != null) {
            client.getExecutor().execute(new EndCallTask(this, callback, reason));
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    /**
     * Reject the call.
     *
     * @param callback Status listener.
     */
    public void reject(@Nullable final StatusListener callback) {
        reject("Call reject function", callback);
    }

    /**
     * Reject the call.
     *
     * @param reason Additional reason info.
     * @param callback Status listener.
     */
    public void reject(String reason, @Nullable final StatusListener callback) {
        if (client != null) {
            client.getExecutor().execute(new RejectCallTask(this, callback, reason));
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    /**
     * Tears down timers, pending signalling state, media objects and renderers, then persists
     * stats. With remove false the call stays in client.callMap, and only the per-call queues and
     * the incoming packet are dropped.
     */
    public final void cleanup(boolean remove) {
        if (statsTimer != null) {
            statsTimer.cancel();
            statsTimer = null;
        }
        if (mediaTask != null) {
            mediaTask.cancel();
            mediaTask = null;
        }
        if (mediaTimer != null) {
            mediaTimer.cancel();
            mediaTimer = null;
        }
        if (statsTask != null) {
            statsTask.cancel();
            statsTask = null;
        }
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
        // This throw comes after the timers are cancelled. A null client therefore still stops the
        // timers, but it skips media release and saveStats.
        if (client == null) {
            throw new MilatroException("MilatroClient has not been initialized.");
        }
        if (callId != null) {
            // Pending SDP and candidate queues are keyed by callId + keySuffix, the same key that
            // doAnswer drains.
            if (!MediaUtils.isEmpty(keySuffix)) {
                String key = callId + keySuffix;
                client.pendingSdps.remove(key);
                client.pendingCandidates.remove(key);
            }
            client.incomingCallPackets.remove(callId);
            if (remove) {
                client.callMap.remove(callId);
            }
        }
        if (mediaSession != null) {
            // Clearing initialized first makes a second cleanup of the same session skip the
            // dispose calls. The capturer, sources, factory and EGL base are static, so one
            // session releasing them affects every CallMediaManager.
            if (mediaSession.initialized) {
                mediaSession.initialized = false;
                //pc
                if (mediaSession.peerConnection != null) {
                    mediaSession.peerConnection.dispose();
                    mediaSession.peerConnection = null;
                }
                //audio
                if (CallMediaManager.audioSource != null) {
                    CallMediaManager.audioSource.dispose();
                    CallMediaManager.audioSource = null;
                }
                //video
                if (CallMediaManager.cameraCapturer != null) {
                    // Capture must stop before dispose. An interrupt is rethrown unchecked, which
                    // abandons the rest of cleanup.
                    try {
                        CallMediaManager.cameraCapturer.stopCapture();
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                    CallMediaManager.cameraCapturer.dispose();
                    CallMediaManager.cameraCapturer = null;
                }
                if (mediaSession.surfaceTextureHelper != null) {
                    mediaSession.surfaceTextureHelper.dispose();
                    mediaSession.surfaceTextureHelper = null;
                }
                if (CallMediaManager.videoSource != null) {
                    CallMediaManager.videoSource.dispose();
                    CallMediaManager.videoSource = null;
                }
                //factory
                if (CallMediaManager.peerConnectionFactory != null) {
                    CallMediaManager.peerConnectionFactory.dispose();
                    CallMediaManager.peerConnectionFactory = null;
                }
                //eglbase
                if (CallMediaManager.eglBase != null) {
                    CallMediaManager.eglBase.release();
                    CallMediaManager.eglBase = null;
                }
                // The shared EGL context is nulled together with eglBase, so later renderer init
                // calls need a fresh session.
                CallMediaManager.eglContext = null;
            }
            mediaSession = null;
        }
        if (localSurfaceView != null) {
            localSurfaceView.release();
            localSurfaceView = null;
        }
        if (localTextureView != null) {
            localTextureView.release();
            localTextureView = null;
        }
        if (remoteSurfaceView != null) {
            remoteSurfaceView.release();
            remoteSurfaceView = null;
        }
        if (remoteTextureView != null) {
            remoteTextureView.release();
            remoteTextureView = null;
        }
        saveStats();
    }

    /**
     * Mute the call.
     *
     * @param mute Mute (true) of unmute (false) the call.
     */
    public void mute(final boolean mute) {
        if (client != null) {
            client.getExecutor().execute(() -> {
                this.mute = mute;
                if (mediaSession != null) {
                    mediaSession.setMute(mute);
                }
            });
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    /**
     * Render the local video into the local SurfaceViewRenderer.
     *
     * @param isOverlay whether the view is placed as a media overlay
     */
    public void renderLocalView(boolean isOverlay) {
        renderLocalView(isOverlay, SCALE_ASPECT_FIT, null);
    }

    /**
     * Render the local video into the local SurfaceViewRenderer.
     *
     * @param isOverlay whether the view is placed as a media overlay
     * @param events RendererEvents
     */
    public void renderLocalView(boolean isOverlay, RendererCommon.RendererEvents events) {
        renderLocalView(isOverlay, SCALE_ASPECT_FIT, events);
    }

    /**
     * Render the local video into the local SurfaceViewRenderer.
     *
     * @param isOverlay whether the view is placed as a media overlay
     * @param scalingType ScalingType
     */
    public void renderLocalView(boolean isOverlay, ScalingType scalingType) {
        renderLocalView(isOverlay, scalingType, null);
    }

    /**
     * Render the local video into the local SurfaceViewRenderer.
     *
     * @param isOverlay whether the view is placed as a media overlay
     * @param scalingType ScalingType
     * @param events RendererEvents
     */
    public void renderLocalView(boolean isOverlay, ScalingType scalingType, RendererCommon.RendererEvents events) {
        // Does nothing until a local stream with at least one video track exists. The renderer is
        // released and re-initialised each time, so it can be called again with new settings.
        if (localStream != null && !MediaUtils.isEmpty(localStream.videoTracks)) {
            SurfaceViewRenderer renderer = getLocalView();
            renderer.release();
            renderer.init(eglContext, events);
            if (scalingType != null) {
                switch (scalingType) {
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
            // The local preview is mirrored, while remote views are not.
            renderer.setMirror(true);
            renderer.setZOrderMediaOverlay(isOverlay);
            renderer.setEnableHardwareScaler(true);
            // Only the first video track is rendered.
            localStream.videoTracks.get(0).addSink(renderer);
        }
    }

    /**
     * Render the local video into the local TextureViewRenderer.
     */
    public void renderLocalView2() {
        renderLocalView2(SCALE_ASPECT_FIT, null);
    }

    /**
     * Render the local video into the local TextureViewRenderer.
     *
     * @param events RendererEvents
     */
    public void renderLocalView2(RendererCommon.RendererEvents events) {
        renderLocalView2(SCALE_ASPECT_FIT, events);
    }

    /**
     * Render the local video into the local TextureViewRenderer.
     *
     * @param scalingType ScalingType
     */
    public void renderLocalView2(ScalingType scalingType) {
        renderLocalView2(scalingType, null);
    }

    /**
     * Render the local video into the local TextureViewRenderer.
     *
     * @param scalingType ScalingType
     * @param events RendererEvents
     */
    public void renderLocalView2(ScalingType scalingType, RendererCommon.RendererEvents events) {
        if (localStream != null && !MediaUtils.isEmpty(localStream.videoTracks)) {
            TextureViewRenderer renderer = getLocalView2();
            renderer.release();
            renderer.init(eglContext, events);
            if (scalingType != null) {
                switch (scalingType) {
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
            renderer.setMirror(true);
            renderer.setEnableHardwareScaler(true);
            localStream.videoTracks.get(0).addSink(renderer);
        }
    }

    /**
     * Render the remote video into the remote SurfaceViewRenderer.
     *
     * @param isOverlay whether the view is placed as a media overlay
     */
    public void renderRemoteView(boolean isOverlay) {
        renderRemoteView(isOverlay, SCALE_ASPECT_FIT, null);
    }

    /**
     * Render the remote video into the remote SurfaceViewRenderer.
     *
     * @param isOverlay whether the view is placed as a media overlay
     * @param events RendererEvents
     */
    public void renderRemoteView(boolean isOverlay, RendererCommon.RendererEvents events) {
        renderRemoteView(isOverlay, SCALE_ASPECT_FIT, events);
    }

    /**
     * Render the remote video into the remote SurfaceViewRenderer.
     *
     * @param isOverlay whether the view is placed as a media overlay
     * @param scalingType ScalingType
     */
    public void renderRemoteView(boolean isOverlay, ScalingType scalingType) {
        renderRemoteView(isOverlay, scalingType, null);
    }

    /**
     * Render the remote video into the remote SurfaceViewRenderer.
     *
     * @param isOverlay whether the view is placed as a media overlay
     * @param scalingType ScalingType
     * @param events RendererEvents
     */
    public void renderRemoteView(boolean isOverlay, ScalingType scalingType, RendererCommon.RendererEvents events) {
        // Does nothing until the remote stream has a video track, which arrives through
        // onAddStream.
        if (remoteStream != null && !MediaUtils.isEmpty(remoteStream.videoTracks)) {
            SurfaceViewRenderer renderer = getRemoteView();
            renderer.release();
            renderer.init(eglContext, events);
            if (scalingType != null) {
                switch (scalingType) {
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
            renderer.setMirror(false);
            renderer.setZOrderMediaOverlay(isOverlay);
            renderer.setEnableHardwareScaler(true);
            remoteStream.videoTracks.get(0).addSink(renderer);
        }
    }

    /**
     * Render the remote video into the remote TextureViewRenderer.
     */
    public void renderRemoteView2() {
        renderRemoteView2(SCALE_ASPECT_FIT, null);
    }

    /**
     * Render the remote video into the remote TextureViewRenderer.
     *
     * @param events RendererEvents
     */
    public void renderRemoteView2(RendererCommon.RendererEvents events) {
        renderRemoteView2(SCALE_ASPECT_FIT, events);
    }

    /**
     * Render the remote video into the remote TextureViewRenderer.
     *
     * @param scalingType ScalingType
     */
    public void renderRemoteView2(ScalingType scalingType) {
        renderRemoteView2(scalingType, null);
    }

    /**
     * Render the remote video into the remote TextureViewRenderer.
     *
     * @param scalingType ScalingType
     * @param events RendererEvents
     */
    public void renderRemoteView2(ScalingType scalingType, RendererCommon.RendererEvents events) {
        if (remoteStream != null && !MediaUtils.isEmpty(remoteStream.videoTracks)) {
            TextureViewRenderer renderer = getRemoteView2();
            renderer.release();
            renderer.init(eglContext, events);
            if (scalingType != null) {
                switch (scalingType) {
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
            renderer.setMirror(false);
            renderer.setEnableHardwareScaler(true);
            remoteStream.videoTracks.get(0).addSink(renderer);
        }
    }

    /**
     * Get the statistics of the call.
     *
     * @param listener CallStatsListener
     */
    public void getStats(CallStatsListener listener) {
        if (client != null) {
            client.getExecutor().execute(() -> {
                if (mediaSession != null) {
                    mediaSession.getStats(listener);
                }
            });
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    /**
     * Enable or disable the local video.
     *
     * @param enable Enable (true) or disable (false) the video.
     */
    public void enableVideo(boolean enable) {
        if (client != null) {
            client.getExecutor().execute(() -> setVideoEnabled(enable));
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    /**
     * Switch camera
     *
     * @param statusListener Status listener.
     */
    public void switchCamera(final StatusListener statusListener) {
        if (client != null) {
            // Switching is queued only when both a front and a rear camera were found. Otherwise
            // the listener gets error -1 naming what is missing.
            if (hasCameras) {
                client.getExecutor().execute(new SwitchCameraTask(this, statusListener));
            } else if (MediaUtils.isEmpty(frontCameraName) && MediaUtils.isEmpty(rearCameraName)) {
                ErrorNotifier.notifyError(-1, "The device does not have any cameras", statusListener);
            } else if (MediaUtils.isEmpty(rearCameraName)) {
                ErrorNotifier.notifyError(-1, "The device does not have a rear camera", statusListener);
            } else if (MediaUtils.isEmpty(frontCameraName)) {
                ErrorNotifier.notifyError(-1, "The device does not have a front camera", statusListener);
            }
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    /**
     * Switch camera
     *
     * @param statusListener Status listener.
     * @param cameraName Camera name.
     */
    public void switchCamera(final StatusListener statusListener, String cameraName) {
        if (client != null) {
            client.getExecutor().execute(() -> doSwitchCamera(statusListener, cameraName));
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    /**
     * Send call info.
     *
     * @param info json data.
     * @param callback Status listener.
     */
    public void sendCallInfo(JSONObject info, @Nullable StatusListener callback) {
        if (client != null) {
            int requestId;
            synchronized (CallbackRegistry.lock) {
                requestId = ++CallbackRegistry.requestCounter;
            }
            if (callback != null) {
                CallbackRegistry.statusListeners.put(requestId, callback);
            }
            Packet packet = new Packet(EventType.CALL_INFO);
            PacketHelper.putRequestFields(requestId, packet, "requestId", "callId", callId);
            packet.put("info", info);
            if (client.packetSendThread != null) {
                client.packetSendThread.enqueue(packet);
            }
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    /**
     * Transfer call to a user id.
     *
     * @param userId the user id to transfer the call to
     * @param callback Status listener.
     */
    public void transferToUserId(String userId, StatusListener callback) {
        if (client != null) {
            // Transfer is allowed only after answering (200) or once media is connected (1000).
            // Otherwise the callback gets error -2.
            if (callStatus == 200 || callStatus == 1000) {
                int requestId;
                synchronized (CallbackRegistry.lock) {
                    requestId = ++CallbackRegistry.requestCounter;
                }
                if (callback != null) {
                    CallbackRegistry.statusListeners.put(requestId, callback);
                }
                Packet packet = new Packet(EventType.TRANSFER_CALL);
                packet.put("requestId", requestId);
                packet.put("callId", callId);
                JSONObject to = new JSONObject();
                try {
                    to.put("number", userId);
                    to.put("type", "internal");
                    to.put("alias", userId);
                } catch (JSONException e) {
                    Logger.getLogger(RequestSender.class.getName()).log(Level.SEVERE, null, e);
                }
                packet.put("to", to);
                if (client.packetSendThread != null) {
                    client.packetSendThread.enqueue(packet);
                }
            } else {
                ErrorNotifier.notifyError(-2, "Call not answered.", callback);
            }
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    /**
     * Transfer call to a phone number.
     *
     * @param fromNumber the number used as the caller of the transferred call
     * @param toNumber the phone number to transfer the call to
     * @param callback Status listener.
     */
    public void transferToPhone(String fromNumber, String toNumber, StatusListener callback) {
        if (client != null) {
            if (callStatus == 200 || callStatus == 1000) {
                int requestId;
                synchronized (CallbackRegistry.lock) {
                    requestId = ++CallbackRegistry.requestCounter;
                }
                if (callback != null) {
                    CallbackRegistry.statusListeners.put(requestId, callback);
                }
                Packet packet = new Packet(EventType.TRANSFER_CALL);
                packet.put("requestId", requestId);
                packet.put("callId", callId);

                JSONObject from = new JSONObject();
                try {
                    from.put("number", fromNumber);
                    from.put("type", "external");
                    from.put("alias", fromNumber);
                } catch (JSONException e) {
                    Logger.getLogger(RequestSender.class.getName()).log(Level.SEVERE, null, e);
                }
                packet.put("from", from);

                JSONObject toJson = new JSONObject();
                try {
                    toJson.put("number", toNumber);
                    toJson.put("type", "external");
                    toJson.put("alias", toNumber);
                } catch (JSONException e) {
                    Logger.getLogger(RequestSender.class.getName()).log(Level.SEVERE, null, e);
                }
                packet.put("to", toJson);
                if (client.packetSendThread != null) {
                    client.packetSendThread.enqueue(packet);
                }
            } else {
                ErrorNotifier.notifyError(-2, "Call not answered.", callback);
            }
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    /**
     * Hold the voice call.
     *
     * @param callback Status listener.
     */
    public void hold(StatusListener callback) {
        if (client != null) {
            // Hold applies only to voice calls. The video check comes before the answered check.
            if (videoCall) {
                ErrorNotifier.notifyError(-1, "Only can hold a voice call.", callback);
                return;
            }
            if (callStatus != 200 && callStatus != 1000) {
                ErrorNotifier.notifyError(-2, "Call not answered.", callback);
            } else {
                int requestId;
                synchronized (CallbackRegistry.lock) {
                    requestId = ++CallbackRegistry.requestCounter;
                }
                if (callback != null) {
                    CallbackRegistry.statusListeners.put(requestId, callback);
                }
                Packet packet = new Packet(EventType.HOLD);
                PacketHelper.putRequestFields(requestId, packet, "requestId", "callId", callId);
                packet.put("hold", true);
                if (client.packetSendThread != null) {
                    client.packetSendThread.enqueue(packet);
                }
                // onHold is set as soon as the request is queued, without waiting for the server's
                // reply.
                onHold = true;
            }
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    /**
     * Unhold the voice call.
     *
     * @param callback Status listener.
     */
    public void unHold(StatusListener callback) {
        if (client != null) {
            if (videoCall) {
                ErrorNotifier.notifyError(-1, "Only can unhold a voice call.", callback);
                return;
            }
            if (callStatus != 200 && callStatus != 1000) {
                ErrorNotifier.notifyError(-2, "Call not answered.", callback);
            } else {
                int requestId;
                synchronized (CallbackRegistry.lock) {
                    requestId = ++CallbackRegistry.requestCounter;
                }
                if (callback != null) {
                    CallbackRegistry.statusListeners.put(requestId, callback);
                }
                Packet packet = new Packet(EventType.HOLD);
                PacketHelper.putRequestFields(requestId, packet, "requestId", "callId", callId);
                packet.put("hold", false);
                if (client.packetSendThread != null) {
                    client.packetSendThread.enqueue(packet);
                }
                onHold = false;
            }
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    /**
     * Appends this call's samples to the "stats" preference as one {callId: samples} entry, then
     * uploads them. Does nothing when there are no samples or no call id. Runs at the end of
     * cleanup, so it sees whatever statsArray holds when the call is torn down.
     */
    public final void saveStats() {
        if (statsArray == null || statsArray.length() == 0) {
            return;
        }
        if (callId == null) {
            return;
        }
        SessionPreferences.getInstance(context);
        String oldJsonString = SessionPreferences.preferences.getString("stats", null);
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(callId, statsArray);
            JSONArray jsonArray;
            if (!MediaUtils.isEmpty(oldJsonString)) {
                // Earlier entries are kept, so the stored array grows by one object per saved
                // call.
                jsonArray = new JSONArray(oldJsonString);
                jsonArray.put(jsonObject);
            } else {
                jsonArray = new JSONArray();
                jsonArray.put(jsonObject);
            }
            SessionPreferences.getInstance(context);
            SessionPreferences.editor.putString("stats", jsonArray.toString());
            SessionPreferences.editor.commit();
            // Stats are uploaded in batches of at most this many samples.
            int maxLength = 60;
            // Up to 60 samples go up in a single request. Larger arrays are split into batches by
            // the loop below.
            if (statsArray.length() <= maxLength) {
                MediaUtils.sendCallStats(context, client.accessToken, callId, MediaUtils.getDeviceId(context), statsArray);
            } else {
                JSONArray batch = new JSONArray();
                for (int i = 0; i < statsArray.length(); i++) {
                    batch.put(statsArray.getJSONObject(i));
                    // Each chunk takes 60 samples. For 130 samples the batches are 0-59, 60-119
                    // and 120-129, and the last one is sent by the else branch.
                    if ((i + 1) % maxLength == 0) {
                        MediaUtils.sendCallStats(context, client.accessToken, callId, MediaUtils.getDeviceId(context), batch);
                        batch = new JSONArray();
                    } else if (i == statsArray.length() - 1) {
                        MediaUtils.sendCallStats(context, client.accessToken, callId, MediaUtils.getDeviceId(context), batch);
                    }
                }
            }
        } catch (JSONException e) {
            Logger.getLogger(MilatroCall.class.getName()).log(Level.SEVERE, null, e);
        }
    }

    /**
     * Resume the video.
     */
    public void resumeVideo() {
        if (client != null) {
            client.getExecutor().execute(() -> {
                if (mediaSession != null) {
                    mediaSession.reconfigureMedia(true, true);
                }
            });
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    /**
     * Get a snapshot.
     *
     * @param callback Callback.
     */
    public void snapShot(CallbackListener<Bitmap> callback) {
        // Only stores the callback for the media session to call. With no session, the request is
        // dropped and the callback never fires.
        if (mediaSession != null) {
            mediaSession.snapshotCallback = callback;
        }
    }

    public static class MilatroCallStats {
        public int callPacketsLost;
        public int callPacketsReceived;
        public long callBytesReceived;
        public int videoPacketsLost;
        public int videoPacketsReceived;
        public long videoBytesReceived;
        public long timeStamp;
    }
}
