package unnamed;

import androidx.annotation.Nullable;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A POST whose JSON response goes to the given listeners. Each request carries the access token in
 * the X-MILATRO-AUTH header.
 */
public final class CallTraceLogRequest extends JsonObjectRequest {

    private final String accessToken;

    public CallTraceLogRequest(String url, @Nullable JSONObject jsonRequest, Response.Listener<JSONObject> listener, @Nullable Response.ErrorListener errorListener,
                               String accessToken) {
        super(Method.POST, url, jsonRequest, listener, errorListener);
        this.accessToken = accessToken;
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("X-MILATRO-AUTH", accessToken);
        return headers;
    }

}
