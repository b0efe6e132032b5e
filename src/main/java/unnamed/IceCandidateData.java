package unnamed;

/**
 * A local or remote ICE candidate, copied out of WebRTC's IceCandidate so it can be queued and
 * sent as "sdpMid", "sdpMLineIndex" and "candidate".
 */
public final class IceCandidateData {
    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String sdp;

    public IceCandidateData(String sdpMid, int sdpMLineIndex, String sdp) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
    }
}
