/*
 * Wraps a video source's own capturer observer so that each capture event reaches the source first
 * and is then used for notifications and one-shot snapshots. Start and stop are reported to the
 * track's capture session listener as SCREEN captures. When WebRtcManager holds a
 * snapshotCallback, the next frame is turned into a bitmap for it, and the manager's snapshot
 * fields are cleared so a request is answered once.
 */
package com.milatro.video;

import android.graphics.Bitmap;

import com.milatro.exception.MilatroError;

import org.webrtc.CapturerObserver;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSource;

import unnamed.MediaUtils;

public final class SnapshotCapturerObserver implements CapturerObserver {

    public final WebRtcManager manager;
    public final VideoSource source;
    public final MilatroVideoTrack track;

    public SnapshotCapturerObserver(WebRtcManager manager, VideoSource source, MilatroVideoTrack track) {
        this.manager = manager;
        this.source = source;
        this.track = track;
    }

    @Override
    public final void onCapturerStarted(boolean success) {
        source.getCapturerObserver().onCapturerStarted(success);

        MilatroVideoTrack.CaptureSessionListener listener = track.captureSessionListener;
        if (listener != null) {
            listener.onCapturerStarted(MilatroVideoTrack.TrackType.SCREEN);
        }
    }

    @Override
    public final void onCapturerStopped() {
        source.getCapturerObserver().onCapturerStopped();

        MilatroVideoTrack.CaptureSessionListener listener = track.captureSessionListener;
        if (listener != null) {
            listener.onCapturerStopped(MilatroVideoTrack.TrackType.SCREEN);
        }
    }

    @Override
    public final void onFrameCaptured(VideoFrame videoFrame) {
        // Forwarding comes first, so the source gets every frame whether or not a snapshot is
        // pending.
        source.getCapturerObserver().onFrameCaptured(videoFrame);
        if (manager.snapshotCallback != null) {
            // A set snapshotFrame marks a snapshot in progress; a frame arriving meanwhile is not
            // used for a snapshot.
            if (manager.snapshotFrame == null) {
                manager.snapshotFrame = videoFrame;
                Bitmap bitmap = MediaUtils.videoFrameToBitmap(videoFrame);
                // An all-empty bitmap of the same size means nothing was captured
                boolean isBlack = bitmap.sameAs(Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig()));
                // A bitmap equal to a newly created one of the same size and config counts as a
                // failed capture, reported as MilatroError code 1.
                if (isBlack) {
                    manager.snapshotCallback.onError(new MilatroError(1, "Snapshot false"));
                } else {
                    manager.snapshotCallback.onSuccess(bitmap);
                }
                // Clearing both fields ends the request; another snapshot needs a new callback set
                // on the manager.
                manager.snapshotCallback = null;
                manager.snapshotFrame = null;
            }
        }
    }
}
