/*
 * Empty media projection callback handed to the screen capturer; it overrides nothing.
 */
package com.milatro.video;

import android.media.projection.MediaProjection;

public final class MediaProjectionCallback extends MediaProjection.Callback {
    public MediaProjectionCallback() {
    }
}
