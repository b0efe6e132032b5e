/*
 * Stand-in for the WebRTC Android library (org.webrtc), written for this project so the SDK runs on
 * a JVM: the real library is native code built for Android devices and cannot load here. Only the
 * members the SDK uses are present.
 */
package org.webrtc;

import android.graphics.SurfaceTexture;
import android.view.Surface;

/**
 * Draws the frames it is given onto a surface, after init and once it has a surface; frames that
 * come before are dropped. The stand-in has no GL, so drawing a frame only counts it and keeps it
 * as the frame on show.
 */
public class EglRenderer implements VideoSink {
    private final String name;
    private RendererCommon.GlDrawer drawer;
    private Object surface;
    private boolean mirror;
    private float layoutAspectRatio;
    private VideoFrame shownFrame;
    private int framesRendered;
    private int framesDropped;

    public EglRenderer(String name) {
        this.name = name;
    }

    public synchronized void init(EglBase.Context sharedContext, int[] configAttributes, RendererCommon.GlDrawer drawer) {
        if (this.drawer != null) {
            throw new IllegalStateException(name + "Already initialized");
        }
        this.drawer = drawer;
        framesRendered = 0;
        framesDropped = 0;
    }

    public synchronized void createEglSurface(Surface surface) {
        this.surface = surface;
    }

    public synchronized void createEglSurface(SurfaceTexture surfaceTexture) {
        this.surface = surfaceTexture;
    }

    /**
     * Lets go of the surface; completionCallback runs once nothing is drawn into it any more.
     */
    public void releaseEglSurface(Runnable completionCallback) {
        synchronized (this) {
            surface = null;
        }
        // The callback runs at once on the caller's thread here; the real renderer runs it later
        // on its render thread.
        completionCallback.run();
    }

    public synchronized void release() {
        if (drawer == null) {
            return;
        }
        drawer.release();
        drawer = null;
        shownFrame = null;
    }

    public synchronized void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public synchronized void setLayoutAspectRatio(float layoutAspectRatio) {
        this.layoutAspectRatio = layoutAspectRatio;
    }

    @Override
    public synchronized void onFrame(VideoFrame frame) {
        if (drawer == null || surface == null) {
            framesDropped++;
            return;
        }
        shownFrame = frame;
        framesRendered++;
    }
}
