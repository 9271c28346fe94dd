/*
 * Rebroadcasts the launching intent's data as the movie view action, then finishes at once without
 * showing anything.
 */
package com.symerel.photomoviecreator_core.activity;

import android.content.Intent;
import android.os.Bundle;

public class MaskActivity extends BaseActivity {
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent i = new Intent("com.symerel.photomoviecreator_core.MOVIE_ACTION_VIEW");
        i.setData(this.getIntent().getData());
        this.sendBroadcast(i);
        this.finish();
    }

    @Override
    void releaseMemory() {
    }
}
