/*
 * Runs a namespace-aware SAX parse of a template stream, lets TemplateBGMHandler append BGM titles
 * and descriptions to the given Music, and logs how long the parse took in milliseconds.
 */
package com.symerel.photomoviecreator_core.xmlparser;

import com.symerel.photomoviecreator_core.models.Music;
import com.symerel.photomoviecreator_core.utils.CommonUtils;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the BGM information of a template file.
 * 
 */
public class TemplateBGMParser extends DefaultHandler {

	private static final String TAG = "TemplateBGMParser";

	/**
	 * Nothing is returned; the result is the change made to music in place.
	 */
	public final void parseTemplateToBGM(InputStream is, Music music) {
		final SAXParserFactory spf = SAXParserFactory.newInstance();
		// Namespace awareness makes SAX report localName, which TemplateBGMHandler matches on.
		spf.setNamespaceAware(true);
		try {
			long time = System.currentTimeMillis();
			final SAXParser sp = spf.newSAXParser();
			final XMLReader xr = sp.getXMLReader();
			final TemplateBGMHandler ch = new TemplateBGMHandler(music);
			xr.setContentHandler(ch);
			xr.parse(new InputSource(is));
			CommonUtils.logError(TAG,"time parsing = " + (System.currentTimeMillis() - time));
		} catch (Exception e) {
		}

	}
}
