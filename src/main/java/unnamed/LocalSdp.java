package unnamed;

/**
 * Immutable pair of a local SDP's type (1 offer, 2 pranswer, 3 answer) and its text.
 */
public final class LocalSdp {
    public final int type;
    public final String description;

    public LocalSdp(int type, String description) {
        this.type = type;
        this.description = description;
    }
}
