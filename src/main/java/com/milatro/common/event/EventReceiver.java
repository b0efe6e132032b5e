/*
 * Base for subscribers; EventManager fills tag and receiverId when adding.
 */
package com.milatro.common.event;

public abstract class EventReceiver {
    public String tag;
    public int receiverId;
    public abstract void onReceive(Event event);
}
