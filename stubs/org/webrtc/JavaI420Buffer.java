/*
 * Stand-in for the WebRTC Android library (org.webrtc), written for this project so the SDK runs on
 * a JVM: the real library is native code built for Android devices and cannot load here. Only the
 * members the SDK uses are present.
 */
package org.webrtc;


import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * An I420 frame buffer in plain Java heap memory.
 */
public class JavaI420Buffer implements VideoFrame.I420Buffer {
    private final int width;
    private final int height;
    private final byte[] y;
    private final byte[] u;
    private final byte[] v;

    private JavaI420Buffer(int width, int height) {
        this.width = width;
        this.height = height;
        y = new byte[width * height];
        u = new byte[getStrideU() * ((height + 1) / 2)];
        v = new byte[u.length];
    }

    /**
     * The planes are plain heap arrays here; the real allocate takes native memory that is freed
     * only when the buffer is released.
     */
    public static JavaI420Buffer allocate(int width, int height) {
        return new JavaI420Buffer(width, height);
    }

    /**
     * Sets every pixel to one colour.
     */
    void fill(int luma, int cb, int cr) {
        Arrays.fill(y, (byte) luma);
        Arrays.fill(u, (byte) cb);
        Arrays.fill(v, (byte) cr);
    }

    /**
     * Draws the stand-in picture: diagonal luma stripes that move with the frame number, over a
     * colour (cb, cr) that tells the sources apart.
     */
    void drawPattern(int frameNumber, int cb, int cr) {
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                y[row * width + col] = (byte) (16 + ((col + row + frameNumber * 8) & 0x7f) * 219 / 127);
            }
        }
        Arrays.fill(u, (byte) cb);
        Arrays.fill(v, (byte) cr);
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public ByteBuffer getDataY() {
        return ByteBuffer.wrap(y).asReadOnlyBuffer();
    }

    @Override
    public ByteBuffer getDataU() {
        return ByteBuffer.wrap(u).asReadOnlyBuffer();
    }

    @Override
    public ByteBuffer getDataV() {
        return ByteBuffer.wrap(v).asReadOnlyBuffer();
    }

    @Override
    public int getStrideY() {
        return width;
    }

    @Override
    public int getStrideU() {
        return (width + 1) / 2;
    }

    @Override
    public int getStrideV() {
        return (width + 1) / 2;
    }
}
