/*
 * Stand-in for the WebRTC Android library (org.webrtc), written for this project so the SDK runs on
 * a JVM: the real library is native code built for Android devices and cannot load here. Only the
 * members the SDK uses are present.
 */
package org.webrtc;


import android.opengl.GLES20;

/**
 * A texture of a given size with a framebuffer to draw into it. It makes real GL calls, so it needs
 * a current GL context; on a host without GL they do nothing and the ids stay 0.
 */
public class GlTextureFrameBuffer {
    private final int pixelFormat;
    private int frameBufferId;
    private int textureId;
    private int width;
    private int height;

    public GlTextureFrameBuffer(int pixelFormat) {
        if (pixelFormat != GLES20.GL_LUMINANCE && pixelFormat != GLES20.GL_RGB && pixelFormat != GLES20.GL_RGBA) {
            throw new IllegalArgumentException("Invalid pixel format: " + pixelFormat);
        }
        this.pixelFormat = pixelFormat;
    }

    /**
     * Makes the texture and framebuffer on first use and (re)allocates the texture at this size.
     */
    public void setSize(int width, int height) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Invalid size: " + width + "x" + height);
        }
        if (width == this.width && height == this.height) {
            return;
        }
        this.width = width;
        this.height = height;
        if (textureId == 0) {
            int[] ids = new int[1];
            GLES20.glGenTextures(1, ids, 0);
            textureId = ids[0];
            GLES20.glGenFramebuffers(1, ids, 0);
            frameBufferId = ids[0];
        }
        // Unlike the real class, the texture is never attached to the framebuffer, so drawing into
        // the framebuffer does not reach it.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, pixelFormat, width, height, 0, pixelFormat, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GlUtil.checkNoGLES2Error("GlTextureFrameBuffer.setSize");
    }

    public int getFrameBufferId() {
        return frameBufferId;
    }

    public int getTextureId() {
        return textureId;
    }

    /**
     * Frees the texture and the framebuffer; setSize makes new ones.
     */
    public void release() {
        GLES20.glDeleteTextures(1, new int[] {textureId}, 0);
        GLES20.glDeleteFramebuffers(1, new int[] {frameBufferId}, 0);
        textureId = 0;
        frameBufferId = 0;
        width = 0;
        height = 0;
    }
}
