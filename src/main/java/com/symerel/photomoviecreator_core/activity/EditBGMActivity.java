/*
 * Lets the user choose the background music for a movie from a list supplied by the service, and
 * plays the chosen track as a preview. The list from getBgmHisTory gets two header rows: type -1
 * at the top and type -2 before the first type 0 entry. checkMusicList then drops phone entries
 * whose content URI no longer returns a row, and the entry matching curUrl is selected and played.
 * Playback goes through the service's asynchronous getMusic, and the mPlayRequest counter lets
 * late results be discarded. Done saves the list back to the service and returns the chosen URL
 * and a changed flag; Select opens the music picker, whose result onActivityResult adds or
 * reselects.
 */
package com.symerel.photomoviecreator_core.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore.Audio.Media;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;

import com.symerel.photomoviecreator_core.R;
import com.symerel.photomoviecreator_core.adapter.BGMAdapter;
import com.symerel.photomoviecreator_core.application.PhotoMovieApplication;
import com.symerel.photomoviecreator_core.models.ArrayListMusicData;
import com.symerel.photomoviecreator_core.models.Music;
import com.symerel.photomoviecreator_core.models.Result;
import com.symerel.photomoviecreator_core.musicpicker.MusicPickerActivity;
import com.symerel.photomoviecreator_core.service.AsyncTaskListener;
import com.symerel.photomoviecreator_core.utils.CommonUtils;

import java.util.ArrayList;

public class EditBGMActivity extends BaseActivity implements BGMAdapter.BGMListener
{
    private static final String TAG = "EditBGMActivity";
    
    /**
     * Request code for MusicPickerActivity, matched in onActivityResult.
     */
    private static final int MSG_ACTION_PICK = 0;
    
    /**
     * Rows shown by the list, header rows included; list positions index straight into it, so any
     * insert or removal has to keep mPositionSelected in step.
     */
    private ArrayList<Music> mMusics;    
    /**
     * Columns read from MediaStore for a phone track: IS_MUSIC feeds checkIsValidMusic, and
     * ARTIST, _ID and TITLE fill a new Music in onActivityResult.
     */
    private static final String[] PROJECTION_MUSIC = new String[]
    { Media._ID, Media.TITLE, Media.DATA, Media.DATE_ADDED, Media.DATE_MODIFIED, Media.ALBUM, Media.ARTIST, Media.ARTIST_ID, Media.IS_MUSIC };

    private ListView          mLvBgms;
    private Button            mBtnSelect;
    private Button            mBtnDone;
    /**
     * Index into mMusics of the chosen row, -1 when nothing is chosen.
     */
    private int              mPositionSelected = -1;
    private BGMAdapter        mBgmAdapter;
    /**
     * Set once a row is clicked or a track is picked, and returned as isChangeMovieBGMExtra when
     * Done is pressed.
     */
    private boolean              mIsChangeBGM = false;
    /**
     * Preview player owned by this activity; it is released and nulled in onPause, in onDestroy
     * and before each new playMusic request.
     */
    private MediaPlayer       mAudio;
    /**
     * Static, so the current track URL outlives the activity object; seeded from the bgm_uri
     * extra, updated by playMusic and used by initialize to find the row to select.
     */
    private static String     curUrl;
    /**
     * Set by checkMusicList when at least one phone track validates, and again after a successful
     * pick; read through getExistingBGMStattus.
     */
    public static boolean     mIsExistLocalBGM = false;
    private ArrayListMusicData mContentData;
    /**
     * True right after onCreate or onActivityResult so the following onResume skips rebuilding the
     * list; onResume clears it, so any later resume does rebuild.
     */
    private static boolean    isCreated;
    /**
     * When the movie was uploaded, opening the picker and switching to another phone row are both
     * refused with MSG_018.
     */
    private boolean          mIsUploadedMovie = false;
    /**
     * Kept as a field so onActivityResult can insert the same header row when the first phone
     * track is added.
     */
    private Music            localBGMsTitle;
    private BroadcastReceiver mLockScreenReceiver;
    /**
     * True between onStop and onResume, so the unlock broadcast does not restart audio while the
     * activity is hidden.
     */
    private boolean              mIsStop = false;
    /**
     * Generation counter for getMusic requests: each playMusic takes the next value and each
     * onPause bumps it, so a callback carrying an older value knows it is stale.
     */
    private int              mPlayRequest = 0;

    @Override
    protected final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        PlayerActivity.mIsFromEditMode = true;
        requestWindowFeature (Window.FEATURE_NO_TITLE);

