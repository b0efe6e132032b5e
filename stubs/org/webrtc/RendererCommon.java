/*
 * Stand-in for the WebRTC Android library (org.webrtc), written for this project so the SDK runs on
 * a JVM: the real library is native code built for Android devices and cannot load here. Only the
 * members the SDK uses are present.
 */
package org.webrtc;

import android.graphics.Point;
import android.view.View;

/**
 * What renderers share: the scaling types, the events they report and how a view is sized to its
 * frames.
 */
public class RendererCommon {

    /**
     * Told of the first frame and of each change of frame size or rotation.
     */
    public interface RendererEvents {
        void onFirstFrameRendered();

        void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation);
    }

    /**
     * Draws frames for a renderer.
     */
    public interface GlDrawer {
        void release();
    }

    /**
     * FIT shows the whole frame, FILL fills the view and crops the frame, BALANCED crops at most so
     * that 56.25% of the frame stays visible.
     */
    public enum ScalingType {
        SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED
    }

    /**
     * Works out the size of a view from its measure specs, its frame size and the scaling type.
     */
    public static class VideoLayoutMeasure {
        private ScalingType scalingType = ScalingType.SCALE_ASPECT_BALANCED;

        public void setScalingType(ScalingType scalingType) {
            this.scalingType = scalingType;
        }

        public Point measure(int widthSpec, int heightSpec, int frameWidth, int frameHeight) {
            int maxWidth = View.getDefaultSize(Integer.MAX_VALUE, widthSpec);
            int maxHeight = View.getDefaultSize(Integer.MAX_VALUE, heightSpec);
            if (frameWidth == 0 || frameHeight == 0 || maxWidth == 0 || maxHeight == 0) {
                return new Point(maxWidth, maxHeight);
            }
            float frameAspect = frameWidth / (float) frameHeight;
            // The smallest part of the frame, in each direction, that must stay visible.
            float minVisible = scalingType == ScalingType.SCALE_ASPECT_FIT ? 1f
                    : scalingType == ScalingType.SCALE_ASPECT_FILL ? 0f : 0.5625f;
            Point size = new Point(maxWidth, maxHeight);
            if (minVisible > 0) {
                size.x = Math.min(maxWidth, Math.round(maxHeight / minVisible * frameAspect));
                size.y = Math.min(maxHeight, Math.round(maxWidth / minVisible / frameAspect));
            }
            if (View.MeasureSpec.getMode(widthSpec) == View.MeasureSpec.EXACTLY) {
                size.x = maxWidth;
            }
            if (View.MeasureSpec.getMode(heightSpec) == View.MeasureSpec.EXACTLY) {
                size.y = maxHeight;
            }
            return size;
        }
    }
}
