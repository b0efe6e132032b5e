/*
 * Observes the creation of a local WebRTC session description for a call. On success it moves to
 * the client's executor and stores the description on the call's media session. It then applies
 * the description to the peer connection, where an SdpHandler observes the result of the set. The
 * create-failure and set callbacks do nothing.
 */
package unnamed;

import com.milatro.call.MilatroCall;
import com.milatro.call.SdpHandler;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public final class LocalSdpObserver implements SdpObserver
{
    public final boolean isOutgoing;
    public final MilatroCall call;

    public LocalSdpObserver(final boolean isOutgoing, final MilatroCall call)
    {
        this.isOutgoing = isOutgoing;
        this.call = call;
    }

    public final void onCreateSuccess(final SessionDescription localDescription)
    {
        call.client.getExecutor().execute(
                new Runnable()
                {
                    public void run()
                    {
                        setLocalSdp(localDescription);
                    }
                });
    }

    public final void onCreateFailure(final String error)
    {
    }

    public final void onSetSuccess()
    {
    }

    public final void onSetFailure(final String error)
    {
    }

    public final void setLocalSdp(final SessionDescription localDescription)
    {
        // If the call has no media session, the new description is dropped without being set.
        if (call.mediaSession != null)
        {
            call.mediaSession.sessionDescription = localDescription;
            
            // The first argument true marks this SdpHandler as observing the local
            // description.
            call.mediaSession.peerConnection.setLocalDescription(new SdpHandler(true, isOutgoing, call), localDescription);
        }
    }
}
