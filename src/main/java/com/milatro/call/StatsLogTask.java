/*
 * Records periodic samples of a call's received bytes. Each run requests stats, and appendStats
 * adds an object to call.statsArray that maps the stats timestamp, as a string, to
 * {bytesReceived}.
 */
package com.milatro.call;

import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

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
         JSONObject sample = new JSONObject();
         sample.put("bytesReceived", stats.callBytesReceived);
         JSONObject entry = new JSONObject();
         entry.put(String.valueOf(stats.timeStamp), sample);
         this.call.statsArray.put(entry);
      } catch (JSONException e) {
         // On a JSONException the sample is logged and skipped, so that interval is missing from
         // statsArray.
         Logger.getLogger(MilatroCall.class.getName()).log(Level.SEVERE, null, e);
      }

   }
}
