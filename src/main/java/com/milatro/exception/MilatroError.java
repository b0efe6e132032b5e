package com.milatro.exception;

import androidx.annotation.NonNull;

/**
 * The error describing why a request has failed.
 */

public class MilatroError {

    /**
     * A code of 0 means none was given, as the message-only and empty constructors leave it unset.
     */
    private int code;
    private String message;

    public MilatroError() {
    }

    public MilatroError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public MilatroError(String message) {
        this.message = message;
    }

    /**
     * Get the code describing the reason the request has failed.
     */
    public int getCode() {
        return this.code;
    }

    /**
     * Get the error message describing the reason the request has failed.
     */
    public String getMessage() {
        return message;
    }

    /**
     * Marked non-null, yet returns null when no message was set.
     */
    @NonNull
    @Override
    public String toString() {
        return this.message;
    }
}
