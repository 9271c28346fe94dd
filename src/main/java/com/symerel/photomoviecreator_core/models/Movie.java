package com.symerel.photomoviecreator_core.models;

import com.symerel.photomoviecreator_core.engine.animation.Animation;
import com.symerel.photomoviecreator_core.engine.animation.AnimationSet;

import java.util.ArrayList;

/**
 * A photo movie: a template, its animations (one AnimationSet per photo) and its BGM tracks.
 */
public class Movie extends Content {

    /**
     * The animations of a movie. The timeline parser (EngineHandler) adds only AnimationSet
     * objects, so get() gives them as AnimationSet; the engine reads them as Animation.
     */
    public static class AnimationList extends ArrayList<Animation> {

        @Override
        public AnimationSet get(int index) {
            return (AnimationSet) super.get(index);
        }
    }

    private AnimationList mAnimations;
    private ArrayList<String> mTrackIds;
    private Template mTemplate;
    /** The duration of the movie, in frames (30 a second). */
    private String mDuration;
    private String mEditId;
    /** "0" for a movie made on the device, "1" for a movie got from the server. */
    private String mMovieType;
    private String mPrivacyType;
    private String mTimeLineContent;
    private String mTimeLinePath;
    private int mViewingNum;
    private boolean mIsFriendMovie;
    private boolean mIsFromMovieList;
    private boolean mIsUploaded;

    public AnimationList getAnimations() {
        return mAnimations;
    }

    public void setAnimations(ArrayList<? extends Animation> animations) {
        mAnimations = new AnimationList();
        mAnimations.addAll(animations);
    }

    public ArrayList<String> getTrackIds() {
        return mTrackIds;
    }

    public void setTrackIds(ArrayList<String> trackIds) {
        mTrackIds = trackIds;
    }

    public Template getTemplate() {
        return mTemplate;
    }

    public void setTemplate(Template template) {
        mTemplate = template;
    }

    public String getDuration() {
        return mDuration;
    }

    public void setDuration(String duration) {
        mDuration = duration;
    }

    public String getEditId() {
        return mEditId;
    }

    public void setEditId(String editId) {
        mEditId = editId;
    }

    /** The local path of the thumbnail. */
    public String getLocalPath() {
        return mLocalThumbnail;
    }

    public String getMovieType() {
        return mMovieType;
    }

    public void setMovieType(String movieType) {
        mMovieType = movieType;
    }

    public String getPrivacyType() {
        return mPrivacyType;
    }

    public void setPrivacyType(String privacyType) {
        mPrivacyType = privacyType;
    }

    public String getTimeLineContent() {
        return mTimeLineContent;
    }

    public void setTimeLineContent(String timeLineContent) {
        mTimeLineContent = timeLineContent;
    }

    public String getTimeLinePath() {
        return mTimeLinePath;
    }

    public void setTimeLinePath(String timeLinePath) {
        mTimeLinePath = timeLinePath;
    }

    public int getViewingNum() {
        return mViewingNum;
    }

    public void setViewingNum(int viewingNum) {
        mViewingNum = viewingNum;
    }

    public boolean isIsFriendMovie() {
        return mIsFriendMovie;
    }

    public void setIsFriendMovie(boolean isFriendMovie) {
        mIsFriendMovie = isFriendMovie;
    }

    public boolean isIsFromMovieList() {
        return mIsFromMovieList;
    }

    public void setIsFromMovieList(boolean isFromMovieList) {
        mIsFromMovieList = isFromMovieList;
    }

    public boolean isUploaded() {
        return mIsUploaded;
    }

    public void setIsUploaded(boolean isUploaded) {
        mIsUploaded = isUploaded;
    }
}
