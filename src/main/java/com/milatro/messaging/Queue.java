package com.milatro.messaging;

import java.io.Serializable;

/**
 * A live-chat routing queue of a chat profile. Plain public fields, filled in elsewhere.
 */
public class Queue implements Serializable {

    public String id;
    public String name;
}
