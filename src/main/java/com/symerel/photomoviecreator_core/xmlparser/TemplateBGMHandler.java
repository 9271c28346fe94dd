/*
 * Collects per-language BGM text from the Information elements of a template into a Music object
 * supplied by the caller. Each Information element appends one tagged segment to both the artist
 * and the title. A template with several languages therefore yields several segments in document
 * order.
 */
package com.symerel.photomoviecreator_core.xmlparser;

import com.symerel.photomoviecreator_core.models.Constants;
import com.symerel.photomoviecreator_core.models.Music;
import com.symerel.photomoviecreator_core.utils.CommonUtils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class read template xml file to get data for parsing.
 * 
 */
public class TemplateBGMHandler extends DefaultHandler {

    /**
     * Changed in place: its existing title and artist are kept and extended, never replaced.
     */
    private Music               mMusic            = null;
    private boolean mFinishInformationEn = false;
    private boolean mFinishInformationJp = false;

    public TemplateBGMHandler(Music music) {
        mMusic = music;
    }

    @Override
    public final void startElement(String uri, String localName, String qName,
            Attributes attributes) throws SAXException {
        if (mFinishInformationJp && mFinishInformationEn) {
            CommonUtils.logError("TemplateBGMHandler", "endDocument");
            endDocument();
        }
    	// Matching uses localName, which is filled because TemplateBGMParser turns on namespace
    	// awareness.
    	if (localName.equals("Information")) {
            String language = attributes.getValue("language");
            CommonUtils.logError("TemplateBGMHandler", "language = " + language);
            // Example: language "en" with BGMTitle "Rain" appends ";" + LANGUAGE_PARCING_PREFIX +
            // "en:Rain" to the title, and BGMDescription is appended to the artist in the same
            // way.
            mMusic.setArtist(mMusic.getArtist() + ";" + Constants.LANGUAGE_PARCING_PREFIX + language + ":" + attributes.getValue("BGMDescription"));
            mMusic.setTitle(mMusic.getTitle() + ";" + Constants.LANGUAGE_PARCING_PREFIX + language + ":" + attributes.getValue("BGMTitle"));
    	}
    }

}
