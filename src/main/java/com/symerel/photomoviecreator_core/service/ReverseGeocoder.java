/*
 * Reverse-geocodes stored photo coordinates into place names on a background thread and writes
 * changed names back to the database. Each run waits on the shared pending flag until no other run
 * holds it, then reads every photo location row and asks the Android Geocoder for one address per
 * row. A row is updated only when the newly built place name differs from the stored one. A UI
 * refresh broadcast goes out every 300 updated rows and once more for any remainder.
 */
package com.symerel.photomoviecreator_core.service;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.symerel.photomoviecreator_core.activity.GroupActivity;
import com.symerel.photomoviecreator_core.connection.DatabaseConnection;
import com.symerel.photomoviecreator_core.utils.CommonUtils;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Reverse the geotags to locations
 */
public class ReverseGeocoder extends Thread {

    private static final String TAG = "ReverseGeocoder";
    /**
     * Acts both as the flag saying a run is in progress and as the monitor that waiting runs block
     * on.
     */
    public static AtomicBoolean sReversePending = new AtomicBoolean(false);
    /**
     * Holds the id of the thread that most recently entered run, or -1 before any run. A run stops
     * early once a newer thread has overwritten it.
     */
    private static long sThreadId = -1;

    private final Context mContext;
    private Geocoder mGeocoder;
    private ConnectivityManager mConnectivityManager;

