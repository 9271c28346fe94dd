/*
 * Forwards the MOVIE_ACTION_VIEW broadcast to MainActivity with the same action and data URI, and
 * ignores any other action.
 */
package com.symerel.photomoviecreator_core.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Movie receiver
 *
 */
public class MovieReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.symerel.photomoviecreator_core.MOVIE_ACTION_VIEW".equals(intent.getAction())) {
            Intent i = new Intent(context, MainActivity.class);
            // NEW_TASK is needed to start an activity from a receiver context. CLEAR_TOP reuses an
            // existing MainActivity instead of stacking a new one above it.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.setAction("com.symerel.photomoviecreator_core.MOVIE_ACTION_VIEW");
            i.setData(intent.getData());
            context.startActivity(i);
        }

    }

}
