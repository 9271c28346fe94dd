/*
 * One audio track's fields; duration is in milliseconds, as the adapter formats it.
 */
package com.symerel.photomoviecreator_core.musicpicker;

public class MusicData {

	public long id;
	public String title;
	public String artist;
	public String album;
	public long duration;
	public String filePath;
	public String coverArtPath;
	

}
