package com.symerel.photomoviecreator_core.models;

/**
 * An account of a service the user signs in to (Picasa, Facebook, mixi).
 */
public class Account {

    private String mId;
    private String mUser;
    private String mPassword;
    private String mToken;
    private String mEmail;
    private String mPictureUrl;
    private int mType;

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getUser() {
        return mUser;
    }

    public void setUser(String user) {
        mUser = user;
    }

    /** The user's name: the parsers store it with setUser. */
    public String getUserName() {
        return mUser;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public String getToken() {
        return mToken;
    }

    public void setToken(String token) {
        mToken = token;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    public String getPictureUrl() {
        return mPictureUrl;
    }

    /** The service: 1 Picasa, 2 Facebook, 101 mixi. */
    public void setType(int type) {
        mType = type;
    }
}
