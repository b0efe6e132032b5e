/*
 * Appends one WebRTC media constraint, built from the key and value, to the caller's list.
 */
package unnamed;

import java.util.List;

import org.webrtc.MediaConstraints;

public final class MediaConstraintsUtil {
    public static void addConstraint(String key, String value, List<MediaConstraints.KeyValuePair> list) {
        list.add(new MediaConstraints.KeyValuePair(key, value));
    }
}
