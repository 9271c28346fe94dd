package com.symerel.photomoviecreator_core.downloader;

/**
 * Listener for upload status updates.
 */
public interface UploadListener {

    /**
     * Show the upload progress.
     *
     * @param writtenBytes Count of byte has been uploaded.
     * @param sumBytes     Count of all byte need to upload.
     */
    public void onProgressUpdate(long writtenBytes, long sumBytes);

    /**
     * Called when writing the output stream begins, with the total passed in.
     */
    public void onWriteOutputStreamBegin(final long total);

    public void onWriteOutputStreamFinish();

    public void onGetInputStreamFinish();

    /**
     * Do some things when start upload data on background
     */
    public void onPreUpload();

    /**
     * Call back for doing something when finishing upload data on background.
     *
     * @param isSuccess Upload file is success or not
     */
    public void onPostUpload(boolean isSuccess);

    /**
     * Do some things when upload data cancelled.
     */
    public void onCancelled();

    /**
     * Reports one item's upload result together with the total and remaining byte counts.
     */
    public void onItemPostUpload(long totalBytes, long remainBytes, boolean isSuccess);

    public void uploadTimelineComplete();
}