    public ReverseGeocoder(Context context) {
        // The name carries the id recorded by the previous run, not this thread's own id.
        super(TAG + sThreadId);
        this.mContext = context;
        mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Override
    public void run() {
        // Recorded before waiting, so a thread that is still queued already supersedes any run in
        // progress.
        sThreadId = this.getId();

        synchronized (sReversePending) {
            while (sReversePending.get()) {
                try {
                    sReversePending.wait();
                } catch (InterruptedException e) {
                    // Returns before the try block, so the finally never clears a flag that
                    // belongs to another run.
                    return;
                }
            }
        }

        CommonUtils.logDebug(TAG, "ReverseGeocoder..BEGIN");
        sReversePending.set(true);
        try {

        mGeocoder = new Geocoder(mContext);
        Cursor cursor = getPhotoLocations();
        int numRow = 0;
        if (cursor != null) {
            int count = cursor.getCount();
            int latIndex = cursor.getColumnIndex("latitude");
            int lngIndex = cursor.getColumnIndex("longitude");
            int geoIndex = cursor.getColumnIndex("place_taken");
            int i = 0;
            // Each row checks for interruption from destroy and whether a newer thread has taken
            // over sThreadId.
            while (i < count && !isInterrupted() && (this.getId() == sThreadId)) {
                NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
                // Losing the network ends the pass; rows not yet reached keep their old names
                // until a later run.
                if (networkInfo == null) {
                    break;
                }
                cursor.moveToPosition(i);

                double latitude = cursor.getDouble(latIndex);
                double longitude = cursor.getDouble(lngIndex);
                String geotag = cursor.getString(geoIndex);
                PhotoLocation photoLocation = getFromLocation(latitude, longitude);
                // A null result means the geocoder lookup failed with IOException, so the row is
                // skipped rather than overwritten.
                if (photoLocation != null && !TextUtils.equals(photoLocation.placeTaken, geotag)) {
                    numRow += updatePhotoLocation(latitude, longitude, photoLocation);
                    // For example, 650 updated rows send broadcasts at 300 and at 600, leaving 50
                    // for the final broadcast after the loop.
                    if (numRow >= 300) {
                        numRow = 0;
                        sendBroadcast();
                    }
                }
                ++i;
            }
            cursor.close();
            if (numRow > 0) {
                sendBroadcast();
            }
        }
        CommonUtils.logDebug(TAG, "ReverseGeocoder..END");
        } finally {
        // Clearing the flag and waking all waiters in finally lets the next queued run proceed
        // even when this run throws.
        sReversePending.set(false);

        synchronized (sReversePending) {
            sReversePending.notifyAll();
        }
        }
    }

    public void destroy() {
        this.interrupt();
    }

    /**
     * Uses the service's shared connection when there is one, otherwise opens a connection of its
     * own. The cursor must expose latitude, longitude and place_taken columns.
     */
    private Cursor getPhotoLocations() {
        Cursor cursor;
        final DatabaseConnection dataConnection = PiCsService.getDatabaseConnection();
        if (dataConnection != null) {
            cursor = dataConnection.getPhotoLocations();
        } else {
            final DatabaseConnection openedConnection = new DatabaseConnection(mContext);
            openedConnection.open();
            cursor = openedConnection.getPhotoLocations();
        }
        return cursor;
    }

    /**
     * Returns the row count reported by the update. A connection opened here is closed again right
     * after the update.
     */
    private int updatePhotoLocation(double latitude, double longitude, PhotoLocation photoLocation) {
        int numRow;
        final DatabaseConnection dataConnection = PiCsService.getDatabaseConnection();
        if (dataConnection != null) {
            numRow = dataConnection.updatePhotoLocation(latitude, longitude, photoLocation);
        } else {
            final DatabaseConnection openedConnection = new DatabaseConnection(mContext);
            openedConnection.open();
            numRow = openedConnection.updatePhotoLocation(latitude, longitude, photoLocation);
            openedConnection.close();
        }
        return numRow;
    }

    /**
     * Depends on mGeocoder, which is only assigned inside run. Each missing level falls back to
     * the level above it. With only a country, say France, all four fields become France and the
     * place is "France, France". No address gives all Unknown values, and an IOException returns
     * null.
     */
    public PhotoLocation getFromLocation(double latitude, double longitude) {
        final String UNKNOWN = "Unknown";
        PhotoLocation photoLocation = null;
        try {
            List<Address> addresses = mGeocoder.getFromLocation(latitude, longitude, 1);
            if (addresses != null && addresses.size() > 0) {
                Address address = addresses.get(0);
                String country = address.getCountryName();
                if (TextUtils.isEmpty(country)) {
                    country = UNKNOWN;
                }
                String admin = address.getAdminArea();
                if (TextUtils.isEmpty(admin)) {
                    admin = country;
                }
                String subAdmin = address.getSubAdminArea();
                if (TextUtils.isEmpty(subAdmin)) {
                    subAdmin = admin;
                }
                String city = address.getLocality();
                if (TextUtils.isEmpty(city)) {
                    city = subAdmin;
                }

                StringBuffer locality = new StringBuffer(country);
                locality.append(", ").append(city);

                photoLocation = new PhotoLocation();
                photoLocation.placeTaken = locality.toString();
                photoLocation.country = country;
                photoLocation.admin = admin;
                photoLocation.subAdmin = subAdmin;
                photoLocation.city = city;

                CommonUtils.logDebug(TAG, "getFromLocation()..Location (" + latitude + ", " + longitude + "): Country: " + country +
                        ", admin: " + admin + ", sub-admin: " + subAdmin + ", city: " + city);
            } else {
                CommonUtils.logDebug(TAG, "getFromLocation()..Unable parse geotag (" + latitude + ", " + longitude + ")");
                photoLocation = new PhotoLocation();
                photoLocation.country = UNKNOWN;
                photoLocation.admin = UNKNOWN;
                photoLocation.subAdmin = UNKNOWN;
                photoLocation.city = UNKNOWN;
                photoLocation.placeTaken = "Unknown, Unknown";
            }
        } catch (IOException e) {
            CommonUtils.logError(TAG, "getFromLocation()..Unable parse geotag (" + latitude + ", " + longitude + ")");
        }
        return photoLocation;
    }

    /**
     * Only sends while the group screen reports being in the foreground; otherwise the update is
     * dropped, not queued.
     */
    public void sendBroadcast() {
        final boolean sIsForeground =  GroupActivity.sIsForeground;
        if (sIsForeground) {
            CommonUtils.logInfo(TAG, "sendBroadcast() to update katamary layout");
            Intent actionUpdateUIIntent = new Intent("katamary_update_ui_action");
            actionUpdateUIIntent.putExtra("action_type", 1);
            mContext.sendBroadcast(actionUpdateUIIntent);
        }
    }

    /**
     * Holds one geocoded result. placeTaken is "country, city" and is compared with the stored
     * place_taken value.
     */
    public static class PhotoLocation {
        public String placeTaken;
        public String country;
        public String admin;
        public String subAdmin;
        public String city;
    }
}
