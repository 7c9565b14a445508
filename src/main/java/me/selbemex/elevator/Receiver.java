/*
 * Logs each broadcast's action and its "extra" string extra and does nothing else.
 */
package me.selbemex.elevator;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class Receiver extends BroadcastReceiver {
    final String logTag = "##Receiver";

    public Receiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e(logTag, "onReceive");
        Log.e(logTag, "action = " + intent.getAction());
        // A missing extra is logged as null.
        Log.e(logTag, "extra = " + intent.getStringExtra("extra"));
    }

}
