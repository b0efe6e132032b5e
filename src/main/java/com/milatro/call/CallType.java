/*
 * Call directions between app and phone, each mapped to a short code from 0 to 3.
 */
package com.milatro.call;

public enum CallType {
    PHONE_TO_APP(0), APP_TO_PHONE(1), APP_TO_APP_INCOMING(2), APP_TO_APP_OUTGOING(3);

    private final short value;

    CallType(int value) {
        this.value = (short) value;
    }

    public short getValue() {
        return value;
    }
}
