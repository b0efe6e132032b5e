package com.milatro.video;

import android.content.Context;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.view.TextureView;

import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.webrtc.EglBase;
import org.webrtc.EglRenderer;
import org.webrtc.GlRectDrawer;
import org.webrtc.RendererCommon;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

/**
 * A TextureView that shows a video track: add it to the track as a sink, and every frame it
 * receives is drawn by an EglRenderer, on the renderer's own thread, into the view's
 * SurfaceTexture. Unlike SurfaceViewRenderer it can be moved, scaled and faded like any view.
 * init must run before frames arrive; release ends the drawing, and init may be called again
 * after it.
 */
public class TextureViewRenderer extends TextureView implements TextureView.SurfaceTextureListener, VideoSink {

    public final EglRenderer eglRenderer;
    public final RendererCommon.VideoLayoutMeasure videoLayoutMeasure = new RendererCommon.VideoLayoutMeasure();
    public RendererCommon.RendererEvents rendererEvents;

    /**
     * Guards the frame size, which the renderer thread writes and the main thread reads when
     * measuring.
     */
    public final Object layoutLock = new Object();
    /**
     * Cleared by init, so the first frame after a re-init is reported again.
     */
    public boolean firstFrameRendered;
    /**
     * Rotated frame size, 0 until the first frame; a zero keeps updateSurfaceSize from doing
     * anything.
     */
    public int rotatedFrameWidth;
    public int rotatedFrameHeight;
    public int frameRotation;
    /**
     * When true, the texture's buffer is sized to the part of the frame that is shown instead of
     * the view's size.
     */
    public boolean enableFixedSize;

    public TextureViewRenderer(Context context) {
        super(context);
        eglRenderer = new EglRenderer(getClass().getSimpleName());
        setSurfaceTextureListener(this);
    }

    /**
     * Starts the renderer on the shared EGL context. The view's surface may already exist when a
     * shown view is initialised again, and is then attached at once.
     */
    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        this.rendererEvents = rendererEvents;
        // Reset under the lock because onFrame reads and writes these on the track's thread.
        synchronized (layoutLock) {
            firstFrameRendered = false;
            rotatedFrameWidth = 0;
            rotatedFrameHeight = 0;
            frameRotation = 0;
        }
        eglRenderer.init(sharedContext, EglBase.CONFIG_PLAIN, new GlRectDrawer());
        SurfaceTexture surfaceTexture = getSurfaceTexture();
        if (surfaceTexture != null) {
            eglRenderer.createEglSurface(surfaceTexture);
        }
    }

    /**
     * Stops drawing and frees the renderer's EGL resources; the view keeps showing the last frame.
     */
    public void release() {
        eglRenderer.release();
    }

    public void setMirror(boolean mirror) {
        eglRenderer.setMirror(mirror);
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
        videoLayoutMeasure.setScalingType(scalingType);
        requestLayout();
    }

    public void setEnableHardwareScaler(boolean enabled) {
        enableFixedSize = enabled;
        // Applies at once if a surface and sizes exist; otherwise the next layout or size change
        // does.
        updateSurfaceSize();
    }

    /**
     * Called by the video track for each frame, on the track's thread. The first frame and every
     * change of size or rotation are reported to the RendererEvents and relayout the view.
     */
    @Override
    public void onFrame(VideoFrame frame) {
        boolean sizeChanged = false;
        synchronized (layoutLock) {
            if (!firstFrameRendered) {
                firstFrameRendered = true;
                // Listeners run under layoutLock on the track's thread; one that waits for the
                // main thread can deadlock with onMeasure.
                if (rendererEvents != null) {
                    rendererEvents.onFirstFrameRendered();
                }
            }
            if (rotatedFrameWidth != frame.getRotatedWidth() || rotatedFrameHeight != frame.getRotatedHeight()
                    || frameRotation != frame.getRotation()) {
                if (rendererEvents != null) {
                    // Reports unrotated buffer sizes: a 640x480 buffer at rotation 90 is reported
                    // as 640, 480, 90, but stored as 480x640.
                    rendererEvents.onFrameResolutionChanged(frame.getBuffer().getWidth(), frame.getBuffer().getHeight(), frame.getRotation());
                }
                rotatedFrameWidth = frame.getRotatedWidth();
                rotatedFrameHeight = frame.getRotatedHeight();
                frameRotation = frame.getRotation();
                sizeChanged = true;
            }
        }
        if (sizeChanged) {
            // Layout and buffer sizing belong to the main thread, so they are posted there.
            post(() -> {
                updateSurfaceSize();
                requestLayout();
            });
        }
        // Outside the lock, so drawing never holds up onMeasure.
        eglRenderer.onFrame(frame);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        Point size;
        synchronized (layoutLock) {
            // Under the lock so width and height come from the same frame.
            size = videoLayoutMeasure.measure(widthSpec, heightSpec, rotatedFrameWidth, rotatedFrameHeight);
        }
        setMeasuredDimension(size.x, size.y);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // A zero-height view would mean division by zero, so the last ratio is kept.
        if (bottom > top) {
            eglRenderer.setLayoutAspectRatio((right - left) / (float) (bottom - top));
        }
        updateSurfaceSize();
    }

    /**
     * With the hardware scaler on, crops the frame to the view's aspect ratio and sizes the
     * texture buffer to that crop, but never larger than the view.
     */
    public void updateSurfaceSize() {
        SurfaceTexture surfaceTexture = getSurfaceTexture();
        int frameWidth;
        int frameHeight;
        synchronized (layoutLock) {
            frameWidth = rotatedFrameWidth;
            frameHeight = rotatedFrameHeight;
        }
        // Does nothing until the flag is on, a surface exists and frame and view both have a size;
        // this also keeps the divisions below off zero.
        if (!enableFixedSize || surfaceTexture == null || frameWidth == 0 || frameHeight == 0
                || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float layoutAspectRatio = getWidth() / (float) getHeight();
        float frameAspectRatio = frameWidth / (float) frameHeight;
        int drawnFrameWidth = frameWidth;
        int drawnFrameHeight = frameHeight;
        // Wider frames lose width, taller ones height: a 1280x720 frame in a 400x400 view is cut
        // to 720x720.
        if (frameAspectRatio > layoutAspectRatio) {
            drawnFrameWidth = (int) (frameHeight * layoutAspectRatio);
        } else {
            drawnFrameHeight = (int) (frameWidth / layoutAspectRatio);
        }
        // Capped at the view size; in that example the buffer becomes 400x400.
        surfaceTexture.setDefaultBufferSize(Math.min(getWidth(), drawnFrameWidth), Math.min(getHeight(), drawnFrameHeight));
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        eglRenderer.createEglSurface(surface);
        updateSurfaceSize();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    /**
     * Waits until the renderer has let go of the surface, so the texture is not freed while it is
     * still drawn into.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Blocks this thread until the renderer thread has detached the surface and run the
        // callback.
        final CountDownLatch released = new CountDownLatch(1);
        eglRenderer.releaseEglSurface(released::countDown);
        try {
            released.await();
        } catch (InterruptedException ex) {
            Logger.getLogger(TextureViewRenderer.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
