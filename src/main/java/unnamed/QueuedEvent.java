package unnamed;

/**
 * Immutable pair of strings; neither is checked for null.
 */
public final class QueuedEvent {
    public final String first, second;

    public QueuedEvent(String first, String second) {
        this.first = first;
        this.second = second;
    }
}
