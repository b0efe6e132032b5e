/*
 * Stand-in for the WebRTC Android library (org.webrtc), written for this project so the SDK runs on
 * a JVM: the real library is native code built for Android devices and cannot load here. Only the
 * members the SDK uses are present.
 */
package org.webrtc;


import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A local track fed by a VideoSource, or a remote track fed by its peer connection. Every frame
 * goes to every sink; while the track is disabled the sinks get black frames of the same size.
 */
public class VideoTrack extends MediaStreamTrack {
    private final List<VideoSink> sinks = new CopyOnWriteArrayList<>();
    private final VideoSource source;

    VideoTrack(String id, VideoSource source) {
        super(id, "video");
        this.source = source;
        if (source != null) {
            source.tracks.add(this);
        }
    }

    public void addSink(VideoSink sink) {
        if (sink == null) {
            throw new IllegalArgumentException("The VideoSink is not allowed to be null");
        }
        if (!sinks.contains(sink)) {
            sinks.add(sink);
        }
    }

    void deliver(VideoFrame frame) {
        if (disposed || sinks.isEmpty()) {
            return;
        }
        VideoFrame shown = frame;
        if (!enabled) {
            JavaI420Buffer black = JavaI420Buffer.allocate(frame.getBuffer().getWidth(), frame.getBuffer().getHeight());
            black.fill(16, 128, 128);
            shown = new VideoFrame(black, frame.getRotation(), frame.getTimestampNs());
        }
        for (VideoSink sink : sinks) {
            sink.onFrame(shown);
        }
    }

    @Override
    public void dispose() {
        sinks.clear();
        if (source != null) {
            source.tracks.remove(this);
        }
        super.dispose();
    }
}