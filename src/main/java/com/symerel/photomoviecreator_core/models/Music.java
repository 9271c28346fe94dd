package com.symerel.photomoviecreator_core.models;

import android.content.Context;
import android.media.MediaPlayer;

import com.symerel.photomoviecreator_core.engine.EngineListener;
import com.symerel.photomoviecreator_core.exception.UnexpectedException;
import com.symerel.photomoviecreator_core.utils.CommonUtils;

/**
 * A BGM: a row of the music list and the player of a movie's music.
 */
public class Music extends Content {

    private static final String TAG = "Music";

    private String mArtist;
    private String mArtistJp;
    /** 0: music of the phone (content://media/external...); 1: BGM of a template (an asset of BGM/). */
    private int mType;
    private String mUrl;
    private boolean mIsPlay;

    private transient Context mContext;
    /** The engine that plays the movie: the music follows its time offset. */
    private transient EngineListener mListener;
    private transient MediaPlayer mPlayer;

    public Music() {
    }

    public Music(Context ctx, String url, int type, String title, EngineListener listener) {
        mContext = ctx;
        mUrl = url;
        mType = type;
        mTitle = title;
        mListener = listener;
    }

    public String getArtist() {
        return mArtist;
    }

    public void setArtist(String artist) {
        mArtist = artist;
    }

    public String getArtistJp() {
        return mArtistJp;
    }

    public void setArtistJp(String artistJp) {
        mArtistJp = artistJp;
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        mType = type;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public boolean isPlay() {
        return mIsPlay;
    }

    public void setPlay(boolean isPlay) {
        mIsPlay = isPlay;
    }

    /**
     * Prepares the player of the music. When the music can not be read, the template's own BGM is
     * used.
     * 
     * @param fileName The file of the template's own BGM in the BGM assets.
     */
    public void initAudio(String fileName) {
        release();
        try {
            mPlayer = CommonUtils.getMusic(mContext, mUrl, mType);
        } catch (UnexpectedException e) {
            CommonUtils.logError(TAG, "[initAudio] can not read music " + mUrl);
        }
        if (mPlayer == null) {
            try {
                mPlayer = CommonUtils.getMusic(mContext, fileName, 1);
            } catch (UnexpectedException e) {
                CommonUtils.logError(TAG, "[initAudio] can not read music " + fileName);
            }
        }
        if (mPlayer != null) {
            mPlayer.setLooping(true);
        }
    }

    /**
     * Plays the music from the current time of the movie.
     */
    public void start() {
        if (mPlayer != null && !mPlayer.isPlaying()) {
            int duration = mPlayer.getDuration();
            if (mListener != null && duration > 0) {
                mPlayer.seekTo((int) (mListener.getCurrentOffset() % duration));
            }
            mPlayer.start();
        }
    }

    public void pause() {
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.pause();
        }
    }

    public void seekTo(int msec) {
        if (mPlayer != null) {
            mPlayer.seekTo(msec);
        }
    }

    public void stop() {
        if (mPlayer != null) {
            mPlayer.stop();
        }
        release();
    }

    public void release() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }
}
