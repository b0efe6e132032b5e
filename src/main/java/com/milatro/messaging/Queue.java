package com.milatro.messaging;

import java.io.Serializable;

/**
 * A live-chat routing queue of a chat profile.
 */
public class Queue implements Serializable {
}
