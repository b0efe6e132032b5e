package com.milatro.messaging;

/**
 * The live-chat state of a conversation: RINGING until it ends, then ENDED. The value is the
 * wire chatStatus.
 */
public enum ChatStatus {
    RINGING(0),
    ENDED(1);

    /**
     * Stored as a short by an unchecked cast, as in ChannelType.
     */
    private final short value;

    ChatStatus(int value) {
        this.value = (short) value;
    }

    /**
     * Unknown values fall back to RINGING.
     */
    public static ChatStatus getStatus(int value) {
        // Only 1 means ENDED; any other number reads as RINGING.
        if (value == 1) {
            return ENDED;
        }
        return RINGING;
    }

    public short getValue() {
        return value;
    }
}
