/*
 * Abstract contract that each photo provider's parser implements. Every method turns a response
 * stream into an account, movie, album or photo model and may throw UnexpectedException on input
 * it cannot parse.
 */
package com.symerel.photomoviecreator_core.xmlparser;

import android.graphics.Movie;

import com.symerel.photomoviecreator_core.exception.UnexpectedException;
import com.symerel.photomoviecreator_core.models.Account;
import com.symerel.photomoviecreator_core.models.Album;
import com.symerel.photomoviecreator_core.models.Photo;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * The photo provider's (picasa, mixi) parser interface.
 */
public abstract class PiCsParser {
    public abstract Account parseAccount(InputStream is) throws UnexpectedException;

    /**
     * Movie here is android.graphics.Movie, per the import, not the project's models.Movie.
     */
    public abstract Movie parseMovie(InputStream is) throws UnexpectedException;

    public abstract ArrayList<Movie> parseMovies(InputStream is) throws UnexpectedException;

    public abstract ArrayList<Album> parseAlbums(InputStream is) throws UnexpectedException;

    public abstract ArrayList<Photo> parsePhotos(InputStream is) throws UnexpectedException;

    public abstract Photo parsePhoto(InputStream is) throws UnexpectedException;

    public abstract Album parseAlbum(InputStream is) throws UnexpectedException;
}
