/*
 * Stand-in for the WebRTC Android library (org.webrtc), written for this project so the SDK runs on
 * a JVM: the real library is native code built for Android devices and cannot load here. Only the
 * members the SDK uses are present.
 */
package org.webrtc;


import android.opengl.GLES20;
import android.opengl.GLException;

/**
 * GL helpers.
 */
public class GlUtil {
    private GlUtil() {
    }

    /**
     * Throws if the last GL call on this thread failed.
     */
    public static void checkNoGLES2Error(String msg) {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            throw new GLException(error, msg + ": GLES20 error: " + error);
        }
    }
}