/*
 * Stand-in for the WebRTC Android library (org.webrtc), written for this project so the SDK runs on
 * a JVM: the real library is native code built for Android devices and cannot load here. Only the
 * members the SDK uses are present.
 */
package org.webrtc;


/**
 * The microphone source made from audio constraints. The stand-in records no sound.
 */
public class AudioSource extends MediaSource {
    AudioSource() {
    }
}