/*
 * Holds one movie template's data on top of Content: localized titles, background-music title,
 * description and paths, category, frame and font-color strings, photo and material counts, and a
 * file name. The locale-taking setTitle, getTitle and setBGMTitle overloads pick the Japanese or
 * the default field by matching the locale string exactly against "ja-JP" or "ja". Every other
 * value, null included, uses the default field. All other members are plain accessors with no
 * checks.
 */
package com.symerel.photomoviecreator_core.models;

import android.text.TextUtils;

public class Template extends Content{	

	private String mTitleJP;
	private String mBGMTitle;
	private String mBGMDescription;
	private String mBGMEmbededPath;
	private String mBGMLocaPath;
	private String mCategoryId;
	private String mCategoryTitle;
	public String getDuration() {
		return mDuration;
	}
	public void setDuration(String mDuration) {
		this.mDuration = mDuration;
	}
	private String mDuration;
	private String mThumbnailFrame;
	private String mPlayerFrame;
	private String mDetailFrame;
	private String mTitleFontColor;
	private String mDescriptionFontColor;
	private int mNumberPhotos;
	private int mNumberMaterials;
	private String mFileName;
	
	/**
	 * Frames, font colors and duration start as empty strings, so their getters never return null
	 * for a new template. The title, music, category and file-name fields stay null and both
	 * counts stay zero until set.
	 */
	public Template(){
		mThumbnailFrame = "";
		mPlayerFrame = "";
		mDetailFrame = "";
		mTitleFontColor = "";
		mDescriptionFontColor = "";
		mDuration = "";
	}
	public String getBGMLocaPath() {
		return mBGMLocaPath;
	}
	public void setBGMLocaPath(String mBgmLocaPath) {
		mBGMLocaPath = mBgmLocaPath;
	}
	public String getCategoryId() {
		return mCategoryId;
	}
	public void setCategoryId(String mCategoryId) {
		this.mCategoryId = mCategoryId;
	}
	
	public String getTitleJP() {
		return mTitleJP;
	}
	public void setTitleJP(String mTitleJP) {
		this.mTitleJP = mTitleJP;
	}
	
	public String getCategoryTitle() {
		return mCategoryTitle;
	}
	public void setCategoryTitle(String mCategoryTitle) {
		this.mCategoryTitle = mCategoryTitle;
	}
	public String getBGMTitle() {
		return mBGMTitle;
	}
	public void setBGMTitle(String mBgmTitle) {
		mBGMTitle = mBgmTitle;
	}
	public void setBGMTitleJP(String mBgmTitle) {
		mBGMTitle = mBgmTitle;
	}
	public String getBGMDescription() {
		return mBGMDescription;
	}
	public void setBGMDescription(String mBgmDescription) {
		mBGMDescription = mBgmDescription;
	}
	public void setFileName(String mFileName) {
		this.mFileName = mFileName;
	}
	public String getFileName() {
		return mFileName;
	}
	
	/**
	 * TextUtils.equals is null-safe, so a null locale matches neither code and goes to the
	 * inherited setTitle. Values such as "ja_JP" or "ja-jp" also miss the exact match and take
	 * that branch.
	 */
	public void setTitle(String data, String locale) {
		if ((TextUtils.equals(locale, "ja-JP")) || (TextUtils.equals(locale, "ja"))) {
			setTitleJP(data);
		} else {
			setTitle(data);
		}
	}
	
	/**
	 * Mirrors setTitle: "ja" or "ja-JP" returns the Japanese title, which stays null if only the
	 * default was set. Any other locale returns the inherited title.
	 */
	public String getTitle(String locale) {
		if ((TextUtils.equals(locale, "ja-JP")) || (TextUtils.equals(locale, "ja"))) {
			return getTitleJP();
		}
		return getTitle();
	}

	/**
	 * Uses the same exact locale match as setTitle to choose between setBGMTitleJP and
	 * setBGMTitle.
	 */
	public void setBGMTitle(String data, String locale) {
		if ((TextUtils.equals(locale, "ja-JP")) || (TextUtils.equals(locale, "ja"))) {
			setBGMTitleJP(data);
		} else {
			setBGMTitle(data);
		}
	}

	public int getNumberPhotos() {
		return mNumberPhotos;
	}
	public void setNumberPhotos(int mNumberPhotos) {
		this.mNumberPhotos = mNumberPhotos;
	}
	public int getNumberMaterials() {
		return mNumberMaterials;
	}
	public void setNumberMaterials(int mNubmerMaterials) {
		this.mNumberMaterials = mNubmerMaterials;
	}
	public String getBGMEmbededPath() {
		return mBGMEmbededPath;
	}
	public void setBGMEmbededPath(String mBgmEmbededPath) {
		mBGMEmbededPath = mBgmEmbededPath;
	}
	public String getThumbnailFrame() {
		return mThumbnailFrame;
	}
	public void setThumbnailFrame(String thumbnailFrame) {
		this.mThumbnailFrame = thumbnailFrame;
	}
	public String getPlayerFrame() {
		return mPlayerFrame;
	}
	public void setPlayerFrame(String playerFrame) {
		this.mPlayerFrame = playerFrame;
	}
	public String getDetailFrame() {
		return mDetailFrame;
	}
	public void setDetailFrame(String detailFrame) {
		this.mDetailFrame = detailFrame;
	}
	public String getTitleFontColor() {
		return mTitleFontColor;
	}
	public void setTitleFontColor(String titleFontColor) {
		this.mTitleFontColor = titleFontColor;
	}
	public String getDescriptionFontColor() {
		return mDescriptionFontColor;
	}
	public void setDescriptionFontColor(String descriptionFontColor) {
		this.mDescriptionFontColor = descriptionFontColor;
	}
}
