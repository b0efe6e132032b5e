/*
 * Maps the two concrete object kinds, conversations and messages, to fixed short codes, and
 * fromObject picks the code from an object's runtime class.
 */
package com.milatro.messaging;

public abstract class MilatroObject {

    public enum Type {

        CONVERSATION(0),
        MESSAGE(1);

        private final short value;

        Type(int value) {
            this.value = (short) value;
        }

        /**
         * Any other subclass throws IllegalArgumentException, and a null argument throws
         * NullPointerException because getClass is called on it.
         */
        public static Type fromObject(MilatroObject object) {
            if (object instanceof Conversation) {
                return CONVERSATION;
            } else if (object instanceof Message) {
                return MESSAGE;
            } else {
                throw new IllegalArgumentException("Invalid object type: " + object.getClass());
            }
        }

        public short getValue() {
            return value;
        }
    }
}
