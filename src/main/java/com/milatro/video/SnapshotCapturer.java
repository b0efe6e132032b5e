/*
 * Sits between a WebRTC capturer and its video source: each start, stop and frame event goes to
 * the source's observer first, and start and stop also reach the track's session listener as
 * camera events. While the holder has a snapshot callback pending, the next frame becomes a bitmap
 * that is delivered once.
 */
package com.milatro.video;

import android.graphics.Bitmap;

import com.milatro.exception.MilatroError;

import org.webrtc.CapturerObserver;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSource;

import unnamed.MediaUtils;

/**
 * Forwards capturer observer events to the video source and, while a snapshot is pending,
 * converts the next captured frame to a {@link android.graphics.Bitmap} for snapshot delivery.
 */
public final class SnapshotCapturer implements CapturerObserver {
    public final VideoSource source;
    public final MilatroVideoTrack track;
    public final WebRtcManager holder;

    public SnapshotCapturer(WebRtcManager holder, VideoSource source, MilatroVideoTrack track) {
        this.holder = holder;
        this.source = source;
        this.track = track;
    }

    @Override
    public final void onCapturerStarted(boolean success) {
        source.getCapturerObserver().onCapturerStarted(success);
        if (track.captureSessionListener != null) {
            track.captureSessionListener.onCapturerStarted(MilatroVideoTrack.TrackType.CAMERA);
        }
    }

    @Override
    public final void onCapturerStopped() {
        source.getCapturerObserver().onCapturerStopped();
        if (track.captureSessionListener != null) {
            track.captureSessionListener.onCapturerStopped(MilatroVideoTrack.TrackType.CAMERA);
        }
    }

    @Override
    public final void onFrameCaptured(VideoFrame videoFrame) {
        source.getCapturerObserver().onFrameCaptured(videoFrame);
        if (holder.captureCallback != null && holder.lastFrame == null) {
            holder.lastFrame = videoFrame;
            Bitmap bitmap = MediaUtils.videoFrameToBitmap(videoFrame);
            // A freshly created bitmap has all-zero pixels, so if sameAs is true the frame decoded
            // to a blank image, which is reported as error code 1 instead of a snapshot.
            Bitmap emptyBitmap = Bitmap.createBitmap(
                    bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
            if (!bitmap.sameAs(emptyBitmap)) {
                holder.captureCallback.onSuccess(bitmap);
            } else {
                holder.captureCallback.onError(new MilatroError(1, "Snapshot false"));
            }
            // Clearing the callback ends the request, so later frames go only to the source until
            // a new callback is set.
            holder.captureCallback = null;
            holder.lastFrame = null;
        }
    }
}
