package com.milatro.messaging;

/**
 * A change to a local conversation or message, handed to ChangeEventListener.onChangeEvent.
 */
public class MilatroChange {

    /**
     * DELETE carries the object as it was read before removal, as ChatTransferHandler sends it.
     */
    public enum Type {
        INSERT,
        UPDATE,
        DELETE
    }

    private final Type changeType;
    /**
     * Nothing here checks that this is non-null, though getObjectType needs it to be.
     */
    private final MilatroObject object;

    public MilatroChange(Type changeType, MilatroObject object) {
        this.changeType = changeType;
        this.object = object;
    }

    public Type getChangeType() {
        return changeType;
    }

    public MilatroObject getObject() {
        return object;
    }

    /**
     * CONVERSATION or MESSAGE, from the class of the object; a null object throws.
     */
    public MilatroObject.Type getObjectType() {
        return MilatroObject.Type.fromObject(object);
    }
}
