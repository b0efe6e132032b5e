/*
 * Stand-in for the WebRTC Android library (org.webrtc), written for this project so the SDK runs on
 * a JVM: the real library is native code built for Android devices and cannot load here. Only the
 * members the SDK uses are present.
 */
package org.webrtc;

import android.graphics.Matrix;
import android.opengl.GLES20;

import java.nio.ByteBuffer;

/**
 * Draws a VideoFrame into the bound framebuffer with GL. It uploads the frame's Y, U and V planes
 * into three luminance textures and sets the viewport; the stand-in drawer has no shader program,
 * so nothing is drawn from them. It needs a current GL context: on a host without GL every call
 * does nothing, and a picture read back from the framebuffer stays blank.
 */
public class VideoFrameDrawer {
    private final int[] yuvTextures = new int[3];

    public void drawFrame(VideoFrame frame, RendererCommon.GlDrawer drawer, Matrix additionalRenderMatrix,
                          int viewportX, int viewportY, int viewportWidth, int viewportHeight) {
        // Only I420 is drawn here, while the real drawer also takes texture and other buffers.
        if (!(frame.getBuffer() instanceof VideoFrame.I420Buffer)) {
            throw new IllegalArgumentException("Only I420 frames can be drawn");
        }
        VideoFrame.I420Buffer buffer = (VideoFrame.I420Buffer) frame.getBuffer();
        if (yuvTextures[0] == 0) {
            GLES20.glGenTextures(3, yuvTextures, 0);
        }
        int[] widths = {buffer.getStrideY(), buffer.getStrideU(), buffer.getStrideV()};
        int[] heights = {buffer.getHeight(), (buffer.getHeight() + 1) / 2, (buffer.getHeight() + 1) / 2};
        ByteBuffer[] planes = {buffer.getDataY(), buffer.getDataU(), buffer.getDataV()};
        for (int i = 0; i < 3; i++) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, yuvTextures[i]);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, widths[i], heights[i], 0,
                    GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, planes[i]);
        }
        GLES20.glViewport(viewportX, viewportY, viewportWidth, viewportHeight);
        GlUtil.checkNoGLES2Error("VideoFrameDrawer.drawFrame");
    }

    public void release() {
        GLES20.glDeleteTextures(3, yuvTextures, 0);
        yuvTextures[0] = 0;
        yuvTextures[1] = 0;
        yuvTextures[2] = 0;
    }
}
