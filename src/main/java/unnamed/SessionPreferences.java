package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public final class SessionPreferences
{
    /**
     * Created lazily with double-checked locking. The field is volatile so other threads see a
     * fully built instance.
     */
    public static volatile SessionPreferences instance;
    public static SharedPreferences preferences;
    public static SharedPreferences.Editor editor;

    public static SessionPreferences getInstance(Context context)
    {
        if (instance == null)
        {
            // This locks on VolleyQueueHolder.class, not on this class. Any other code
            // synchronizing on that class will contend with this one.
            synchronized (VolleyQueueHolder.class)
            {
                if (instance == null)
                {
                    instance = new SessionPreferences();
                    // Only the first caller's Context is used. Later calls ignore their context,
                    // and the preferences file name is fixed.
                    preferences = context.getSharedPreferences("com.milatro.android.sdk", Context.MODE_PRIVATE);
                    editor = preferences.edit();
                }
            }
        }
        return instance;
    }

    /**
     * Stores a JSON object {token, status} under the given key. It must not be called before
     * getInstance, because the editor would still be null.
     */
    public static void saveTokenStatus(String key, String token, String status)
    {
        JSONObject jsonObject = new JSONObject();
        String result;
        try
        {
            jsonObject.put("token", token);
            jsonObject.put("status", status);
            result = jsonObject.toString();
        }
        catch (JSONException e)
        {
            result = null;
            Logger.getLogger(SessionPreferences.class.getName()).log(Level.SEVERE, null, e);
        }
        editor.putString(key, result);
        // commit() writes synchronously, so this call blocks the thread until the write finishes.
        editor.commit();
    }

    /**
     * The push-token unregistrations not yet confirmed by the server: a JSON array of
     * {token, user_id, project_id, user_name}, or null.
     */
    public String getPushUnregister()
    {
        return preferences.getString("push_unregister", null);
    }

    public void setPushUnregister(String value)
    {
        editor.putString("push_unregister", value);
        editor.commit();
    }

    public void removePushUnregister()
    {
        editor.remove("push_unregister");
        editor.commit();
    }
}
