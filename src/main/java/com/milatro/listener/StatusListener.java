package com.milatro.listener;

import com.milatro.exception.MilatroError;

/**
 * Result of a request that returns no value. onError and onProgress do nothing unless overridden.
 */
public abstract class StatusListener {

    /**
     * Must be implemented; override onError as well, or failures go unnoticed.
     */
    public abstract void onSuccess();

    public void onError(MilatroError error) {
    }

    /**
     * Upload progress in percent, for requests that upload a file.
     */
    public void onProgress(int percent) {
    }
}
