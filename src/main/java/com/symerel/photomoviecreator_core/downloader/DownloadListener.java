/*
 * Receives finished positions or codes, or a public-movie download result.
 */
package com.symerel.photomoviecreator_core.downloader;

public interface DownloadListener {
	void onFinishDownload(Integer[] values);

	void onFinishDownload(ListPublicMovieDownloader.DownloadResult result);

}
