/*
 * Stand-in for the WebRTC Android library (org.webrtc), written for this project so the SDK runs on
 * a JVM: the real library is native code built for Android devices and cannot load here. Only the
 * members the SDK uses are present.
 */
package org.webrtc;


/**
 * Sends one local track on a peer connection; removeTrack takes it back.
 */
public class RtpSender {
    /** Null once the sender was removed from its peer connection. */
    MediaStreamTrack track;

    RtpSender(MediaStreamTrack track) {
        this.track = track;
    }
}