/*
 * Stand-in for the WebRTC Android library (org.webrtc), written for this project so the SDK runs on
 * a JVM: the real library is native code built for Android devices and cannot load here. Only the
 * members the SDK uses are present.
 */
package org.webrtc;

import android.content.Context;
import android.graphics.Point;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * A SurfaceView that shows a video track: add it to the track as a sink. The first frame and every
 * change of frame size or rotation are reported to the RendererEvents given at init; frames are
 * drawn by an EglRenderer once the view has its surface. init must come before frames, release
 * ends the drawing, and init may be called again after release.
 */
public class SurfaceViewRenderer extends SurfaceView implements SurfaceHolder.Callback, VideoSink {
    private final EglRenderer eglRenderer = new EglRenderer("SurfaceViewRenderer");
    private final RendererCommon.VideoLayoutMeasure videoLayoutMeasure = new RendererCommon.VideoLayoutMeasure();
    private RendererCommon.RendererEvents rendererEvents;
    private boolean isFirstFrameRendered;
    private int rotatedFrameWidth;
    private int rotatedFrameHeight;
    private int frameRotation;
    private boolean enableFixedSize;

    public SurfaceViewRenderer(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        synchronized (this) {
            this.rendererEvents = rendererEvents;
            isFirstFrameRendered = false;
            rotatedFrameWidth = 0;
            rotatedFrameHeight = 0;
            frameRotation = 0;
        }
        eglRenderer.init(sharedContext, EglBase.CONFIG_PLAIN, new GlRectDrawer());
    }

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

    /**
     * When on, the surface buffer is sized to the frame instead of the view.
     */
    public void setEnableHardwareScaler(boolean enabled) {
        // The flag is read only at the next surfaceCreated here, while the real renderer resizes
        // the surface at once.
        enableFixedSize = enabled;
    }

    @Override
    public void onFrame(VideoFrame frame) {
        boolean sizeChanged = false;
        synchronized (this) {
            if (rendererEvents != null && !isFirstFrameRendered) {
                isFirstFrameRendered = true;
                rendererEvents.onFirstFrameRendered();
            }
            if (rotatedFrameWidth != frame.getRotatedWidth() || rotatedFrameHeight != frame.getRotatedHeight()
                    || frameRotation != frame.getRotation()) {
                if (rendererEvents != null) {
                    rendererEvents.onFrameResolutionChanged(frame.getBuffer().getWidth(), frame.getBuffer().getHeight(), frame.getRotation());
                }
                rotatedFrameWidth = frame.getRotatedWidth();
                rotatedFrameHeight = frame.getRotatedHeight();
                frameRotation = frame.getRotation();
                sizeChanged = true;
            }
        }
        if (sizeChanged) {
            post(this::requestLayout);
        }
        eglRenderer.onFrame(frame);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        Point size;
        synchronized (this) {
            size = videoLayoutMeasure.measure(widthSpec, heightSpec, rotatedFrameWidth, rotatedFrameHeight);
        }
        setMeasuredDimension(size.x, size.y);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (bottom > top) {
            eglRenderer.setLayoutAspectRatio((right - left) / (float) (bottom - top));
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (enableFixedSize) {
            synchronized (this) {
                if (rotatedFrameWidth > 0 && rotatedFrameHeight > 0) {
                    holder.setFixedSize(rotatedFrameWidth, rotatedFrameHeight);
                }
            }
        }
        eglRenderer.createEglSurface(holder.getSurface());
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // This returns at once, while the real renderer waits until the EGL surface is released.
        eglRenderer.releaseEglSurface(() -> { });
    }
}
