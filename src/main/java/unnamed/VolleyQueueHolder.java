/*
 * Keeps one process-wide Volley request queue, created lazily from the application context.
 */
package unnamed;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public final class VolleyQueueHolder {
    public static volatile VolleyQueueHolder instance;

    public final RequestQueue requestQueue;

    public VolleyQueueHolder(Context context) {
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    /**
     * Double-checked locking: the volatile field lets the unlocked check see a fully built holder,
     * and the lock lets only one caller create it.
     */
    public static VolleyQueueHolder getInstance(Context context) {
        if (instance == null) {
            synchronized (VolleyQueueHolder.class) {
                if (instance == null) {
                    instance = new VolleyQueueHolder(context.getApplicationContext());
                }
            }
        }
        return instance;
    }
}
