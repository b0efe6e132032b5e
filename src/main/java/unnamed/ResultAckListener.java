/*
 * Acknowledgement listener that ignores success; capture results are sent with it.
 */
package unnamed;

import com.milatro.listener.StatusListener;

public final class ResultAckListener extends StatusListener {
    @Override
    public void onSuccess() {
    }
}
