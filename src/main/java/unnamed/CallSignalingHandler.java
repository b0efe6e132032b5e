/*
 * Applies call-progress codes from the server to a known call. Each numeric code is mapped to a
 * signaling state and a message, stored on the call found in client.call2Map, and passed to the
 * call's listener. When an outgoing call is answered, each remote, non-player track in its room
 * gets a media listener and a subscription. Audio is always subscribed, and video only for video
 * calls. Codes of 400 and above then schedule the call's cleanup. Unknown call ids are ignored,
 * and a JSONException is rethrown unchecked on the executor thread.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall2;
import com.milatro.listener.StatusListener;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public final class CallSignalingHandler extends RequestHandler {

    @Override
    public void handle(Packet packet, MilatroClient client) {
        client.getExecutor().execute(() -> handleSignaling(packet, client));
    }

    public void handleSignaling(Packet packet, MilatroClient client) {
        packet.parseData();
        try {
            String callId = packet.getRequiredString("callId");
            int code = packet.getRequiredInt("code");
            // These defaults stand for codes below 400 that the switch does not name, such as 101
            // or 302: the state stays CALLING and the message stays empty, yet the listener is
            // still called.
            MilatroCall2.SignalingState signalingState = MilatroCall2.SignalingState.CALLING;
            String message = "";
            switch (code) {
                case 100:
                    message = "Calling";
                    signalingState = MilatroCall2.SignalingState.CALLING;
                    break;
                case 180:
                case 183:
                    signalingState = MilatroCall2.SignalingState.RINGING;
                    message = "Ringing";
                    break;
                // 486 and 603 land here rather than in default, so they report BUSY with the busy
                // cause. Since both are at least 400, they still trigger cleanup further down.
                case 486:
                case 603:
                    signalingState = MilatroCall2.SignalingState.BUSY;
                    message = MilatroCall2.EndCallCause.USER_BUSY.getValue();
                    break;
                case 200:
                    signalingState = MilatroCall2.SignalingState.ANSWERED;
                    message = "Starting";
                    break;
                default:
                    // Any other code from 400 up, for example 404 or 500, ends the call with the
                    // normal cause.
                    if (code >= 400) {
                        signalingState = MilatroCall2.SignalingState.ENDED;
                        message = MilatroCall2.EndCallCause.NORMAL.getValue();
                    }
            }
            if (callId != null) {
                MilatroCall2 milatroCall = client.call2Map.get(callId);
                if (milatroCall != null) {
                    // The raw code is kept next to the mapped state, so 180 and 183 stay distinct
                    // on the call even though both read RINGING.
                    milatroCall.callStatus = code;
                    milatroCall.signalingState = signalingState;

                    MilatroCall2.MilatroCallListener listener = milatroCall.callListener;
                    if (listener != null) {
                        // For every code the last two arguments are passed as -1 and an empty
                        // string.
                        listener.onSignalingStateChange(milatroCall, signalingState, message, -1, "");
                    }
                    // Once answered, an outgoing call subscribes to the room's remote tracks.
                    if (code == 200 && milatroCall.outgoing) {
                        MilatroRoom room = milatroCall.room;
                        if (room != null) {
                            // Only remote tracks get subscribed
                            List<MilatroVideoTrack> remoteTracks = new ArrayList<>(room.videoTracks.values());
                            if (!remoteTracks.isEmpty()) {
                                // Walking backwards keeps the indices of unvisited entries fixed
                                // while items are removed.
                                for (int i = remoteTracks.size() - 1; i >= 0; --i) {
                                    if (remoteTracks.get(i).isLocal()) {
                                        remoteTracks.remove(i);
                                    }
                                }
                            }
                            for (int i = 0; i < remoteTracks.size(); i++) {
                                MilatroVideoTrack trackInfo = remoteTracks.get(i);
                                // Player tracks are skipped and get no listener or
                                // subscription.
                                if (!trackInfo.player) {
                                    trackInfo.setListener(new MilatroVideoTrack.Listener() {
                                        @Override
                                        public void onMediaAvailable() {
                                            // The first camera track to get media becomes the
                                            // call's remoteTrack and raises onRemoteStream. Screen
                                            // captures, and any track arriving after remoteTrack
                                            // is set, are reported through onVideoTrackAdded
                                            // instead.
                                            if (milatroCall.remoteTrack == null) {
                                                if (trackInfo.isScreenCapture()) {
                                                    if (listener != null) {
                                                        listener.onVideoTrackAdded(trackInfo);
                                                    }
                                                } else {
                                                    milatroCall.remoteTrack = trackInfo;
                                                    if (listener != null) {
                                                        listener.onRemoteStream(milatroCall);
                                                    }
                                                }
                                            } else if (listener != null) {
                                                listener.onVideoTrackAdded(trackInfo);
                                            }
                                        }

                                        @Override
                                        public void onMediaStateChange(MilatroVideoTrack.MediaState mediaState) {
                                            if (listener != null) {
                                                // Every track state other than CONNECTED is
                                                // collapsed into DISCONNECTED for the call listener.
                                                listener.onMediaStateChange(milatroCall, mediaState == MilatroVideoTrack.MediaState.CONNECTED ? MilatroCall2.MediaState.CONNECTED : MilatroCall2.MediaState.DISCONNECTED);
                                            }
                                        }
                                    });
                                    MilatroVideoTrack.Options options = new MilatroVideoTrack.Options();
                                    options.audio(true);
                                    // Video is requested only when the call itself is a video
                                    // call, so a voice call subscribes to audio alone.
                                    options.video(milatroCall.isVideoCall());
                                    room.subscribe(trackInfo, options, new StatusListener() {
                                        @Override
                                        public void onSuccess() {
                                        }
                                    });
                                }

                            }
                        }
                    }
                    // This comes after the listener has seen the final state, so notification
                    // always precedes scheduled cleanup.
                    if (code >= 400) {
                        milatroCall.scheduleCleanup();

                    }
                }
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
}
