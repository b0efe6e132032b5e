package com.milatro.call;

import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Periodically appends the call's received byte count to statsArray.
 */
public final class StatsLogTask extends TimerTask {
   public final MilatroCall call;

   public StatsLogTask(MilatroCall call) {
      this.call = call;
   }

   @Override
   public final void run() {
      this.call.getStats(this::appendStats);
   }

   public final void appendStats(MilatroCall.MilatroCallStats stats) {
      try {
         JSONObject entityJSON = new JSONObject();
         entityJSON.put("bytesReceived", (long) stats.callBytesReceived);
         JSONObject entityJSON1 = new JSONObject();
         // Entry shape: {"<timeStamp>": {"bytesReceived": 5000}}; entries are only appended here,
         // never trimmed.
         entityJSON1.put(String.valueOf(stats.timeStamp), entityJSON);
         this.call.statsArray.put(entityJSON1);
      } catch (JSONException e) {
         // On JSON failure this sample is skipped.
         Logger.getLogger(MilatroCall.class.getName()).log(Level.SEVERE, (String)null, e);
      }

   }
}
