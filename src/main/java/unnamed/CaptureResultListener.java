/*
 * Reports the outcome of a capture request to the user who asked for it. The report is a custom
 * message of type capture-result that echoes the request's id. A failure sends status 0 with no
 * image. A success sends status 1 with the captured Bitmap encoded as Base64. The stored call
 * supplies the client that sends it.
 */
package unnamed;

import android.graphics.Bitmap;

import com.milatro.call.MilatroCall2;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public final class CaptureResultListener extends CallbackListener {
    public final String requestId;
    public final String userId;
    public final MilatroCall2 call;

    public CaptureResultListener(MilatroCall2 call, String requestId, String userId) {
        this.call = call;
        this.requestId = requestId;
        this.userId = userId;
    }

    @Override
    public void onError(MilatroError error) {
        // The superclass handler runs first, then the failure reply goes out.
        super.onError(error);
        try {
            JSONObject captureResult = new JSONObject();
            captureResult.put("type", "capture-result");
            captureResult.put("requestId", requestId);
            captureResult.put("status", 0);
            call.client.sendCustomMessage(userId, captureResult, new StatusListener() {
                @Override
                public void onSuccess() {
                }
            });
        } catch (JSONException ex) {
            Logger.getLogger(MilatroCall2.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public void onSuccess(Object object) {
        // The success value must be a Bitmap; any other object fails this cast with
        // ClassCastException.
        Bitmap bitmap = (Bitmap) object;
        try {
            JSONObject captureResult = new JSONObject();
            captureResult.put("type", "capture-result");
            captureResult.put("requestId", requestId);
            captureResult.put("status", 1);
            captureResult.put("image-base64", MediaUtils.encodeBitmapToBase64(bitmap));
            call.client.sendCustomMessage(userId, captureResult, new ResultAckListener());
        } catch (JSONException ex) {
            Logger.getLogger(MilatroCall2.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
