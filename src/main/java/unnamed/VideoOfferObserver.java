/*
 * Observes WebRTC SDP creation and setting for a MilatroVideoTrack and moves each result onto the
 * client's executor. For a local track, onCreateSuccess records the created description and sets
 * it on the peer connection with this same observer. The onSetSuccess that follows marks the local
 * description as set and sends it to the server as an offer packet. For a remote track,
 * onSetSuccess marks the remote description as set and applies any ICE candidates queued on the
 * track. Create and set failures are ignored.
 */
package unnamed;

import com.milatro.video.MilatroVideoTrack;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public final class VideoOfferObserver implements SdpObserver {
    public final MilatroVideoTrack track;
    public final boolean local;
    /**
     * applyLocalDescription writes this field and onLocalSetComplete reads it; it stays null for
     * observers that are not local.
     */
    public LocalSdp localDescription;

    public VideoOfferObserver(MilatroVideoTrack track, boolean local) {
        this.track = track;
        this.local = local;
    }

    @Override
    public final void onCreateSuccess(SessionDescription description) {
        track.client.getExecutor().execute(() -> applyLocalDescription(description));
    }

    @Override
    public final void onSetSuccess() {
        track.client.getExecutor().execute(this::onLocalSetComplete);
    }

    @Override
    public final void onCreateFailure(String error) {
    }

    @Override
    public final void onSetFailure(String error) {
    }

    /**
     * For a local observer this relies on applyLocalDescription having run first, because its
     * setLocalDescription call is what produces this onSetSuccess.
     */
    public final void onLocalSetComplete() {
        if (local) {
            track.localDescriptionSet = true;
            int requestId;
            // The counter is shared, so it is incremented under CallbackRegistry.lock so that
            // concurrent requests get distinct ids.
            synchronized (CallbackRegistry.lock) {
                requestId = ++CallbackRegistry.requestCounter;
            }
            Packet packet = new Packet(EventType.VIDEO_ENDPOINT_SDP);
            packet.put("requestId", requestId);
            packet.put("serverTrackId", track.getId());
            packet.put("serverPcId", track.sessionId);
            packet.put("roomId", track.getRoomId());
            packet.put("isLocal", true);
            JSONObject data = new JSONObject();
            try {
                data.put("sdp", localDescription.description);
                // The type sent is always offer, whatever numeric type was recorded in
                // localDescription.
                data.put("type", "offer");
            } catch (JSONException e) {
                Logger.getLogger(RequestSender.class.getName()).log(Level.SEVERE, null, e);
            }
            packet.put("data", data);
            PacketSendThread sendThread = track.client.packetSendThread;
            // Without a send thread the packet is dropped, although localDescriptionSet has
            // already been set to true.
            if (sendThread != null) {
                sendThread.enqueue(packet);
            }
        } else {
            track.remoteDescriptionSet = true;
            // Apply the ICE candidates that arrived before the description was set
            LinkedBlockingQueue<IceCandidateData> pending = track.pendingIceCandidates;
            if (pending != null) {
                // The null check is there because poll can return null if the queue is emptied
                // between isEmpty and poll.
                while (!pending.isEmpty()) {
                    IceCandidateData candidate = pending.poll();
                    if (candidate != null) {
                        track.addIceCandidate(candidate);
                    }
                }
            }
        }
    }

    public final void applyLocalDescription(SessionDescription description) {
        // Observers that are not local ignore created descriptions and never set a local
        // description.
        if (local) {
            // Numeric SDP type code: 1 by default, 2 for pranswer, 3 for answer
            int type = 1;
            if (description.type == SessionDescription.Type.PRANSWER) {
                type = 2;
            } else if (description.type == SessionDescription.Type.ANSWER) {
                type = 3;
            }
            localDescription = new LocalSdp(type, description.description);
            // Passing this observer makes its own onSetSuccess the next step after the description
            // is set.
            track.peerConnection.setLocalDescription(this, description);
        }
    }
}
