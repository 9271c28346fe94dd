/*
 * Picasa implementation of PiCsParser that handles the album and photo feeds by running a
 * namespace-aware SAX reader with the matching handler; the other operations return null. Each
 * parse turns off external entity resolution where the reader supports it and maps configuration,
 * SAX and I/O errors to UnexpectedException. The input stream is closed on every path.
 */
package com.symerel.photomoviecreator_core.xmlparser;

import android.graphics.Movie;

import com.symerel.photomoviecreator_core.exception.UnexpectedException;
import com.symerel.photomoviecreator_core.models.Account;
import com.symerel.photomoviecreator_core.models.Album;
import com.symerel.photomoviecreator_core.models.Photo;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Parser to parse picasa albums/photos xml response.
 */
public class PicasaParser extends PiCsParser {
    @Override
    public final ArrayList<Album> parseAlbums(InputStream is) throws UnexpectedException {
        SAXParserFactory spf = SAXParserFactory.newInstance();
        // The handlers match on localName, which a SAX reader fills in only when it is
        // namespace-aware.
        spf.setNamespaceAware(true);
        try {

            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            // Set before parse so that external entities in the feed are neither fetched nor
            // expanded.
            disableExternalEntities(xr);

            PicasaParseAlbumHandler ch = new PicasaParseAlbumHandler();
            xr.setContentHandler(ch);
            xr.parse(new InputSource(is));
            // The list holds one Album per entry element, in document order.
            return ch.getAlbums();
        } catch (ParserConfigurationException pce) {
            throw new UnexpectedException();
        } catch (SAXException se) {
            throw new UnexpectedException();
        } catch (IOException ie) {
            throw new UnexpectedException();
            
        } finally {
            try {
                // Closes the caller's stream on success and failure alike, so callers must not
                // reuse it; a failing close is ignored.
                is.close();
            } catch (IOException e) {
                // nothing to do
            }

        }
    }

    @Override
    public final ArrayList<Photo> parsePhotos(InputStream is) throws UnexpectedException {
        SAXParserFactory spf = SAXParserFactory.newInstance();
        spf.setNamespaceAware(true);
        try {

            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            disableExternalEntities(xr);

            PicasaParsePhotoHandler ch = new PicasaParsePhotoHandler();
            xr.setContentHandler(ch);
            xr.parse(new InputSource(is));
            // One Photo per entry, each stamped with the shared totalResults count.
            return ch.getPhotos();
        } catch (ParserConfigurationException pce) {
            throw new UnexpectedException();
        } catch (SAXException se) {
            throw new UnexpectedException();
        } catch (IOException ie) {
            throw new UnexpectedException();
        } finally {
            try {
                is.close();
            } catch (IOException ioe) {
                // nothing to do
            }
        }
    }

    /**
     * Keep the reader from resolving external entities, where it supports that.
     */
    private static void disableExternalEntities(XMLReader xr) {
        try {
            // SAXNotRecognizedException and SAXNotSupportedException extend SAXException, so a
            // reader lacking either feature is left as it is and parsing goes on.
            xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException e) {
            // the reader doesn't know these features
        }
    }

    @Override
    public final Account parseAccount(InputStream is) {
        return null;
    }

    @Override
    public final Movie parseMovie(InputStream is) {
        return null;
    }

    @Override
    public final ArrayList<Movie> parseMovies(InputStream is) {
        return null;
    }

    @Override
    public Photo parsePhoto(InputStream is) throws UnexpectedException {
        // Mixi only
        return null;
    }

    @Override
    public Album parseAlbum(InputStream is) throws UnexpectedException {
        return null;
    }
}
