/*
 * Stand-in for the WebRTC Android library (org.webrtc), written for this project so the SDK runs on
 * a JVM: the real library is native code built for Android devices and cannot load here. Only the
 * members the SDK uses are present.
 */
package org.webrtc;


/**
 * Anything that takes video frames from a track: renderers.
 */
public interface VideoSink {
    void onFrame(VideoFrame frame);
}