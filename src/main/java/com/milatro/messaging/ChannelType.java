package com.milatro.messaging;

/**
 * The channel a conversation or chat request comes from. The value is the wire channelType.
 */
public enum ChannelType {
    NORMAL(0),
    LIVECHAT(1),
    FACEBOOK(2),
    ZALO(3);

    /**
     * Kept as a short, so values must fit in 16 bits; the constructor casts without checking.
     */
    private final short value;

    ChannelType(int value) {
        this.value = (short) value;
    }

    /**
     * Unknown values fall back to NORMAL.
     */
    public static ChannelType getType(int value) {
        switch (value) {
            case 1:
                return LIVECHAT;
            case 2:
                return FACEBOOK;
            case 3:
                return ZALO;
            default:
                return NORMAL;
        }
    }

    public short getValue() {
        return value;
    }
}
