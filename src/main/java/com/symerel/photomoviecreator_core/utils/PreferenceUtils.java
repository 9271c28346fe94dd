/*
 * Wraps one private SharedPreferences file named "PrePics" in static getters and setters for three
 * linked accounts, an agreement flag, filter and sync state, sharing and playback settings,
 * free-version and ad strings, and a stored version code. The accessors all open the file by the
 * same name through the passed Context, so they read and write one shared key space, and a key
 * passed in by a caller can clash with a fixed key used here. Each write goes through an Editor
 * and ends with commit(), which persists synchronously before returning, so the next get call sees
 * the new value. Absent keys come back as fixed defaults: "", false, 0, 1, -1 or true depending on
 * the value. The account getters build an Account only when its required fields are non-empty.
 */
package com.symerel.photomoviecreator_core.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.symerel.photomoviecreator_core.models.Account;
import com.symerel.photomoviecreator_core.models.Album;

/**
 * Holds no state of its own; the preferences file is the only shared state, so writes made by one
 * component are seen by every other caller of these methods.
 */
public class PreferenceUtils {

    // -- Picasa account ---------------------------------------------------------------------------

    public static void savePicasaAccount(Context activity, Account pAccount){
        // The framework hands back one shared instance per file name, so opening the file by name
        // in every method does not create separate copies.
        SharedPreferences saving = activity.getSharedPreferences("PrePics", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = saving.edit();
        // Passing null to putString acts like remove for that key, so a null token or user here
        // leaves the matching getter returning null.
        editor.putString("PICASA_ACCESS_TOKEN", pAccount.getToken());
        editor.putString("PICASA_USER", pAccount.getUser());
        // The password key is removed on each save, so an account read back later carries an empty
        // password rather than an older one.
        editor.remove("PICASA_PASS");
        // commit() returns whether the write reached disk; the result is not used here or in the
        // other setters.
        editor.commit();
    }

    /**
     * Get a Picasa account, or null if user or token is missing
     */
    public static Account getPicasaAccount(Context activity){
        // Stays null unless both required fields are found below.
        Account account = null;
        SharedPreferences saving = activity.getSharedPreferences("PrePics", Context.MODE_PRIVATE);
        String user = saving.getString("PICASA_USER", "");
        // Only copied into the result and not part of the presence check; after any save above it
        // reads as the "" default.
        String password = saving.getString("PICASA_PASS", "");
        String token = saving.getString("PICASA_ACCESS_TOKEN", "");
        // Missing keys come back as "", so an absent key and an empty stored value both give null.
        // For example, user "a" with token "" gives null, and user "a" with token "t" gives an
        // account with an empty password.
        if(!TextUtils.equals(user, "") && !TextUtils.equals(token, "")) {
            account = new Account();
            account.setPassword(password);
            account.setUser(user);
            // The type code is fixed per provider: 1 here, and 101 and 2 in the two account
            // getters below.
            account.setType(1);
            account.setToken(token);
        }
        return account;
    }

    /**
     * Removes all three keys in one commit, after which the getter above returns null.
     */
    public static void clearPicasaAccount(Context activity){
        SharedPreferences saving = activity.getSharedPreferences("PrePics", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = saving.edit();
        editor.remove("PICASA_ACCESS_TOKEN");
        editor.remove("PICASA_USER");
        editor.remove("PICASA_PASS");
        editor.commit();
    }

    // -- Mixi account -----------------------------------------------------------------------------

    public static void saveMixiAccount(Context activity, Account pAccount){
        SharedPreferences saving = activity.getSharedPreferences("PrePics", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = saving.edit();
        editor.putString("MIXI_ACCESS_TOKEN", pAccount.getToken());
        // The id is stored but is not required by the getter; a null id removes the key, and it
        // reads back as "".
        editor.putString("MIXI_USER_ID", pAccount.getId());
        editor.putString("MIXI_USER_NAME", pAccount.getUser());
        editor.commit();
    }

    public static Account getMixiAccount(Context activity){
        Account account = null;
        SharedPreferences saving = activity.getSharedPreferences("PrePics", Context.MODE_PRIVATE);
        String userName = saving.getString("MIXI_USER_NAME", "");
        String userId = saving.getString("MIXI_USER_ID", "");
        String token = saving.getString("MIXI_ACCESS_TOKEN", "");
        // Only the user name and token decide whether an account exists, so a stored account with
        // no id still comes back, with an empty id.
        if(!TextUtils.equals(userName, "") && !TextUtils.equals(token, "")){
            account = new Account();
            account.setUser(userName);
            account.setId(userId);
            account.setToken(token);
            account.setType(101);
        }
        return account;
    }

    /**
     * Removes exactly the three keys the save method writes.
     */
    public static void clearMixiAccount(Context activity) {
        SharedPreferences saving = activity.getSharedPreferences("PrePics", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = saving.edit();
        editor.remove("MIXI_USER_ID");
        editor.remove("MIXI_USER_NAME");
        editor.remove("MIXI_ACCESS_TOKEN");
        editor.commit();
    }

    // -- Facebook account -------------------------------------------------------------------------

    public static void saveFacebookAccount(Context activity, Account pAccount){
        SharedPreferences saving = activity.getSharedPreferences("PrePics", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = saving.edit();
        editor.putString("FACEBOOK_ACCESS_TOKEN", pAccount.getToken());
        editor.putString("FACEBOOK_USER_ID", pAccount.getId());
        editor.putString("FACEBOOK_USER_NAME", pAccount.getUser());
        // The email is optional on read: the getter fills in "" when it is absent.
        editor.putString("FACEBOOK_EMAIL", pAccount.getEmail());
        editor.commit();
    }

    public static Account getFacebookAccount(Context activity) {
        Account account = null;
        SharedPreferences saving = activity.getSharedPreferences("PrePics", Context.MODE_PRIVATE);
        String userName = saving.getString("FACEBOOK_USER_NAME", "");
        String userId = saving.getString("FACEBOOK_USER_ID", "");
        String token = saving.getString("FACEBOOK_ACCESS_TOKEN", "");
        String email = saving.getString("FACEBOOK_EMAIL", "");
        // As with the other accounts, the name and token must both be non-empty, while the id and
        // email may be empty strings.
        if (!TextUtils.equals(userName, "") && !TextUtils.equals(token, "")) {
            account = new Account();
            account.setUser(userName);
            account.setId(userId);
            account.setToken(token);
            account.setType(2);
            account.setEmail(email);
        }
        return account;
    }

    /**
     * Removes every key the save writes, including the email, in one commit.
     */
    public static void clearFacebookAccount(Context activity){
        SharedPreferences saving = activity.getSharedPreferences("PrePics", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = saving.edit();
        editor.remove("FACEBOOK_USER_ID");
        editor.remove("FACEBOOK_USER_NAME");
        editor.remove("FACEBOOK_ACCESS_TOKEN");
        editor.remove("FACEBOOK_EMAIL");
        editor.commit();
    }

 // --------------- agreement status ------------------------
    public static void saveStatusAgree(Context activity){
        SharedPreferences saving = activity.getSharedPreferences("PrePics", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = saving.edit();
        // Only true is ever written; withdrawing agreement is done by removing the key, which the
        // getter then reads as false.
        editor.putBoolean("APP_STATUS", true);
        editor.commit();
    }

    public static void clearStatusAgree(Context activity){
        SharedPreferences saving = activity.getSharedPreferences("PrePics", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = saving.edit();
        editor.remove("APP_STATUS");
        editor.commit();
    }

    public static boolean getStatusAgree(Context activity){
        SharedPreferences saving = activity.getSharedPreferences("PrePics", Context.MODE_PRIVATE);
        boolean status = false;
        // An absent key, whether on first run or after a clear, reads as false.
        status = saving.getBoolean("APP_STATUS", false);
        return status;
    }


    public static int getFilterType(Context activity) {
        SharedPreferences saving = activity.getSharedPreferences("PrePics", Context.MODE_PRIVATE);
        // Defaults to 1 when no filter type has been saved.
        return saving.getInt("filter_type", 1);
    }

    public static void setFilterType(Context activity, int nFilterType) {
        SharedPreferences saving = activity.getSharedPreferences("PrePics", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = saving.edit();
        editor.putInt("filter_type", nFilterType);
        editor.commit();
    }

    /**
     * Reads one int per key, in the order given, into a new array of the same length, with 0 for
     * each absent key. For example, keys ("a", "b") with only "a"=5 stored give {5, 0}. With no
     * keys the result is an empty array. A key stored as a non-int value makes getInt throw
     * ClassCastException.
     */
    public static int[] getFilterUnits(Context activity, String...key) {
        SharedPreferences saving = activity.getSharedPreferences("PrePics", Context.MODE_PRIVATE);
        int[] arrResult = new int[key.length];
        for (int i = 0; i < key.length; i++) {
            arrResult[i] = saving.getInt(key[i], 0);
        }
        return arrResult;
    }

    /**
     * The key is chosen by the caller and shares the file with every fixed key in this class, so a
     * name such as "Orientation" would overwrite that setting.
     */
    public static void setFilterUnits(Context activity, String key, int unit) {
        SharedPreferences saving = activity.getSharedPreferences("PrePics", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = saving.edit();
        editor.putInt(key, unit);
        editor.commit();
    }

    /**
     * Absent keys read as false. As with the filter units, the key space is shared with the rest
     * of the file.
     */
    public static boolean getSyncStatus(Context activity, String key) {
        SharedPreferences saving = activity.getSharedPreferences("PrePics", Context.MODE_PRIVATE);
        return saving.getBoolean(key, false);
    }

    public static void setSyncStatus(Context activity, String key, boolean bStatus) {
        SharedPreferences saving = activity.getSharedPreferences("PrePics", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = saving.edit();
        editor.putBoolean(key, bStatus);
        editor.commit();
    }
    
    //------------------------------------Setting options-----------------------------------
    public static String getFaceBookSetting(Context activity){
    	SharedPreferences saving = activity.getSharedPreferences("PrePics", Context.MODE_PRIVATE);
        // Each string setting getter returns "" when the setting was never stored or was removed
        // by clearSettingOption.
        return saving.getString("Facebook", "");
    }
    
    public static String getPicasaSetting(Context activity){
    	SharedPreferences saving = activity.getSharedPreferences("PrePics", Context.MODE_PRIVATE);
        return saving.getString("Picasa", "");
    }
    
    public static String getMailSetting(Context activity){
    	SharedPreferences saving = activity.getSharedPreferences("PrePics", Context.MODE_PRIVATE);
        return saving.getString("Mail", "");
    }
    
    public static String getMixiSetting(Context activity){
    	SharedPreferences saving = activity.getSharedPreferences("PrePics", Context.MODE_PRIVATE);
        return saving.getString("Mixi", "");
    }
    
    public static String getFickrSetting(Context activity){
    	SharedPreferences saving = activity.getSharedPreferences("PrePics", Context.MODE_PRIVATE);
        return saving.getString("Flickr", "");
    }
    
    public static int getOrientSetting(Context activity){
    	SharedPreferences saving = activity.getSharedPreferences("PrePics", Context.MODE_PRIVATE);
        // Orientation is the only setting kept as an int, and it defaults to 0.
        return saving.getInt("Orientation", 0);
    }
    
    public static String getAutoPlaySetting(Context activity){
    	SharedPreferences saving = activity.getSharedPreferences("PrePics", Context.MODE_PRIVATE);
    	return saving.getString("Autoplay", "");
    }
    
    public static String getInAppBillingSetting(Context activity){
    	SharedPreferences saving = activity.getSharedPreferences("PrePics", Context.MODE_PRIVATE);
        return saving.getString("InApBilling", "");
    }
    
    
    public static void setFaceBookSetting(Context activity, String FBSetting){
    	SharedPreferences saving = activity.getSharedPreferences("PrePics", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = saving.edit();
        // A null value removes the key, so the getter then falls back to "".
        editor.putString("Facebook", FBSetting);
        editor.commit();
    }
    
    public static void setPicasaSetting(Context activity, String PicasaSetting){
    	SharedPreferences saving = activity.getSharedPreferences("PrePics", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = saving.edit();
        editor.putString("Picasa", PicasaSetting);
        editor.commit();
    }
    
    public static void setMailSetting(Context activity, String MailSetting){
    	SharedPreferences saving = activity.getSharedPreferences("PrePics", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = saving.edit();
        editor.putString("Mail", MailSetting);
        editor.commit();
    }
    
    public static void setMixiSetting(Context activity, String MixiSetting){
    	SharedPreferences saving = activity.getSharedPreferences("PrePics", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = saving.edit();
        editor.putString("Mixi", MixiSetting);
        editor.commit();
    }
    
    public static void setFlickrSetting(Context activity, String FlickrSetting){
    	SharedPreferences saving = activity.getSharedPreferences("PrePics", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = saving.edit();
        editor.putString("Flickr", FlickrSetting);
        editor.commit();
    }
    
    public static void setOrientSetting(Context activity, int CurOrient){
    	SharedPreferences saving = activity.getSharedPreferences("PrePics", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = saving.edit();
        editor.putInt("Orientation", CurOrient);
        editor.commit();
    }
    
    public static void setAutoPlaySetting(Context activity, String AutoPlaySetting){
    	SharedPreferences saving = activity.getSharedPreferences("PrePics", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = saving.edit();
        editor.putString("Autoplay", AutoPlaySetting);
        editor.commit();
    }
    
    public static void setInAppBillingSetting(Context activity, String IABillSetting){
    	SharedPreferences saving = activity.getSharedPreferences("PrePics", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = saving.edit();
        editor.putString("InApBilling", IABillSetting);
        editor.commit();
    }
    
    /**
     * Removes all eight setting keys plus the free-version, allowed-template and allowed-day keys
     * in a single commit. The accounts, agreement flag, filter and sync state, init date, ad
     * strings, stored version code and the playback and data-moved flags are kept.
     */
    public static void clearSettingOption(Context activity){
    	SharedPreferences saving = activity.getSharedPreferences("PrePics", Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = saving.edit();
    	editor.remove("Facebook");
    	editor.remove("Picasa");
    	editor.remove("Mail");
    	editor.remove("Mixi");
    	editor.remove("Flickr");
    	editor.remove("Orientation");
    	editor.remove("Autoplay");
    	editor.remove("InApBilling");
    	// Once this key is gone, isFreeVersion reads false.
    	editor.remove("IsFreeVersion");
    	editor.remove("AllowedTemplate");
        editor.remove("AllowUseDay");
    	
        editor.commit();
    }
    
    //-----------------------------------Setting options end here------------------------------------

    // --------------- Facebook upload album ----------------------
    public static void saveFacebookUploadAlbumInfo(Context activity, Album albumAddingToList){
        SharedPreferences saving = activity.getSharedPreferences("PrePics", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = saving.edit();
        // Stores the album id and photo count as strings; the count is saved exactly as
        // getNumberPhoto returns it, without parsing.
        editor.putString("FB_UPLOAD_ALBUM_ID", albumAddingToList.getId());
        editor.putString("FB_UPLOAD_ALBUM_PHOTO_NUM", albumAddingToList.getNumberPhoto());
        editor.commit();
    }

    public static void getFBUploadingInfo(Context activity){
        SharedPreferences saving = activity.getSharedPreferences("PrePics", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = saving.edit();
        editor.commit();
    }

    /**
     * Clears the stored Facebook upload album id, name number and photo count
     * @param activity the context owning the preferences
     */
    public static void clearFacebookUploadAlbumInfo(Context activity){
        SharedPreferences saving = activity.getSharedPreferences("PrePics", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = saving.edit();
        editor.remove("FB_UPLOAD_ALBUM_ID");
        editor.remove("FB_UPLOAD_ALBUM_NAME_NUMBER");
        editor.remove("FB_UPLOAD_ALBUM_PHOTO_NUM");
        editor.commit();
    }

    // -----------------------------Check Free version here---------------
    
    public static String getIsFreeVersionSetting(Context activity){
    	SharedPreferences saving = activity.getSharedPreferences("PrePics", Context.MODE_PRIVATE);
        // Returns "" when unset, which isFreeVersion treats as not free.
        return saving.getString("IsFreeVersion", "");
    }
    
    public static void setIsFreeVersionSetting(Context activity, String value){
    	SharedPreferences saving = activity.getSharedPreferences("PrePics", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = saving.edit();
        editor.putString("IsFreeVersion", value);
        editor.commit();
    }
    
    public static String getInitDateSetting(Context activity){
    	SharedPreferences saving = activity.getSharedPreferences("PrePics", Context.MODE_PRIVATE);
        // Kept as a string with no parsing or format check, and clearSettingOption leaves it in
        // place.
        return saving.getString("InitDate", "");
    }
    
    public static void setInitDateSetting(Context activity, String value){
    	SharedPreferences saving = activity.getSharedPreferences("PrePics", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = saving.edit();
        editor.putString("InitDate", value);
        editor.commit();
    }

    
    
    /**
     * True only when the stored string equals "true" ignoring case, such as "TRUE" or "True". An
     * absent or empty value, or any other string such as "1" or "yes", gives false.
     */
    public static boolean isFreeVersion(Context activity){
    	String freeVersion = PreferenceUtils.getIsFreeVersionSetting(activity);    	
    	// The emptiness check covers the "" that the getter returns for an absent key.
    	if (!TextUtils.isEmpty(freeVersion)){
    		return freeVersion.equalsIgnoreCase("true");
    	}    	
    	return false;
    }
    
    public static boolean didExpired(Context activity){
    	return false;
    }
    
    public static void setAllowedTemplates(Context activity, String value){
    	SharedPreferences saving = activity.getSharedPreferences("PrePics", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = saving.edit();
        editor.putString("AllowedTemplate", value);
        editor.commit();
    }
    
    /**
     * Returns "" when unset; how the stored list is laid out is left to the caller.
     */
    public static String getAllowedTemplates(Context activity){
    	SharedPreferences saving = activity.getSharedPreferences("PrePics", Context.MODE_PRIVATE);
    	return saving.getString("AllowedTemplate", "");
    }

    public static void setAllowedUseDays(Context activity, String value){
        SharedPreferences saving = activity.getSharedPreferences("PrePics", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = saving.edit();
        editor.putString("AllowUseDay", value);
        editor.commit();
    }

    /**
     * Reads the same "AllowUseDay" key that setAllowedUseDays writes.
     */
    public static String getAllowUseDays(Context activity){
        SharedPreferences saving = activity.getSharedPreferences("PrePics", Context.MODE_PRIVATE);
        return saving.getString("AllowUseDay", "");
    }

    public static void setAllowedLanguageListAMoAd(Context activity, String value){
        SharedPreferences saving = activity.getSharedPreferences("PrePics", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = saving.edit();
        // This and the other ad-related keys below are not removed by clearSettingOption.
        editor.putString("AllowAdMoLang", value);
        editor.commit();
    }

    public static String getAllowedLanguageListAMoAd(Context activity){
        SharedPreferences saving = activity.getSharedPreferences("PrePics", Context.MODE_PRIVATE);
        return saving.getString("AllowAdMoLang", "");
    }

    public static void setAllowedAMoAd(Context activity, String value){
        SharedPreferences saving = activity.getSharedPreferences("PrePics", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = saving.edit();
        editor.putString("AMoAd", value);
        editor.commit();
    }

    public static String getAllowedAMoAd(Context activity){
        SharedPreferences saving = activity.getSharedPreferences("PrePics", Context.MODE_PRIVATE);
        // Returns "" when unset; no parsing of the stored value happens here.
        return saving.getString("AMoAd", "");
    }

    public static void setAllowedLanguageListAdMob(Context activity, String value){
        SharedPreferences saving = activity.getSharedPreferences("PrePics", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = saving.edit();
        editor.putString("AllowAdMobLang", value);
        editor.commit();
    }

    public static String getAllowedLanguageListAdMob(Context activity){
        SharedPreferences saving = activity.getSharedPreferences("PrePics", Context.MODE_PRIVATE);
        return saving.getString("AllowAdMobLang", "");
    }

    public static void setAllowedAdMob(Context activity, String value){
        SharedPreferences saving = activity.getSharedPreferences("PrePics", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = saving.edit();
        editor.putString("Admob", value);
        editor.commit();
    }

    public static String getAllowedAdMob(Context activity){
        SharedPreferences saving = activity.getSharedPreferences("PrePics", Context.MODE_PRIVATE);
        // Returns "" when unset, like the other ad-related getters.
        return saving.getString("Admob", "");
    }



    /**
     * Asks PackageManager for this app's own package info and returns its versionCode. If the
     * lookup throws NameNotFoundException, the trace is printed and -1 is returned.
     */
    private static int getVersionCodeCurrent(Context activity) {
        int curCode = -1;
        try {
            PackageManager packageManager = activity.getPackageManager();
            PackageInfo packageinfo = packageManager.getPackageInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            curCode = packageinfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return curCode;
    }

    private static int getVersionCodeLastLaunch(Context activity) {
        SharedPreferences saving = activity.getSharedPreferences("PrePics", Context.MODE_PRIVATE);
        // Returns -1 when no code has been stored, which is the same value a failed lookup in
        // getVersionCodeCurrent gives.
        return saving.getInt("VersionCodeLastLaunch", -1);
    }

    private static void setVersionCodeLastLaunch(Context activity, int curCode) {
        SharedPreferences saving = activity.getSharedPreferences("PrePics", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = saving.edit();
        editor.putInt("VersionCodeLastLaunch", curCode);
        // Stored as an int under its own key, which clearSettingOption leaves in place.
        editor.commit();
    }

    public static boolean getShouldPlayAutoMovie(Context activity) {
        SharedPreferences saving = activity.getSharedPreferences("PrePics", Context.MODE_PRIVATE);
        // Unlike the other boolean flags in this file, this one defaults to true, so the automatic
        // movie plays until it is set to false.
        boolean shouldPlayAutoMovie = saving.getBoolean("PLAY_AUTOMOVIE", true);
        return shouldPlayAutoMovie;
    }

    public static void setShouldPlayAutoMovie(Context activity, boolean status) {
        SharedPreferences saving = activity.getSharedPreferences("PrePics", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = saving.edit();
        editor.putBoolean("PLAY_AUTOMOVIE", status);
        editor.commit();
    }

    public static boolean getIsMovingDataFromTrialConfirmed(Context activity) {
        SharedPreferences saving = activity.getSharedPreferences("PrePics", Context.MODE_PRIVATE);
        // Defaults to false until set through the setter below, and it is not cleared by any
        // method here.
        boolean isMovingDataFromTrialConfirmed = saving.getBoolean("DATA_MOVED", false);
        return isMovingDataFromTrialConfirmed;
    }

    public static void setIsMovingDataFromTrialConfirmed(Context activity, boolean status) {
        SharedPreferences saving = activity.getSharedPreferences("PrePics", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = saving.edit();
        // Written as given, so passing false leaves the getter reading false, just as if the key
        // were absent.
        editor.putBoolean("DATA_MOVED", status);
        editor.commit();
    }
}
