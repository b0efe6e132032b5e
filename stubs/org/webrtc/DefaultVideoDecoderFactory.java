/*
 * Stand-in for the WebRTC Android library (org.webrtc), written for this project so the SDK runs on
 * a JVM: the real library is native code built for Android devices and cannot load here. Only the
 * members the SDK uses are present.
 */
package org.webrtc;


/**
 * The usual decoder factory (hardware codecs on the shared EGL context, software otherwise).
 */
public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
    /**
     * This stub ignores eglContext and makes no codecs, unlike the real factory.
     */
    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
    }
}
