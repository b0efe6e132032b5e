/*
 * Holds the payload keys that the notify methods in EventManager use to store values in an Event,
 * each prefixed with BASE so every key shares one namespace.
 */
package com.milatro.common.event;

public class EventConstants {
    public static final String BASE = "com.milatro";

    public static final String MILATRO_CLIENT = BASE + ".milatro_client";
    public static final String IS_RECONNECTING = BASE + ".is_reconnecting";
    public static final String MILATRO_CALL = BASE + ".milatro_call";
    public static final String MILATRO_CALL2 = BASE + ".milatro_call2";
    public static final String MILATRO_ERROR = BASE + ".milatro_error";
    public static final String FROM = BASE + ".from";
    /**
     * MESSAGE holds either a JSON message payload or a changed message object, depending on the
     * event's tag.
     */
    public static final String MESSAGE = BASE + ".message";

    public static final String CHANGE_TYPE = BASE + ".change_type";
    public static final String CONVERSATION = BASE + ".conversation";
    public static final String USER = BASE + ".user";
    public static final String CHAT_REQUEST = BASE + ".chat_request";
    public static final String CHAT_REQUEST_STATE = BASE + ".chat_request_state";
}
