package com.milatro.messaging.listeners;

import com.milatro.messaging.MilatroChange;

/**
 * Told of every insert, update and delete of a local conversation or message.
 */
public interface ChangeEventListener {

    /**
     * change.getObjectType throws if the object is null; check getObject first when unsure.
     */
    void onChangeEvent(MilatroChange change);
}
