/*
 * Stand-in for the WebRTC Android library (org.webrtc), written for this project so the SDK runs on
 * a JVM: the real library is native code built for Android devices and cannot load here. Only the
 * members the SDK uses are present.
 */
package org.webrtc;


import android.opengl.EGL14;

/**
 * An EGL context shared by the codec factories and the renderers. The stand-in draws with no GL, so
 * the context is a plain token that renderers are given at init.
 */
public class EglBase {
    /** Attributes of a plain RGB888 OpenGL ES 2 config. */
    public static final int[] CONFIG_PLAIN = {
        EGL14.EGL_RED_SIZE, 8,
        EGL14.EGL_GREEN_SIZE, 8,
        EGL14.EGL_BLUE_SIZE, 8,
        EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
        EGL14.EGL_NONE
    };

    public interface Context {
    }

    private final Context context = new Context() {
    };

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }

    /**
     * This does nothing here; the real release destroys the EGL context.
     */
    public void release() {
    }
}
