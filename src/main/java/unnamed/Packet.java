/*
 * Holds one protocol message: a service id naming its event type, the raw body bytes with their
 * length, and the JSON object parsed from them. Receivers call parseData before reading, and
 * senders build jsonData through put. On a missing key the readers differ: getInt, getString and
 * the JSON getters fall back, while getBoolean and the getRequired ones throw JSONException. With
 * nothing parsed, all of them return defaults or null.
 */
package unnamed;

import android.os.Build;

import androidx.annotation.NonNull;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Packet {

    public final static byte[] header = "ST".getBytes();
    public short serviceId = 0;
    /**
     * parseData parses only when this is above zero, so a packet with rawData but a zero length
     * stays unparsed.
     */
    public int dataLength = 0;
    public byte[] rawData = new byte[0];
    public JSONObject jsonData = null;

    public Packet() {
    }

    public Packet(short serviceId) {
        this.serviceId = serviceId;
    }

    public Packet(EventType serviceId) {
        this.serviceId = serviceId.code;
    }

    public Object getValue(String key) {
        if (jsonData == null) {
            return null;
        }
        try {
            return jsonData.get(key);
        } catch (JSONException ex) {
            Logger.getLogger(Packet.class
                    .getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }

    /**
     * The first put creates the object, so a packet built for sending needs no parse.
     */
    public void put(String key, Object value) {
        if (jsonData == null) {
            jsonData = new JSONObject();
        }
        try {
            jsonData.put(key, value);
        } catch (JSONException ex) {
            Logger.getLogger(Packet.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    @NonNull
    @Override
    public String toString() {
        String dataString;
        if (jsonData == null) {
            dataString = new String(rawData);
        } else {
            dataString = jsonData.toString();
        }

        // serviceId is widened to int to look up its EventType; an id with no entry is printed as
        // the bare number.
        if (EventType.BY_ID.get((int) serviceId) != null) {
            return "Service=" + EventType.BY_ID.get((int) serviceId) + " | DATA=" + dataString;
        }
        return "Service=" + serviceId + " (UNKNOW_PACKET)" + " | DATA=" + dataString;
    }

    /**
     * With nothing parsed this gives an empty array, but a parsed body lacking an array at key
     * gives null from optJSONArray.
     */
    public JSONArray getJsonArray(String key) {
        JSONArray jsonArray;
        if (jsonData != null) {
            jsonArray = jsonData.optJSONArray(key);
        } else {
            jsonArray = new JSONArray();
        }

        return jsonArray;
    }

    public Integer getInt(String key) {
        Integer value = 0;
        if (jsonData != null) {
            value = jsonData.optInt(key);
        }
        return value;
    }

    public String getString(String key) {
        String value = "";
        if (jsonData != null) {
            value = jsonData.optString(key);
        }
        return value;
    }

    public JSONObject getJsonObject(String key) {
        JSONObject jsonObject;
        if (jsonData != null) {
            jsonObject = jsonData.optJSONObject(key);
        } else {
            jsonObject = new JSONObject();
        }
        return jsonObject;
    }

    public void parseData() {
        // Parsing replaces jsonData, so values put before a parse are lost.
        if (dataLength > 0) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    jsonData = new JSONObject(new String(rawData, StandardCharsets.UTF_8));
                } else {
                    jsonData = new JSONObject(new String(rawData, "UTF-8"));
                }
            } catch (JSONException | UnsupportedEncodingException e) {
                // On a decoding or JSON failure the bytes are retried with the platform's default
                // charset, and the first error is logged either way.
                try {
                    jsonData = new JSONObject(new String(rawData));
                } catch (JSONException ex) {
                    Logger.getLogger(Packet.class.getName()).log(Level.SEVERE, null, ex);
                }
                Logger.getLogger(Packet.class.getName()).log(Level.SEVERE, null, e);
            }
        }
    }

    public String getRequiredString(String key) throws JSONException {
        if (jsonData != null) {
            return jsonData.getString(key);
        }
        // Returns null instead of throwing when nothing was parsed, so a missing body behaves
        // differently from a missing key.
        return null;
    }

    public Integer getRequiredInt(String key) throws JSONException {
        if (jsonData != null) {
            return jsonData.getInt(key);
        }
        return null;
    }

    public boolean getBoolean(String key) throws JSONException {
        // Without a parsed body this is false; with one, a missing or non-boolean key throws.
        boolean result = false;
        if (jsonData != null) {
            result = jsonData.getBoolean(key);
        }
        return result;
    }
}
