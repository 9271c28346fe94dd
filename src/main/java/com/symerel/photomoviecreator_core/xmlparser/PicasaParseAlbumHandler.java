/*
 * SAX content handler that turns a Picasa album feed into a list of Album objects. startElement
 * opens a new Album on each entry, raises a flag for the child element being read and clears the
 * shared text buffer. characters appends text to that buffer and writes it into the matching Album
 * field. endElement lowers the flag and, when an entry closes, appends the Album to the list.
 * Matching uses localName, so the SAX reader must be namespace-aware for the names to be filled,
 * and elements outside an entry are ignored.
 */
package com.symerel.photomoviecreator_core.xmlparser;

import com.symerel.photomoviecreator_core.models.Album;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parser for parsing each Picasa Album response.
 */
public class PicasaParseAlbumHandler extends DefaultHandler {
    private boolean mInEntryAlbum = false;
    private boolean mInAlbumId = false;
    private boolean mInNumphotos = false;
    private boolean mInMediaDes = false;
    private boolean mInMediaTitle = false;
    private boolean mInUpdate = false;
    private boolean mInPublish = false;
    private boolean mInThumbnail = false;
    private boolean mInAccess = false;

    /**
     * Filled in document order with one Album per closed entry; getAlbums returns this same list,
     * so read it after parsing ends.
     */
    private ArrayList<Album> mAlbums;
    private Album mAlbum;
    /**
     * Shared by all fields; it is cleared when a tracked element starts so one field's text does
     * not run into the next.
     */
    private StringBuffer tempBuffer = new StringBuffer();

    public PicasaParseAlbumHandler() {
        mAlbums = new ArrayList<Album>();
    }

    public final ArrayList<Album> getAlbums() {
        return mAlbums;
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
            throws SAXException {
        super.startElement(namespaceURI, localName, qName, atts);
        // album 
        if (localName.equals("entry")) {
            // The flag stays true until the entry closes, so id, title and the other children are
            // read only inside an entry, and their names are matched regardless of namespace.
            mInEntryAlbum = true;
            mAlbum = new Album();
            tempBuffer.setLength(0);
        }
        if (mInEntryAlbum && localName.equals("id")) {
            mInAlbumId = true;
            tempBuffer.setLength(0);
        }
        if (mInEntryAlbum && localName.equals("published")) {
            mInPublish = true;
            tempBuffer.setLength(0);
        }
        if (mInEntryAlbum && localName.equals("updated")) {
            mInUpdate = true;
            tempBuffer.setLength(0);
        }

        if (mInEntryAlbum && localName.equals("numphotos")) {
            mInNumphotos = true;
            tempBuffer.setLength(0);
        }

        if (mInEntryAlbum && localName.equals("description")) {
            mInMediaDes = true;
            tempBuffer.setLength(0);
        }

        if (mInEntryAlbum && localName.equals("thumbnail")) {
            mInThumbnail = true;
            // The thumbnail URL is taken from the element's url attribute.
            mAlbum.setThumbnail(atts.getValue("url"));
        }

        if (mInEntryAlbum && localName.equals("title")) {
            mInMediaTitle = true;
            tempBuffer.setLength(0);
        }
        if (mInEntryAlbum && localName.equals("access")) {
            mInAccess = true;
            tempBuffer.setLength(0);
        }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        super.endElement(namespaceURI, localName, qName);
        // Closing an entry adds the current Album to the list; the child flags are reset by their
        // own end tags.
        if (localName.equalsIgnoreCase("entry")) {
            mAlbums.add(mAlbum);
            mInEntryAlbum = false;
        } else if (localName.equalsIgnoreCase("id")) {
            mInAlbumId = false;
        } else if (localName.equals("published")) {
            mInPublish = false;
        } else if (localName.equals("updated")) {
            mInUpdate = false;
        } else if (localName.equalsIgnoreCase("numphotos")) {
            mInNumphotos = false;
        } else if (localName.equals("access")) {
            mInAccess = false;
        } else if (localName.equalsIgnoreCase("description")) {
            mInMediaDes = false;
        } else if (localName.equalsIgnoreCase("title")) {
            mInMediaTitle = false;
        } else if (localName.equalsIgnoreCase("thumbnail")) {
            mInThumbnail = false;
        }
    }

    @Override
    public final void characters(char[] ch, int start, int length) {
        // SAX may deliver one text node in several chunks, so each chunk is appended and the whole
        // buffer is written again. For a title "Trip" sent as "Tr" then "ip", setTitle receives
        // "Tr" and then "Trip". Only the first raised flag in this chain gets the text.
        if (mInEntryAlbum && mInAlbumId) {
            tempBuffer.append(new String(ch, start, length));
            mAlbum.setId(tempBuffer.toString());
        } else if (mInEntryAlbum && mInNumphotos) {
            tempBuffer.append(new String(ch, start, length));
            mAlbum.setNumberPhotos(tempBuffer.toString());
        } else if (mInEntryAlbum && mInAccess) {
            tempBuffer.append(new String(ch, start, length));
            mAlbum.setPublicLevel(tempBuffer.toString());
        } else if (mInEntryAlbum && mInMediaDes) {
            tempBuffer.append(new String(ch, start, length));
            mAlbum.setDescription(tempBuffer.toString());
        } else if (mInEntryAlbum && mInMediaTitle) {
            tempBuffer.append(new String(ch, start, length));
            mAlbum.setTitle(tempBuffer.toString());
        } else if (mInEntryAlbum && mInPublish) {
            tempBuffer.append(new String(ch, start, length));
            mAlbum.setPublishDate(tempBuffer.toString());
        } else if (mInEntryAlbum && mInUpdate) {
            tempBuffer.append(new String(ch, start, length));
            mAlbum.setUpdateDate(tempBuffer.toString());
        } else if (mInEntryAlbum && mInThumbnail) {
            tempBuffer.append(new String(ch, start, length));
            mAlbum.setThumbnail(tempBuffer.toString());
        }
    }
}
