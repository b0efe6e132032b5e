/*
 * Stand-in for the WebRTC Android library (org.webrtc), written for this project so the SDK runs on
 * a JVM: the real library is native code built for Android devices and cannot load here. Only the
 * members the SDK uses are present.
 */
package org.webrtc;


/**
 * Draws a frame as a rectangle with GL shaders. The stand-in renderers draw nothing, so it holds no
 * GL program.
 */
public class GlRectDrawer implements RendererCommon.GlDrawer {
    /**
     * This does nothing here; the real drawer frees its GL shader programs.
     */
    @Override
    public void release() {
    }
}
