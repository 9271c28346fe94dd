package com.symerel.photomoviecreator_core.sco;

import com.symerel.photomoviecreator_core.models.Account;

/**
 * Base class of contents search condition
 *
 */
public class ContentSearchCondition {

    /**
     * Index and page size are held as text, not numbers. These four string fields start as "" so
     * their getters never return null unless a caller sets null.
     */
    private String mStartIndex = "";

    private String mMaxResult = "";

    private String mAlbumId = "";

    private String mUserId = "";

    /**
     * Defaults to false until setConnect is called.
     */
    private boolean mConnect;

    /**
     * Unlike the fields above, the account, photo id and token have no default and stay null until
     * set.
     */
    private Account mAccount;

    private String mPhotoId;
    
    private String mToken;

    /**
     * Get start index
     * @return the start result index
     */
    public String getStartIndex() {
        return mStartIndex;
    }

    /**
     * Set start index
     * @param startIndex
     */
    public void setStartIndex(String startIndex) {
        mStartIndex = startIndex;
    }

    /**
     * Get max results
     * @return the max result to get
     */
    public String getMaxResult() {
        return mMaxResult;
    }

    /**
     * Set max result
     * @param maxResult the max result
     */
    public void setMaxResult(String maxResult) {
        this.mMaxResult = maxResult;
    }

    /**
     * Get the album id of the photos search
     * @return
     */
    public String getAlbumId() {
        return mAlbumId;
    }

    /**
     * Set the album id of the photos search
     * @param album_id
     */
    public void setAlbumId(String album_id) {
        mAlbumId = album_id;
    }

    /**
     * Get the user email
     * @return the email of the user
     */
    public String getUserId() {
        return mUserId;
    }

    /**
     * Set the user email
     * @param email
     */
    public void setUserId(String email) {
        // Stores the argument as given. The value named email here is what getUserId returns.
        mUserId = email;
    }

    /**
     * Get connect status
     * @return true: connect with owner of data
     *         false: not connect of data
     */
    public boolean isConnect() {
        return mConnect;
    }

    /**
     * Set connect
     * @param connect the status connect of data
     */
    public void setConnect(boolean connect) {
        mConnect = connect;
    }

    /**
     * Get account of user
     * @return the account of user
     */
    public Account getAccount() {
        return mAccount;
    }

    /**
     * @param account the account to set
     */
    public void setAccount(Account account) {
        mAccount = account;
    }


    /**
     * Set photo Id
     * 
     * @param id
     */
    public void setPhotoId(String id) {
        mPhotoId = id;
    }

    /**
     * Get photo Id
     * 
     * @return photo Id
     */
    public String getPhotoId() {
        return mPhotoId;
    }
    
    /**
     * Get accesstoken
     * 
     * @return token
     */
    public String getToken() {
        return mToken;
    }
    
    /**
     * Set access token
     * 
     * @param token
     */
    public void setToken(String token) {
        mToken = token;
    }    
}
