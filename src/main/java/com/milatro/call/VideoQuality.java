/*
 * Video resolution levels from 288p to 1080p, each mapped to a short code from 0 to 3.
 */
package com.milatro.call;

public enum VideoQuality {
    QUALITY_288P(0), QUALITY_480P(1), QUALITY_720P(2), QUALITY_1080P(3);

    private final short value;

    VideoQuality(int value) {
        this.value = (short) value;
    }

    public short getValue() {
        return value;
    }
}
