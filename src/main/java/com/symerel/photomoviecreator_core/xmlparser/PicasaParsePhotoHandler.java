/*
 * SAX content handler that turns a Picasa photo feed into a list of Photo objects. startElement
 * opens a Photo on each entry and copies attribute values, such as the content and thumbnail URLs,
 * straight into it. For text-valued children it raises a flag after clearing the shared buffer.
 * characters appends text and writes it to the field whose flag is raised. endElement lowers flags
 * and, when an entry closes, stamps the Photo with the total result count and appends it. The
 * totalResults count is read at feed level, outside any entry.
 */
package com.symerel.photomoviecreator_core.xmlparser;

import android.text.TextUtils;

import com.symerel.photomoviecreator_core.models.Photo;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parser for parsing each Picasa photos response.
 */
public class PicasaParsePhotoHandler extends DefaultHandler {
    /**
     * Static, so the count is shared by every handler instance in the process and keeps the last
     * parsed value; a feed without totalResults stamps its photos with whatever an earlier parse
     * left, or 0.
     */
    private static int mTotalRecord;
    private boolean mInTotalRecord = false;
    private boolean mInEntryPhoto = false;
    private boolean mInEntryPhotoId = false;
    private boolean mInMediaGroupTitle = false;
    private boolean mInMediaGroupDescription = false;
    private boolean mInAlbumId = false;
    private boolean mInWidth = false;
    private boolean mInHeight = false;
    private boolean mInTimestamp = false;
    private boolean mInPos = false;
    private boolean mInUpdate = false;
    private boolean mInPublish = false;
    private boolean mInAccess = false;

    /**
     * Photos in document order; getPhotos returns this same list.
     */
    private ArrayList<Photo> mPhotos;
    private Photo mPhoto;
    private StringBuffer tempBuffer = new StringBuffer();

    public PicasaParsePhotoHandler() {
        mPhotos = new ArrayList<Photo>();
    }

    public final ArrayList<Photo> getPhotos() {
        return mPhotos;
    }

    @Override
    public final void startElement(String namespaceURI, String localName, String qName,
            Attributes atts) throws SAXException {
        super.startElement(namespaceURI, localName, qName, atts);
        
        // The else-if chain acts on the first match only; totalResults and timestamp are matched
        // even outside an entry.
        if (localName.equals("totalResults")) {
            mInTotalRecord = true;
            tempBuffer.setLength(0);
        } else if (localName.equals("entry")) {
            mInEntryPhoto = true;
            mPhoto = new Photo();
        } else if (mInEntryPhoto && localName.equals("published")) {
            mInPublish = true;
            tempBuffer.setLength(0);
        } else if (mInEntryPhoto && localName.equals("updated")) {
            mInUpdate = true;
            tempBuffer.setLength(0);
        } else if (mInEntryPhoto && localName.equals("id")) {
            mInEntryPhotoId = true;
            tempBuffer.setLength(0);
        } else if (mInEntryPhoto && localName.equals("access")) {
            mInAccess = true;
            tempBuffer.setLength(0);
        } else if (mInEntryPhoto && localName.equals("albumid")) {
            mInAlbumId = true;
            tempBuffer.setLength(0);
        } else if (mInEntryPhoto && localName.equals("width")) {
            mInWidth = true;
            tempBuffer.setLength(0);
        } else if (mInEntryPhoto && localName.equals("height")) {
            mInHeight = true;
            tempBuffer.setLength(0);
        } else if (localName.equals("timestamp")) {
            mInTimestamp = true;
            tempBuffer.setLength(0);
        } else if (mInEntryPhoto && localName.equals("content")) {
            // The media URL and MIME type come from the url and type attributes, and no text is
            // read for content.
            mPhoto.setContent(atts.getValue("url"));
            mPhoto.setContentType(atts.getValue("type"));
            tempBuffer.setLength(0);
        } else if (mInEntryPhoto && localName.equals("description")) {
            mInMediaGroupDescription = true;
            tempBuffer.setLength(0);
        } else if (mInEntryPhoto && localName.equals("thumbnail")) {
            // Each thumbnail overwrites the thumbnail field, so the last thumbnail in the entry
            // wins, while the smallest thumbnail is set only for one that passes isSmallestThumb.
            if (this.isSmallestThumb(atts)) {
                mPhoto.setSmallestThumb(atts.getValue("url"));
            }
            mPhoto.setThumbnail(atts.getValue("url"));
            tempBuffer.setLength(0);
        } else if (mInEntryPhoto && localName.equals("title")) {
            mInMediaGroupTitle = true;
            tempBuffer.setLength(0);
        } else if (mInEntryPhoto && localName.equals("pos")) {
            mInPos = true;
            tempBuffer.setLength(0);
        }
    }

