/*
 * Holds the data for registering one file: the content as either an input stream or a byte array,
 * plus a file name, description, email, album id and owning account, each set and read through
 * plain accessors.
 */
package com.symerel.photomoviecreator_core.dto;

import com.symerel.photomoviecreator_core.models.Account;

import java.io.FileInputStream;

public class FileResgistrationInfo {
	/**
	 * The stream, account and byte array start as null, so a reader must check which content
	 * source was actually set.
	 */
	private FileInputStream	 mInputStream 	= null;
	/**
	 * The string fields start as empty strings rather than null, so an unset value reads back as
	 * empty.
	 */
	private String			 mFileName		= "";
	private String			 mDes			= "";
	private String			 mEmail			= "";
	private String		     mAlbumId		= "";
	private Account 		 mAccount		= null;
	private byte[]           mByteArray     = null;
	
	public FileInputStream getInputStream() {
		return mInputStream;
	}
	public void setInputStream(FileInputStream mInputStream) {
		this.mInputStream = mInputStream;
	}
	public String getFileName() {
		return mFileName;
	}
	public void setFileName(String mFileName) {
		this.mFileName = mFileName;
	}
	public String getDes() {
		return mDes;
	}
	public void setDes(String mDes) {
		this.mDes = mDes;
	}
	public String getEmail() {
		return mEmail;
	}
	public void setEmail(String mEmail) {
		this.mEmail = mEmail;
	}
	public String getAlbumId() {
		return mAlbumId;
	}
	public void setAlbumId(String mAlbumId) {
		this.mAlbumId = mAlbumId;
	}
	public Account getAccount() {
		return mAccount;
	}
	public void setAccount(Account account) {
		this.mAccount = account;
	}
	public void setByteArray(byte[] bMapArray) {
		this.mByteArray = bMapArray;
	}
	public byte[] getByteArray() {
		return mByteArray;
	}
}
