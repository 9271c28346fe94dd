/*
 * Activity that adds only a releaseMemory override doing no work.
 */
package com.symerel.photomoviecreator_core.activity;

public class OwnAlbumListActivity extends BaseActivity {

    @Override
    void releaseMemory() {
        
    }

}
