/*
 * Groups listener interfaces for stream media availability and call statistics, plus a plain
 * holder for timestamp, packet, loss and byte counts.
 */
package com.milatro.video;

public final class MilatroStream {

    public interface MilatroStreamListener {
        void onStreamMediaAvailable(MilatroStream stream);
    }

    public interface MilatroStreamStatsListener {
        void onCallStats(MilatroStreamStats milatroStreamStats);
    }

    public static class MilatroStreamStats {
        public double timeStamp;
        public int packetsReceived, packetsLost, bytesReceived;
    }
}
