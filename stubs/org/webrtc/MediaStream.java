/*
 * Stand-in for the WebRTC Android library (org.webrtc), written for this project so the SDK runs on
 * a JVM: the real library is native code built for Android devices and cannot load here. Only the
 * members the SDK uses are present.
 */
package org.webrtc;


import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A group of audio and video tracks under one id. Remote streams are filled by the peer
 * connection on its signalling thread while the SDK reads them, so the lists are copy-on-write.
 */
public class MediaStream {
    public final List<AudioTrack> audioTracks = new CopyOnWriteArrayList<>();
    public final List<VideoTrack> videoTracks = new CopyOnWriteArrayList<>();
    private final String id;

    MediaStream(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public boolean addTrack(AudioTrack track) {
        return !audioTracks.contains(track) && audioTracks.add(track);
    }

    public boolean addTrack(VideoTrack track) {
        return !videoTracks.contains(track) && videoTracks.add(track);
    }

    public boolean removeTrack(AudioTrack track) {
        return audioTracks.remove(track);
    }

    public boolean removeTrack(VideoTrack track) {
        return videoTracks.remove(track);
    }

    /**
     * Removes and disposes every track of the stream.
     */
    public void dispose() {
        for (AudioTrack track : audioTracks) {
            removeTrack(track);
            track.dispose();
        }
        for (VideoTrack track : videoTracks) {
            removeTrack(track);
            track.dispose();
        }
    }
}