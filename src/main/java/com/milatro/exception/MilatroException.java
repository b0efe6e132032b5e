package com.milatro.exception;

/**
 * The exception describing that there is an error occurred on the Milatro SDK.
 */

public class MilatroException extends RuntimeException {

    /**
     * Fixed so serialized forms stay compatible across builds of this class.
     */
    private static final long serialVersionUID = 1L;

    public MilatroException() {
    }

    /**
     * Unchecked, so callers are not forced to catch it; thrown here when no client is passed.
     */
    public MilatroException(String s) {
        super(s);
    }

    public MilatroException(String s, Throwable throwable) {
        super(s, throwable);
    }

    public MilatroException(Throwable throwable) {
        super(throwable);
    }
}