        setContentView(R.layout.edit_bgm);

        final Intent intent = getIntent();
        final String urlBGM = intent.getStringExtra("bgm_uri");
        // Seeds the static current URL that initialize matches against.
        curUrl = urlBGM;

        // init UI
        mLvBgms = (ListView) findViewById(R.id.lv_bgms);
        mBtnSelect = (Button)findViewById(R.id.btn_selectBgm);
        mBtnDone = (Button)findViewById(R.id.btn_Done);

        mIsUploadedMovie = getIntent().getBooleanExtra("movie_uploaded", false);

        mBtnSelect.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                if (mIsUploadedMovie)
                {
                    showToastMessage(R.string.MSG_018);
                    return;
                }
                
                Intent intent = new Intent(getApplicationContext(), MusicPickerActivity.class);
                startActivityForResult(intent, MSG_ACTION_PICK);
            }
        });

        mBtnDone.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View arg0)
            {
                // The whole list, header rows included, is handed back to the service before the
                // result is sent.
                PhotoMovieApplication.mPiCsService.updateMusic(mMusics);

                Intent intent = new Intent(getBaseContext(), EditTheme02Activity.class);
                // The range check covers the -1 no-selection case, in which bgm_uri is left out of
                // the result.
                if (mPositionSelected >= 0 && mPositionSelected < mMusics.size())
                {
                    intent.putExtra("bgm_uri", mMusics.get(mPositionSelected).getUrl());
                }
                intent.putExtra("isChangeMovieBGMExtra", mIsChangeBGM);

                setResult(RESULT_OK, intent);
                finish();
            }
        });

        mLvBgms.setOnItemClickListener(new OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
            {
                // -1 and -2 are the section title rows, not selectable music
                if (mMusics.get(pos).getType() == -1 || mMusics.get(pos).getType() == -2)
                {
                    return;
                }
                
                // type 0 is music from the phone
                if (mPositionSelected != pos && mIsUploadedMovie && mMusics.get(pos).getType() == 0)
                {
                    showToastMessage(R.string.MSG_018);
                    return;
                }
                
                // Clicking any non-header row counts as a change, even when it is the row already
                // selected.
                if (!mIsChangeBGM)
                {
                    mIsChangeBGM = true;
                }
                // When pos equals the old selection, the flag set here is cleared just below;
                // playMusic then sets selected and play again, so the row still ends up selected
                // and its track is reloaded.
                mMusics.get(pos).setSelected(1);
                if (mPositionSelected >= 0)
                {
                    mMusics.get(mPositionSelected).setSelected(0);
                    mMusics.get(mPositionSelected).setPlay(false);
                }
                mPositionSelected = pos;
                playMusic();
                mBgmAdapter.notifyDataSetChanged();
            }
        });

        mLockScreenReceiver = new BroadcastReceiver()
        {

            @Override
            public void onReceive(Context context, Intent intent)
            {

                // Fires when the user unlocks the device; audio resumes only if the activity has
                // not been stopped and a player exists.
                if (Intent.ACTION_USER_PRESENT.equals(intent.getAction()))
                {

                    if (!mIsStop)
                    {
                        CommonUtils.logDebug(TAG, "ACTION_USER_PRESENT");
                        // resume music
                        resumeMusic();
                    }

                }

            }

        };

        IntentFilter intentFilterLockScreen = new IntentFilter();
        intentFilterLockScreen.addAction(Intent.ACTION_USER_PRESENT);
        // Registered here and unregistered in onDestroy, so the receiver lives for the whole
        // activity lifetime.
        registerReceiver(mLockScreenReceiver, intentFilterLockScreen);
        
        initialize(urlBGM);
        
        // Tells the onResume that follows onCreate not to rebuild the list that initialize has
        // just built.
        isCreated = true;
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // resume music
        resumeMusic();

    }
    
    @Override
    protected final void onPause()
    {
        super.onPause();
        CommonUtils.logInfo(TAG, "[onPause] starts");
        // Bumping the counter makes any getMusic callback still in flight release its player
        // instead of starting it after the activity has paused.
        mPlayRequest++;
        if (mAudio != null)
        {
            mAudio.stop();
            mAudio.reset();
            mAudio.release();
            mAudio = null;
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        
        // Reached when resuming without a fresh onCreate or picker result; the selection is reset
        // so initialize can find curUrl again in the rebuilt list.
        if (!isCreated)
        {
            mPositionSelected = -1;
            initialize(curUrl);
            
            if (mAudio != null)
            {
                mAudio.stop();
                mAudio.reset();
                mAudio.release();
                mAudio = null;
            }
        }
        
        isCreated = false;
        mIsStop = false;
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        mIsStop = true;

    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (mLockScreenReceiver != null)
        {
            unregisterReceiver(mLockScreenReceiver);
        }

        if (mAudio != null)
        {
            mAudio.stop();
            mAudio.reset();
            mAudio.release();
            mAudio = null;
        }
    }

    @Override
    void releaseMemory()
    {
    }

    /**
     * Rebuilds mMusics from the service's history, adds the header rows, prunes missing phone
     * tracks, selects the row whose URL equals curUrl, and installs a new adapter, playing that
     * row if one matched.
     */
    private void initialize(String url)
    {
        mMusics = PhotoMovieApplication.mPiCsService.getBgmHisTory();
                
        Music applicationBGMsTitle = new Music();
        localBGMsTitle = new Music();
        
        // section title rows: -1 for application music, -2 for local music
        applicationBGMsTitle.setType(-1);
        localBGMsTitle.setType(-2);
        
        // Position 0 is therefore always the -1 header and never a playable row.
        mMusics.add(0, applicationBGMsTitle);
        
        // Example: history [app1, app2, phone1] becomes [T-1, app1, app2, phone1], phone1 is found
        // at 3 and T-2 is inserted there, giving [T-1, app1, app2, T-2, phone1]. The break matters
        // because the inserted row pushes phone1 to the next index, where the loop would insert
        // again.
        for (int i = 0; i < mMusics.size(); i++)
        {
        	if (mMusics.get(i).getType() == 0)
        	{
        		mMusics.add(i, localBGMsTitle);
        		break;
        	}
        }
       
        for (int i = 0; i < mMusics.size(); i++)
        {
        	CommonUtils.logError(TAG, "music [" + i + "] = " + mMusics.get(i).getType());
        }

        // Runs after the headers are inserted, so the later index search works on the final pruned
        // list.
        checkMusicList();

        // Header rows are skipped; the first row whose URL equals curUrl becomes the selection,
        // and TextUtils.equals also treats two nulls as equal.
        for (int i = 0; i < mMusics.size(); i++)
        {
        	Music music = mMusics.get(i);
        	if (music.getType() == -1 
        			|| music.getType() == -2)
        	{
        		continue;
        	}
        	
            if (TextUtils.equals(curUrl, music.getUrl()))
            {
                mPositionSelected = i;
                music.setPlay(true);
                music.setSelected(1);
                break;
            }
        }

        CommonUtils.logError(TAG, "---------------------------------------");
        CommonUtils.logError(TAG, "mMusics.size() = " + mMusics.size());
        CommonUtils.logError(TAG, "---------------------------------------");
        
        // The adapter reads rows through this wrapper around the same mMusics list.
        mContentData = new ArrayListMusicData();
        mContentData.setContent(mMusics);

        mBgmAdapter = new BGMAdapter(getBaseContext(), mContentData, EditBGMActivity.this);
        mLvBgms.setAdapter(mBgmAdapter);
        
        // With no match the list shows no selection and nothing plays.
        if (mPositionSelected != -1)
        {
            mLvBgms.setSelection(mPositionSelected);
            playMusic();
        }
    }

    /*
     * check Local BGMs Title is Available
     */
    private boolean isLocalBGMsTitleAvailable()
    {
    	// Scans for a row of type -2, the phone-music header.
    	boolean flag = false;
    	for (int i = 0; i < mMusics.size(); i++)
    	{
    		if (mMusics.get(i).getType() == -2)
    		{
    			flag = true;
    			break;
    		}
    	}
    	
    	return flag;
    }
    
    /*
     * get existing BGM status
     */
    public static boolean getExistingBGMStattus()
    {
    	// Static, so it reports the result of the most recent check made by any instance.
    	return mIsExistLocalBGM;
    }
    
    /*
     * update list music on database
     */
    private void checkMusicList()
    {    	
    	ArrayList<Music> arrayMusics = new ArrayList<Music>();
    	mIsExistLocalBGM = false;
    	
    	int mMusicCount = mMusics.size();

    	for (int i = 0; i < mMusics.size(); i++)
    	{
    		Music music = mMusics.get(i);
    		if (!CommonUtils.isMusicFromPhone(music) 
    				|| TextUtils.isEmpty(music.getUrl()))
    		{
    			if (arrayMusics.size() <= mMusicCount) {}
    			
    			arrayMusics.add(music);
    			continue;
    		}
    		else
    		{
    			Uri musicUri = Uri.parse(music.getUrl());
    	        // The stored URL is the content URI saved by onActivityResult, so querying it
    	        // shows whether the track still exists on the phone.
    	        Cursor cursor = getContentResolver().query(musicUri, PROJECTION_MUSIC, null, null, null);

    	        boolean isValidMusic = true;
	  	        // No row means the track is gone: it is deleted from the service's store and
	  	        // dropped from the list.
	  	        if (cursor == null || cursor.getCount() <= 0 )
	  	        {
	  	        	// If the missing track was the current one, the current URL falls back to the
	  	        	// one the activity was launched with.
	  	        	if (curUrl.equalsIgnoreCase(mMusics.get(i).getUrl()))
	  	            {
	    	        	curUrl = getIntent().getStringExtra("bgm_uri");
	  	            }
	  	                	        	
	  	            // remove music that no longer exists on the phone
	  	        	PhotoMovieApplication.mPiCsService.deleteMusicByPath(mMusics.get(i).getUrl());
	  	        	isValidMusic = false;
	  	        	mMusicCount--;
	  	        }
	  	        else
	  	        {
	  	        	// Rows that exist but are not flagged as music are dropped from the list
	  	        	// without being deleted from the store.
	  	        	isValidMusic = cursor.moveToFirst() && checkIsValidMusic(cursor);
	  	        }
	  	        if (isValidMusic)
	  	        {
	  	        	arrayMusics.add(music);
	  	        }
	  	        
	  	        if (isValidMusic)
	  	         {
	  	        	 mIsExistLocalBGM = true;
	  	         }
    		}
        }
        
        // Refills the same list object instead of replacing it, so the reference taken from
        // getBgmHisTory stays in use.
        mMusics.clear();
        for (int i = 0; i < arrayMusics.size(); i++)
        {
        	mMusics.add(arrayMusics.get(i));
        }
    }
    
    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Set before anything else so the onResume that follows this result does not rebuild the
        // list and lose the pick.
        isCreated = true;
        switch (resultCode)
        {
        case RESULT_OK:
            switch (requestCode)
            {
            case MSG_ACTION_PICK:
                // The picked item's content URI; its string form becomes the Music URL, the same
                // key used by isExistMusic and by checkMusicList's query.
                Uri musicUri = data.getData();

                Cursor cursor = getContentResolver().query(musicUri, PROJECTION_MUSIC, null, null, null);
                if (cursor.moveToFirst())
                {

                    // Non-music picks are rejected with a toast and nothing is added.
                    if (!checkIsValidMusic(cursor))
                    {
                        showToastMessage(getText(R.string.MSG_NOT_MUSIC));
                        return;
                    }

                    // A phone track is type 0; title and artist are also copied into the Jp
                    // fields.
                    Music music = new Music();
                    music.setArtist(cursor.getString(cursor.getColumnIndex(Media.ARTIST)));
                    music.setId(cursor.getString(cursor.getColumnIndex(Media._ID)));
                    music.setTitle(cursor.getString(cursor.getColumnIndex(Media.TITLE)));
                    music.setTitleJp(cursor.getString(cursor.getColumnIndex(Media.TITLE)));
                    music.setArtistJp(cursor.getString(cursor.getColumnIndex(Media.ARTIST)));
                    music.setType(0);
                    String url = musicUri.toString();
                    music.setUrl(url);

                    boolean isExist = PhotoMovieApplication.mPiCsService.isExistMusic(url);
                    int newPosSelected = mPositionSelected;
                    // A new URL is saved to the service and appended as the last row.
                    if (!isExist)
                    {
                        PhotoMovieApplication.mPiCsService.saveMusic(music);
                        mMusics.add(music);
                        
                        // The phone header is added only if none exists. Example: [T-1, a, b] plus
                        // c gives [T-1, a, b, c]; c is the first type 0 row, so T-2 goes in at 3,
                        // giving [T-1, a, b, T-2, c].
                        if (!isLocalBGMsTitleAvailable())
                        {
                        	for (int i = 0; i < mMusics.size(); i++)
                            {
                            	if (mMusics.get(i).getType() == 0)
                            	{
                            		mMusics.add(i, localBGMsTitle);
                            		break;
                            	}
                            }
                        }
                        // The header is inserted before the new row, so the new row stays last; in
                        // the example above index 4 is c.
                        newPosSelected = mMusics.size() - 1;
                    }
                    else
                    {
                        // For a URL already stored, the existing row is selected instead of adding
                        // a duplicate.
                        for (int i = 0; i < mMusics.size(); i++)
                        {
                            if (TextUtils.equals(mMusics.get(i).getUrl(), url))
                            {
                                newPosSelected = i;
                                break;
                            }
                        }
                    }
                    // Marks the new row and clears the old one only when the position actually
                    // changes; picking the current track keeps its row as it is.
                    if (newPosSelected >= 0 && mPositionSelected != newPosSelected)
                    {
                        mMusics.get(newPosSelected).setSelected(1);
                        mMusics.get(newPosSelected).setPlay(true);
                        if (mPositionSelected >= 0)
                        {
                            mMusics.get(mPositionSelected).setSelected(0);
                            mMusics.get(mPositionSelected).setPlay(false);
                        }
                        mPositionSelected = newPosSelected;
                    }
                    // Always reloads the track, even when the selection did not change.
                    playMusic();
                    mIsChangeBGM = true;
                }
                mIsExistLocalBGM = true;
                mBgmAdapter.notifyDataSetChanged();
                // Scrolls the list to the chosen row.
                mLvBgms.setSelection(mPositionSelected);
                cursor.close();
                break;
            default:
                break;
            }
            break;
        }
    }

    /**
     * Check valid music
     * 
     * @param cursor
     * @return true if is valid music, false otherwise.
     */
    private boolean checkIsValidMusic(Cursor cursor)
    {
        boolean result = false;
        // Moves to the first row itself, so the result does not depend on where the cursor was; an
        // empty cursor gives false.
        if (cursor.moveToFirst())
        {
            int isMusic = cursor.getInt(cursor.getColumnIndex(Media.IS_MUSIC));
            if (isMusic != 0)
            {
                result = true;
            }
        }
        return result;
    }

    private void resumeMusic()
    {
        if ((mAudio != null) && (mPositionSelected != -1) && (mMusics.get(mPositionSelected).isPlay()))
        {
            mAudio.start();
        }

    }

    /**
     * Marks the row, drops any old player, and asks the service for a new one on a background
     * path, showing a progress dialog until the callback arrives. Synchronized so two callers
     * cannot interleave the release of the old player and the issuing of a new request.
     */
    private synchronized void playMusic()
    {
        // Position 0 is always the -1 header, so only positions from 1 upward can start playback.
        if (mPositionSelected > 0)
        {
            mMusics.get(mPositionSelected).setSelected(1);
            mMusics.get(mPositionSelected).setPlay(true);
            if (mAudio != null)
            {
                mAudio.stop();
                mAudio.release();
                mAudio = null;
            }

            final String url = mMusics.get(mPositionSelected).getUrl();

            curUrl = url;
            final int musicType = mMusics.get(mPositionSelected).getType();
            // The new generation number is captured by the callback and compared when the result
            // comes back.
            final int request = ++mPlayRequest;
            showProgressDialog(this, R.string.MSG_003);
            PhotoMovieApplication.mPiCsService.getMusic(getBaseContext(), url, musicType,
                    new AsyncTaskListener()
                    {

                        @Override
                        public void onNotify(Result result)
                        {
                            cancelProgressDialog();
                            // A newer playMusic or an onPause has happened since this request, so
                            // any player that arrives is released and never started.
                            if (request != mPlayRequest)
                            {
                                if (result.getResult() instanceof MediaPlayer)
                                {
                                    ((MediaPlayer) result.getResult()).release();
                                }
                                return;
                            }
                            // An error with a message is shown as a toast and the old player,
                            // already released, is not replaced.
                            if ((result.getError() != null) && (!TextUtils.isEmpty(result.getError().getMessage())))
                            {
                                showToastMessage(result.getError().getMessage());
                            }
                            else
                            {
                                mAudio = (MediaPlayer) result.getResult();
                                if (mAudio != null)
                                {
                                    mAudio.start();
                                }
                            }

                        }
                    });
        }
    }

    @Override
    public final void changeState()
    {
        if (mPositionSelected >= 0)
        {
            if (mAudio == null)
            {
                showToastMessage(R.string.MSGC_002);
            }
            else if (mMusics.get(mPositionSelected).getSelected() == 1)
            {
                if (mMusics.get(mPositionSelected).isPlay())
                {
                    mAudio.start();
                }
                else
                {
                    mAudio.pause();
                }
            }
        }
    }
}
