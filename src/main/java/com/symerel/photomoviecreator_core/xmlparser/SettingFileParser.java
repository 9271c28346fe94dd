/*
 * Reads a settings XML stream with an Android pull parser and stores the text of each recognised
 * element through PreferenceUtils, matching element names without regard to case. A recognised
 * start tag sets myElement and name, the TEXT event that follows writes the value, and any end tag
 * clears both. As a result, only text directly inside a recognised element is stored. The AMoAd
 * and Admob elements also store their first attribute as a language list before their text is
 * read. Any parsing or conversion failure is rethrown as a RuntimeException.
 */
package com.symerel.photomoviecreator_core.xmlparser;

import android.content.Context;
import android.util.Xml;

import com.symerel.photomoviecreator_core.utils.PreferenceUtils;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

public class SettingFileParser {

	private static final String TAG = "SettingFileParser";
	/**
	 * Context passed to every PreferenceUtils setter this parser calls.
	 */
	private Context mContext;

	public SettingFileParser(Context context) {
		mContext = context;
	}

	/**
	 * Synchronized on this instance, so two threads sharing one parser run whole documents one
	 * after the other instead of interleaving their preference writes.
	 */
	public final synchronized void parse(InputStream is) {

		XmlPullParser parser = Xml.newPullParser();

		try {

			// A null encoding lets the parser work out the encoding from the XML declaration or
			// byte order mark.
			parser.setInput(is, null);
			int eventType = parser.getEventType();
			boolean done = false;
			// True only between the start tag of a recognised element and the next end tag; it
			// gates the TEXT branch below.
			boolean myElement = false;
			String name = null;

			// Each pass handles the current event, then advances with next() at the bottom of the
			// loop.
			while (eventType != XmlPullParser.END_DOCUMENT && !done) {

				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					name = parser.getName();

					// The root setting element clears the flag, so any text after its start tag
					// and before its first child is ignored.
					if (name.equalsIgnoreCase("setting")) {
						myElement = false;
					} else if (name.equalsIgnoreCase("Facebook") ||
							   name.equalsIgnoreCase("Autoplay") ||
							   name.equalsIgnoreCase("Flickr") ||
							   name.equalsIgnoreCase("InApBilling") ||
							   name.equalsIgnoreCase("Mail") ||
							   name.equalsIgnoreCase("Mixi") ||
							   name.equalsIgnoreCase("Orientation") ||
							   name.equalsIgnoreCase("Picasa") ||
							   name.equalsIgnoreCase("IsFreeVersion") ||
							   name.equalsIgnoreCase("AllowedTemplate") ||
							   name.equalsIgnoreCase("AllowUseDay") ||
							   name.equalsIgnoreCase("InitDate") ||
							   name.equalsIgnoreCase("Admob") ||
							   name.equalsIgnoreCase("AMoAd")) {
						if (name.equalsIgnoreCase("AMoAd")) {
							// Index 0 is the first attribute whatever its name, so the language
							// list has to be the element's first attribute.
							String strAttVal = parser.getAttributeValue(0);
							PreferenceUtils.setAllowedLanguageListAMoAd(mContext, strAttVal);
						}
						else if(name.equalsIgnoreCase("Admob")) {
							String strAttVal = parser.getAttributeValue(0);
							PreferenceUtils.setAllowedLanguageListAdMob(mContext, strAttVal);
						}
						
						myElement = true;
					} else {
						myElement = false;
					}
					break;

				// Clearing name as well as the flag means whitespace after any closing tag is
				// never taken as a value.
				case XmlPullParser.END_TAG:
					myElement = false;
					name = null;
					break;

				case XmlPullParser.TEXT:
					// Example: <Mail>1</Mail> yields START_TAG Mail, then TEXT "1", then END_TAG,
					// so setMailSetting receives "1".
					if (myElement && name != null) {
						if (name.equalsIgnoreCase("Facebook")) {
							String value = parser.getText();
							PreferenceUtils.setFaceBookSetting(mContext, value);
						} else if (name.equalsIgnoreCase("Autoplay")) {
							String value = parser.getText();
							PreferenceUtils.setAutoPlaySetting(mContext, value);
						} else if (name.equalsIgnoreCase("Flickr")) {
							String value = parser.getText();
							PreferenceUtils.setFlickrSetting(mContext, value);
						} else if (name.equalsIgnoreCase("InApBilling")) {
							String value = parser.getText();
							PreferenceUtils.setInAppBillingSetting(mContext, value);
						} else if (name.equalsIgnoreCase("Mail")) {
							String value = parser.getText();
							PreferenceUtils.setMailSetting(mContext, value);
						} else if (name.equalsIgnoreCase("Mixi")) {
							String value = parser.getText();
							PreferenceUtils.setMixiSetting(mContext, value);
						} else if (name.equalsIgnoreCase("Orientation")) {
							String value = parser.getText();
							// The text must be a plain decimal integer with no surrounding
							// whitespace. Input such as " 2" or "portrait" throws
							// NumberFormatException, which the catch below turns into a
							// RuntimeException that ends parsing.
							int iTemp = new Integer(value.toString());
							PreferenceUtils.setOrientSetting(mContext, iTemp);
						} else if (name.equalsIgnoreCase("Picasa")) {
							String value = parser.getText();
							PreferenceUtils.setPicasaSetting(mContext, value);
						} else if (name.equalsIgnoreCase("IsFreeVersion")) {
							String value = parser.getText();
							PreferenceUtils.setIsFreeVersionSetting(mContext, value);
						} else if (name.equalsIgnoreCase("InitDate")) {
							String value = parser.getText();
							PreferenceUtils.setInitDateSetting(mContext, value);
						} else if (name.equalsIgnoreCase("AllowUseDay")) {
							String value = parser.getText();
							PreferenceUtils.setAllowedUseDays(mContext, value);
						} else if (name.equalsIgnoreCase("AllowedTemplate")) {
							String value = parser.getText();
							PreferenceUtils.setAllowedTemplates(mContext ,value);
						} else if (name.equalsIgnoreCase("AMoAd")){
							String strVal = parser.getText();
							PreferenceUtils.setAllowedAMoAd(mContext, strVal);
						} else if (name.equalsIgnoreCase("Admob")){
							String value = parser.getText();
							PreferenceUtils.setAllowedAdMob(mContext, value);
						}
					}

					break;
				}

				eventType = parser.next();
			}
		} catch (Exception e) {
			// Settings read before the failure have already been written to preferences and stay
			// written.
			throw new RuntimeException(e);
		}
	}

}
