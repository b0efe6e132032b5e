package unnamed;

/**
 * Immutable pair of strings: the signal's type ("sdp" or "candidate") and its JSON data; neither
 * is checked for null.
 */
public final class QueuedEvent {
    public final String type, data;

    public QueuedEvent(String type, String data) {
        this.type = type;
        this.data = data;
    }
}
