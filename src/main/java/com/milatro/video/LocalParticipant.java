/*
 * Holds the local participant's id and three permission flags, which callers assign directly and
 * read back through the can methods.
 */
package com.milatro.video;

public class LocalParticipant {
    public final String participantId;
    /**
     * All three flags start false until set.
     */
    public boolean controlAllowed;
    public boolean subscribeAllowed;
    public boolean publishAllowed;

    public LocalParticipant(String participantId) {
        this.participantId = participantId;
    }

    public String getId() {
        return participantId;
    }

    public boolean canControl() {
        return controlAllowed;
    }

    public boolean canPublish() {
        return publishAllowed;
    }

    public boolean canSubscribe() {
        return subscribeAllowed;
    }
}
