/*
 * Listens for the camera's new-picture broadcast and passes the picture's URI, as a string, to the
 * service's static photo sync. Other actions, and broadcasts that carry no data URI, are ignored.
 */
package com.symerel.photomoviecreator_core.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.symerel.photomoviecreator_core.service.PiCsService;

public class BootReceiver extends BroadcastReceiver {
	private static final String ACTION_NEW_PICTURE = "com.android.camera.NEW_PICTURE";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (ACTION_NEW_PICTURE.equals(intent.getAction())) {
			Uri picUri = intent.getData();
			if (picUri != null) {
				PiCsService.performSyncPhoto(context, picUri.toString());
			}
		}
	}
}
