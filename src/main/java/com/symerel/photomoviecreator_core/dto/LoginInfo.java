/*
 * Pairs the account from a login attempt with an integer error code; the no-argument constructor
 * leaves the account null and the code 0, and both can be set afterwards.
 */
package com.symerel.photomoviecreator_core.dto;

import com.symerel.photomoviecreator_core.models.Account;

public class LoginInfo {
	private Account account			= null;
	private int 	errorCode		= 0;
	
	public LoginInfo(Account account, int errorCode) {
		this.account 	= account;
		this.errorCode 	= errorCode;
	}

	public LoginInfo() {
	}
	
	public Account getAccount() {
		return account;
	}

	public void setAccount(Account account) {
		this.account = account;
	}


	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}
	
	
}
