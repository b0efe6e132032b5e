/*
 * Lists the event tags the notify methods in EventManager post, each constant carrying the string
 * that becomes an Event's tag and the key receivers register under.
 */
package com.milatro.common.event;

public enum EventNotify {
    CLIENT_CONNECTION_CONNECTED("com.milatro.client.connection_connected"),
    CLIENT_CONNECTION_DISCONNECTED("com.milatro.client.connection_disconnected"),
    CLIENT_INCOMING_CALL("com.milatro.client.incoming_call"),
    CLIENT_INCOMING_CALL2("com.milatro.client.incoming_call2"),
    CLIENT_CONNECTION_ERROR("com.milatro.client.connection_error"),
    CLIENT_REQUEST_NEW_TOKEN("com.milatro.client.request_new_token"),
    CLIENT_RECEIVE_CUSTOM_MESSAGE("com.milatro.client.receive_custom_message"),
    CLIENT_RECEIVE_TOPIC_MESSAGE("com.milatro.client.receive_topic_message"),
    CHAT_CONVERSATION_CHANGE("com.milatro.chat.conversation_change"),
    CHAT_MESSAGE_CHANGE("com.milatro.chat.message_change"),
    CHAT_USER_TYPING("com.milatro.chat.user_typing"),
    CHAT_USER_END_TYPING("com.milatro.chat.user_end_typing"),
    CHAT_SUPPORT_RECEIVE_CHAT_REQUEST("com.milatro.chat_support.receive_chat_request"),
    CHAT_SUPPORT_REQUEST_HANDLE_ON_ANOTHER_DEVICE("com.milatro.chat_support.request_handle_on_another_device"),
    CHAT_SUPPORT_TIMEOUT_ANSWER("com.milatro.chat_support.timeout_answer"),
    CHAT_SUPPORT_TIMEOUT_IN_QUEUE("com.milatro.chat_support.timeout_in_queue"),
    CHAT_SUPPORT_CONVERSATION_ENDED("com.milatro.chat_support.conversation_ended");
    /**
     * Values are all distinct, so each notification kind reaches its own receiver list.
     */
    private final String value;

    EventNotify(String value) {
        this.value = value;
    }
    /**
     * Receivers must register with this string rather than the constant's name, because
     * EventManager matches tags by string equality in its map.
     */
    public String getValue() {
        return this.value;
    }
}
