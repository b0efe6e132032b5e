/*
 * Stand-in for the WebRTC Android library (org.webrtc), written for this project so the SDK runs on
 * a JVM: the real library is native code built for Android devices and cannot load here. Only the
 * members the SDK uses are present.
 */
package org.webrtc;


import java.util.ArrayList;
import java.util.List;

/**
 * Key/value options for audio sources and for offers and answers (OfferToReceiveAudio,
 * OfferToReceiveVideo, IceRestart).
 */
public class MediaConstraints {

    public static class KeyValuePair {
        private final String key;
        private final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }
    }

    public final List<KeyValuePair> mandatory = new ArrayList<>();

    /**
     * The value of the last pair with this key, or null when there is none.
     */
    static String find(MediaConstraints constraints, String key) {
        String value = null;
        if (constraints != null) {
            for (KeyValuePair pair : constraints.mandatory) {
                if (pair.getKey().equals(key)) {
                    value = pair.getValue();
                }
            }
        }
        return value;
    }
}