    /**
     * Check whether a thumbnail is the smallest one.
     * 
     * @param atts Attributes
     * @return whether the thumb is the smallest one (72 pixels on one side, at most 72 on the other).
     */
    private boolean isSmallestThumb(Attributes atts) {
        // && binds tighter than ||, so this reads (height == 72 and width <= 72) or (height <= 72
        // and width == 72): 72x48 and 48x72 pass, 144x72 does not. A missing height or width
        // attribute makes Integer.valueOf throw NumberFormatException.
        return Integer.valueOf(atts.getValue("height")).intValue() == 72
                && Integer.valueOf(atts.getValue("width")).intValue() <= 
                    72
                || Integer.valueOf(atts.getValue("height")).intValue() <= 
                    72
                && Integer.valueOf(atts.getValue("width")).intValue() == 
                    72;
    }

    @Override
    public final void endElement(String namespaceURI, String localName, String qName)
            throws SAXException {
        super.endElement(namespaceURI, localName, qName);
        if (localName.equals("totalResults")) {
            mInTotalRecord = false;
        }
        if (localName.equals("entry")) {
            // Uses the static count as it stands when the entry closes, which is the one from the
            // latest totalResults read.
            mPhoto.setTotalRecord(mTotalRecord);
            mPhotos.add(mPhoto);
            mInEntryPhoto = false;
        } else if (localName.equals("published")) {
            mInPublish = false;
        } else if (localName.equals("updated")) {
            mInUpdate = false;
        } else if (localName.equals("id")) {
            mInEntryPhotoId = false;
        } else if (localName.equals("albumid")) {
            mInAlbumId = false;
        } else if (localName.equals("width")) {
            mInWidth = false;
        } else if (localName.equals("height")) {
            mInHeight = false;
        } else if (localName.equals("timestamp")) {
            mInTimestamp = false;
        } else if (localName.equals("description")) {
            mInMediaGroupDescription = false;
        } else if (localName.equals("title")) {
            mInMediaGroupTitle = false;
        } else if (localName.equals("pos")) {
            mInPos = false;
        } else if (localName.equals("access")) {
            mInAccess = false;
        }
    }

    @Override
    public final void characters(char[] ch, int start, int length) {
        // A separate if rather than part of the chain below. The count is parsed again after each
        // chunk, so "12" arriving as "1" then "2" sets 1 and then 12; non-numeric text throws
        // NumberFormatException out of the parse.
        if (mInTotalRecord) {
            tempBuffer.append(new String(ch, start, length));
            if (!TextUtils.isEmpty(tempBuffer.toString())) {
                mTotalRecord = Integer.parseInt(tempBuffer.toString());
            }
        }
        if (mInEntryPhotoId && mInEntryPhoto) {
            tempBuffer.append(new String(ch, start, length));
            mPhoto.setId(tempBuffer.toString());
        } else if (mInMediaGroupDescription && mInEntryPhoto) {
            tempBuffer.append(new String(ch, start, length));
            mPhoto.setDescription(tempBuffer.toString());
        } else if (mInMediaGroupTitle && mInEntryPhoto) {
            tempBuffer.append(new String(ch, start, length));
            mPhoto.setTitle(tempBuffer.toString());
        } else if (mInWidth && mInEntryPhoto) {
            tempBuffer.append(new String(ch, start, length));
            // The width is parsed again after every chunk, and text that is not an integer throws
            // NumberFormatException, a runtime exception that leaves the parse.
            mPhoto.setWidth(new Integer(tempBuffer.toString()));
        } else if (mInHeight && mInEntryPhoto) {
            tempBuffer.append(new String(ch, start, length));
            mPhoto.setHeight(new Integer(tempBuffer.toString()));
        } else if (mInTimestamp && mInEntryPhoto) {
            tempBuffer.append(new String(ch, start, length));
            // Kept as a raw string; the timestamp start is matched outside entries too, but its
            // text is stored only inside one.
            mPhoto.setTakenDate(tempBuffer.toString());
        } else if (mInPos && mInEntryPhoto) {
            tempBuffer.append(new String(ch, start, length));
            mPhoto.setPosition(tempBuffer.toString());
        } else if (mInAlbumId && mInEntryPhoto) {
            tempBuffer.append(new String(ch, start, length));
            mPhoto.setAlbumId(tempBuffer.toString());
        } else if (mInPublish && mInEntryPhoto) {
            tempBuffer.append(new String(ch, start, length));
            mPhoto.setPublishDate(tempBuffer.toString());
        } else if (mInUpdate && mInEntryPhoto) {
            tempBuffer.append(new String(ch, start, length));
            mPhoto.setUpdateDate(tempBuffer.toString());
        } else if (mInAccess && mInEntryPhoto) {
            tempBuffer.append(new String(ch, start, length));
            mPhoto.setPublicLevel(tempBuffer.toString());
        }

    }
}
