/*
 * Holds the process-wide WebRTC setup and the fields used for snapshots. The first getInstance
 * call builds the single instance, initializes the peer connection factory library, creates one
 * EGL context and builds a factory with default encoder and decoder on that context; later calls
 * return the same instance and ignore their context. bindRenderer draws a track into a
 * SurfaceViewRenderer with that EGL context, so getInstance must have run first.
 * SnapshotCapturerObserver reads and clears the snapshot fields.
 */
package com.milatro.video;

import android.content.Context;
import android.graphics.Bitmap;

import com.milatro.messaging.listeners.CallbackListener;

import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoTrack;

public final class WebRtcManager {
    /**
     * These statics are set only in getInstance's first call and stay null until then.
     */
    public static WebRtcManager instance = null;

    public static PeerConnectionFactory peerConnectionFactory;
    public static EglBase eglBase;
    public static EglBase.Context eglContext;

    public VideoFrame lastFrame;
    /**
     * Set while a snapshot frame is being converted; snapshotCallback is set by a caller to
     * request the next frame.
     */
    public VideoFrame snapshotFrame;

    public CallbackListener<Bitmap> captureCallback;
    public CallbackListener<Bitmap> snapshotCallback;

    /**
     * Synchronized so two first calls cannot both initialize the library and build factories.
     */
    public static synchronized WebRtcManager getInstance(Context context) {
        if (instance == null) {
            instance = new WebRtcManager();

            // Only the application context is handed to initialization.
            PeerConnectionFactory.InitializationOptions initOptions = PeerConnectionFactory.InitializationOptions
                    .builder(context.getApplicationContext())
                    .createInitializationOptions();
            PeerConnectionFactory.initialize(initOptions);

            eglBase = EglBase.create();
            eglContext = eglBase.getEglBaseContext();

            // Both flags off: the Intel VP8 encoder and H.264 High profile are not enabled.
            DefaultVideoEncoderFactory encoderFactory = new DefaultVideoEncoderFactory(eglContext, false, false);
            DefaultVideoDecoderFactory decoderFactory = new DefaultVideoDecoderFactory(eglContext);

            peerConnectionFactory = PeerConnectionFactory.builder()
                    .setVideoEncoderFactory(encoderFactory)
                    .setVideoDecoderFactory(decoderFactory)
                    .createPeerConnectionFactory();
        }
        return instance;
    }

    public static void bindRenderer(VideoTrack videoTrack,
                                    SurfaceViewRenderer viewRenderer,
                                    boolean onTop,
                                    RendererCommon.ScalingType scalingType,
                                    RendererCommon.RendererEvents rendererEvents) {
        // Releasing before init lets the same view be bound again to another track or events.
        viewRenderer.release();
        viewRenderer.setEnableHardwareScaler(true);
        viewRenderer.init(eglContext, rendererEvents);
        // A null scalingType leaves the renderer's scaling as it is; each case passes on the same
        // enum value.
        if (scalingType != null) {
            switch (scalingType) {
                case SCALE_ASPECT_FIT:
                    viewRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                    break;
                case SCALE_ASPECT_FILL:
                    viewRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                    break;
                case SCALE_ASPECT_BALANCED:
                    viewRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_BALANCED);
                    break;
            }
        }
        // onTop places this surface above other media surfaces in the window.
        viewRenderer.setZOrderMediaOverlay(onTop);
        videoTrack.addSink(viewRenderer);
    }
}
