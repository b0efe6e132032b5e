/*
 * Stand-in for the WebRTC Android library (org.webrtc), written for this project so the SDK runs on
 * a JVM: the real library is native code built for Android devices and cannot load here. Only the
 * members the SDK uses are present.
 */
package org.webrtc;


import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The capture thread and the surface a capturer draws into. On a device the camera or the screen
 * draws into a SurfaceTexture and each new picture comes out as a frame. Here the stand-in device
 * draws a moving test picture into it every 100 ms while someone listens, so frames reach the
 * capturer on this thread as they would on a phone.
 */
public class SurfaceTextureHelper {
    static final long FRAME_INTERVAL_MS = 100;

    private final ScheduledThreadPoolExecutor thread;
    private volatile Thread captureThread;
    private ScheduledFuture<?> listening;
    private int textureWidth;
    private int textureHeight;
    private int frameNumber;
    /** The colour of the picture, which tells the front camera, back camera and screen apart. */
    int cb = 128;
    int cr = 128;

    private SurfaceTextureHelper(final String threadName) {
        thread = new ScheduledThreadPoolExecutor(1, runnable -> {
            Thread t = new Thread(runnable, threadName);
            t.setDaemon(true);
            captureThread = t;
            return t;
        });
    }

    /**
     * The shared context is ignored here, while the real helper shares it with its own EGL
     * context.
     */
    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper(threadName);
    }

    void setTextureSize(int width, int height) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Texture size must be positive: " + width + "x" + height);
        }
        textureWidth = width;
        textureHeight = height;
    }

    /**
     * Runs a task on the capture thread.
     */
    void execute(Runnable task) {
        thread.execute(() -> {
            try {
                task.run();
            } catch (RuntimeException ex) {
                Logger.getLogger(SurfaceTextureHelper.class.getName()).log(Level.SEVERE, null, ex);
            }
        });
    }

    /**
     * Runs a task on the capture thread and waits for it, so no frame is delivered after it.
     */
    void invoke(Runnable task) throws InterruptedException {
        if (Thread.currentThread() == captureThread) {
            task.run();
            return;
        }
        Future<?> done = thread.submit(task);
        try {
            done.get();
        } catch (ExecutionException ex) {
            Logger.getLogger(SurfaceTextureHelper.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * From now on every new picture goes to the listener, on the capture thread.
     */
    void startListening(final VideoSink listener) {
        // A new listener replaces the earlier one here, while the real helper throws
        // IllegalStateException when one is already set.
        stopListening();
        listening = thread.scheduleAtFixedRate(() -> {
            JavaI420Buffer buffer = JavaI420Buffer.allocate(textureWidth, textureHeight);
            buffer.drawPattern(frameNumber++, cb, cr);
            try {
                listener.onFrame(new VideoFrame(buffer, 0, System.nanoTime()));
            } catch (RuntimeException ex) {
                Logger.getLogger(SurfaceTextureHelper.class.getName()).log(Level.SEVERE, null, ex);
            }
        }, 0, FRAME_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    void stopListening() {
        if (listening != null) {
            listening.cancel(false);
            listening = null;
        }
    }

    /**
     * Stops delivering pictures and ends the capture thread once its queued work is done.
     */
    public void dispose() {
        // This returns without waiting, unlike the real dispose.
        thread.execute(this::stopListening);
        thread.shutdown();
    }
}
