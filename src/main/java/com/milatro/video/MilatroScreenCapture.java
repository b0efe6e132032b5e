/*
 * Captures the device screen as a local WebRTC video track. The constructor prepares a
 * MilatroVideoTrack marked local and of SCREEN type, and it computes the capture dimensions once.
 * createCapture then takes the projection permission Intent and builds the capturer, source,
 * texture helper and stream through WebRtcManager. It starts capturing and passes the filled track
 * to the callback. createCapture relies on the track and dimensions set up in the constructor.
 */
package com.milatro.video;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Insets;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowInsets;
import android.view.WindowMetrics;

import androidx.annotation.RequiresApi;

import com.milatro.messaging.listeners.CallbackListener;

import org.webrtc.MediaStream;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

import unnamed.MediaUtils;

@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
public class MilatroScreenCapture {

    public final Activity activity;
    public final MilatroVideoTrack videoTrack;
    public final VideoDimensions dimensions;
    public Intent intent;

    public MilatroScreenCapture(Activity activity) {
        this.activity = activity;
        videoTrack = new MilatroVideoTrack();
        videoTrack.local = true;
        // Audio and video flags are false even though frames are captured; screenCapture marks the
        // track as a screen source.
        videoTrack.audioEnabled = false;
        videoTrack.videoEnabled = false;
        videoTrack.screenCapture = true;
        videoTrack.trackType = MilatroVideoTrack.TrackType.SCREEN;
        // The local id is the device id plus the creation millis, so captures created in different
        // milliseconds get different ids.
        videoTrack.localId = MediaUtils.getDeviceId(activity) + "-" + System.currentTimeMillis();
        // On API 30 and above, the size is the window bounds minus system bar insets; bounds of
        // 1080 by 2400 with 80 top and 120 bottom insets give 1080 by 2200.
        if (Build.VERSION.SDK_INT >= 30) {
            WindowMetrics metrics = activity.getWindowManager().getCurrentWindowMetrics();
            Insets insets = metrics.getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
            int width = metrics.getBounds().width() - insets.left - insets.right;
            int height = metrics.getBounds().height() - insets.top - insets.bottom;
            dimensions = new VideoDimensions(width, height);
        } else {
            // Older releases use the full real display size halved, so 1080 by 2400 gives 540 by
            // 1200.
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            int width = metrics.widthPixels / 2;
            int height = metrics.heightPixels / 2;
            dimensions = new VideoDimensions(width, height);
        }
    }

    public void createCapture(Intent intent, CallbackListener<MilatroVideoTrack> callback) {
        this.intent = intent;
        ScreenCapturerAndroid screenCapturer = new ScreenCapturerAndroid(intent, new MediaProjectionCallback());
        // The manager instance is fetched and attached before its static peerConnectionFactory and
        // eglContext are used below.
        WebRtcManager manager = WebRtcManager.getInstance(activity);
        videoTrack.webRtcHelper = manager;
        MediaStream mediaStream = WebRtcManager.peerConnectionFactory.createLocalMediaStream("ARDAMS" + System.currentTimeMillis());
        videoTrack.remoteStream = mediaStream;
        SurfaceTextureHelper textureHelper = SurfaceTextureHelper.create("CaptureScreenThread", WebRtcManager.eglContext);
        VideoSource videoSource = WebRtcManager.peerConnectionFactory.createVideoSource(screenCapturer.isScreencast());
        // The capturer is initialized with the texture helper and the observer before
        // startCapture; the observer is given the manager, the source and this track.
        screenCapturer.initialize(textureHelper, activity, new SnapshotCapturerObserver(manager, videoSource, videoTrack));
        // Capture runs at the stored dimensions and 30 frames per second.
        screenCapturer.startCapture(dimensions.width, dimensions.height, 30);
        VideoTrack webRtcTrack = WebRtcManager.peerConnectionFactory.createVideoTrack("ARDAMSv0" + System.currentTimeMillis(), videoSource);
        videoTrack.videoTrack = webRtcTrack;
        videoTrack.videoSource = videoSource;
        videoTrack.videoCapturer = screenCapturer;
        videoTrack.surfaceTextureHelper = textureHelper;
        // The track is added to the stream and marked unreleased only after every field is stored
        // on videoTrack, so the callback receives a complete track.
        mediaStream.addTrack(webRtcTrack);
        videoTrack.released = false;
        if (callback != null) callback.onSuccess(videoTrack);
    }
}
