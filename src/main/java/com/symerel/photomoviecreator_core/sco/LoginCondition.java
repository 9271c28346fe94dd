package com.symerel.photomoviecreator_core.sco;

/**
 * Condition of login process.
 * 
 *
 */
public class LoginCondition {

    /*
     * Username
     */
    private String mUsername;
    
    /*
     * Password
     */
    private String mPassword;
    
    /*
     * Captcha
     */
    private String mCaptcha;
    
    /*
     * Token Captcha
     */
    private String mTokenCaptcha;

    /**
     * Constructor
     * @param username the user id
     * @param password the password
     * @param captcha the captcha
     */
    public LoginCondition(String username, String password, String captcha) {
        // Leaves the captcha token null; it can only be supplied through setTokenCaptcha.
        super();
        mUsername = username;
        mPassword = password;
        mCaptcha = captcha;
    }
    
    /**
     * Constructor
     */
    public LoginCondition() {
        // Every field stays null until its setter is called.
        super();
    }
    
    /**
     * Get username.
     * @return username value.
     */
    public String getUsername() {
        return mUsername;
    }

    /**
     * Set username.
     * @param username a username to set
     */
    public void setUsername(String username) {
        mUsername = username;
    }

    /**
     * Get password.
     * @return password value.
     */
    public String getPassword() {
        return mPassword;
    }

    /**
     * Set password.
     * @param password a password to set
     */
    public void setPassword(String password) {
        // The password is held as a plain String in this object for as long as the object is
        // referenced.
        mPassword = password;
    }

    /**
     * Get captcha.
     * @return captcha value.
     */
    public String getCaptcha() {
        return mCaptcha;
    }

    /**
     * Set captcha.
     * @param captcha a captcha to set
     */
    public void setCaptcha(String captcha) {
        mCaptcha = captcha;
    }

    /**
     * Get mTokenCaptcha.
     * @return mTokenCaptcha value.
     */
    public String getTokenCaptcha() {
        return mTokenCaptcha;
    }

    /**
     * Set mTokenCaptcha.
     * @param tokenCaptcha a mTokenCaptcha to set
     */
    public void setTokenCaptcha(String tokenCaptcha) {
        mTokenCaptcha = tokenCaptcha;
    }
    
}
