/*
 * Declares the operations that each photo provider connection implements: sign-in, albums, photos,
 * movies and upload. The nested UploadInfo holds the stop, cancel and finish flags and the
 * listener, and one instance is passed into upload, so the caller and the connection see the same
 * object while the upload runs. Subclasses decide which operations do real work, and
 * MixiConnection and PicasaConnection answer null for the operations they leave unimplemented.
 */
package com.symerel.photomoviecreator_core.connection;

import com.symerel.photomoviecreator_core.downloader.UploadListener;
import com.symerel.photomoviecreator_core.dto.FileResgistrationInfo;
import com.symerel.photomoviecreator_core.dto.LoginInfo;
import com.symerel.photomoviecreator_core.exception.ConnectException;
import com.symerel.photomoviecreator_core.exception.UnexpectedException;
import com.symerel.photomoviecreator_core.models.Account;
import com.symerel.photomoviecreator_core.models.Album;
import com.symerel.photomoviecreator_core.models.Movie;
import com.symerel.photomoviecreator_core.models.Photo;
import com.symerel.photomoviecreator_core.sco.ContentSearchCondition;
import com.symerel.photomoviecreator_core.sco.LoginCondition;

import java.util.ArrayList;

/**
 * The photo provider's (facebook, mixi, picasa) connection.
 */
public abstract class PiCsServerConnection {

	/**
	 * State of an upload, shared by the uploader and the connection.
	 */
	public static class UploadInfo {
		/**
		 * MixiConnection's upload reads this flag between its steps. Once it is set, the upload
		 * returns null and skips the later listener calls.
		 */
		public boolean isStop;
		/**
		 * The constructor does not set isCancel and isFinish, so they start false.
		 */
		public boolean isCancel;
		public boolean isFinish;
		public UploadListener listener;

		/**
		 * @param isStop the upload is stopped by the user
		 * @param listener the listener notified of the upload status
		 */
		public UploadInfo(boolean isStop, UploadListener listener) {
			this.isStop = isStop;
			this.listener = listener;
		}
	}

	public abstract Photo upload(FileResgistrationInfo info, UploadInfo uploadInfo)
			throws ConnectException, UnexpectedException;

	public abstract void logout(Account user) throws UnexpectedException, ConnectException;

	public abstract Movie getMovie(String movieId);

	public abstract ArrayList<Movie> getMovies();

	public abstract ArrayList<Photo> getPhotos(ContentSearchCondition condition)
			throws UnexpectedException, ConnectException;

	public abstract LoginInfo login(LoginCondition condition) throws UnexpectedException, ConnectException;

	public abstract String createAlbum(Album album, String token) throws UnexpectedException, ConnectException;

	public abstract ArrayList<Album> getAlbums(ContentSearchCondition condition)
			throws UnexpectedException, ConnectException;

	public abstract Album getAlbum(ContentSearchCondition condition) throws UnexpectedException, ConnectException;
}
