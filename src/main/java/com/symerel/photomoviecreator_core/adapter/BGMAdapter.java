/*
 * Binds background-music entries from a ListData of Music items into rows inflated from bgm_item,
 * keeping each row's views in a MusicHolder stored in its tag. Each entry's type decides how its
 * row looks. Types -1 and -2 are section headers. Type 0 shows title and artist as stored, and
 * type 1 passes them through a parser keyed on the device language. A selected entry shows a check
 * mark and a play/pause button. Tapping that button flips the entry's play flag, redraws the list
 * and then calls the BGMListener given to the constructor.
 */
package com.symerel.photomoviecreator_core.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.symerel.photomoviecreator_core.R;
import com.symerel.photomoviecreator_core.activity.EditBGMActivity;
import com.symerel.photomoviecreator_core.models.ListData;
import com.symerel.photomoviecreator_core.models.Music;
import com.symerel.photomoviecreator_core.utils.CommonUtils;

import java.util.ArrayList;

public class BGMAdapter extends PiCsAdapter
{

    private static final String TAG = "BGMAdapter";

    /**
     * Called after every play/pause toggle. It must be set by the time a selected row's button is
     * tapped, because the click handler calls it directly.
     */
    private BGMListener mListener;


    public BGMAdapter(Context context, ListData items, BGMListener bgmListner)
    {
        // No path list is given to the base adapter; these rows are filled only from the item
        // data.
        super(context, items, (ArrayList<String>) null);
        setListener(bgmListner);
    }

    @Override
    public final View getView(final int position, final View contentView, final ViewGroup parent)
    {
        View view = contentView;

        // For a position at or past getCount, the recycled view comes back unchanged, which may be
        // null.
        if (position < getCount())
        {
            MusicHolder listViewHolder;

            // A new row looks up its views once and keeps them in the tag. A recycled row takes
            // the holder back from the tag instead of searching again.
            if (contentView == null)
            {
                LayoutInflater inflater = mInflater;
                view = inflater.inflate(R.layout.bgm_item, parent, false);

                listViewHolder = new MusicHolder();

                listViewHolder.mLlBGMsTypeName = (LinearLayout) view.findViewById(R.id.bgm_item_linearlayout_type_name);
                listViewHolder.mTvwBGMsTypeName = (TextView) view.findViewById(R.id.bgm_item_textview_type_name);
                listViewHolder.mLlBGMsContent = (LinearLayout) view.findViewById(R.id.bgm_item_content);

                listViewHolder.mFrBgm = (FrameLayout) view.findViewById(R.id.fr_bgm);
                listViewHolder.mIsChecked = (ImageView) view.findViewById(R.id.iv_isChecked);
                listViewHolder.mTitle = (TextView) view.findViewById(R.id.tv_bgm_name);
                listViewHolder.mArtist = (TextView) view.findViewById(R.id.tv_bgm_artist_name);
                listViewHolder.mIvStopPlay = (ImageView) view.findViewById(R.id.iv_stop_play);

                view.setTag(listViewHolder);
            } else
            {
                listViewHolder =(MusicHolder)view.getTag();
            }
            // Only the language part of the current locale is handed to the parser, and only type
            // 1 entries use it. Other types leave title and artist as the recycled row had them;
            // header rows hide that content anyway.
            String locale = mContext.getResources().getConfiguration().locale.getLanguage();
            if (getItem(position).getType() == 0)
            {
                listViewHolder.mTitle.setText(mItems.getTitle(position));
                listViewHolder.mArtist.setText(mItems.getArtist(position));
            } else if (getItem(position).getType() == 1)
            {
                listViewHolder.mTitle.setText(CommonUtils.parseBGMInfoByLocale(mItems.getTitle(position), locale));
                listViewHolder.mArtist.setText(CommonUtils.parseBGMInfoByLocale(mItems.getArtist(position), locale));
            }
            // The listener is replaced on every bind, so a recycled row always toggles the entry
            // at its current position. Taps on entries whose selected flag is not 1 do nothing.
            // For a selected entry, the flag flips, notifyDataSetChanged redraws so the icon
            // swaps, and only then is the owner told.
            listViewHolder.mIvStopPlay.setOnClickListener(new View.OnClickListener()
            {
                
                @Override
                public void onClick(View v)
                {
                    if (getItem(position).getSelected() == 1) {
                        
                        if (getItem(position).isPlay()) {
                            getItem(position).setPlay(false);
                        } else {
                            getItem(position).setPlay(true);
                        }
                        notifyDataSetChanged();
                        mListener.changeState();
                    }
                    
                }
            });
            
            // Only 0 hides the controls. Otherwise the icon shows pause while the entry is playing
            // and play when it is not.
            if(getItem(position).getSelected() == 0){
                listViewHolder.mIvStopPlay.setVisibility(View.GONE);
                listViewHolder.mIsChecked.setVisibility(View.GONE);
            }else{
                if(getItem(position).isPlay()){
                    listViewHolder.mIvStopPlay.setBackgroundResource(R.drawable.b003_pause);
                }else{
                    listViewHolder.mIvStopPlay.setBackgroundResource(R.drawable.b003_play);
                }
                listViewHolder.mIvStopPlay.setVisibility(View.VISIBLE);
                listViewHolder.mIsChecked.setVisibility(View.VISIBLE);
            }

            // Type -1 always turns the row into a header. Type -2 does so only while
            // EditBGMActivity reports existing background music; otherwise it falls through and
            // shows as a normal content row.
            if (getItem(position).getType() == -1)
            {
                listViewHolder.mLlBGMsTypeName.setVisibility(View.VISIBLE);
                listViewHolder.mTvwBGMsTypeName.setText(R.string.string_510);
                listViewHolder.mLlBGMsContent.setVisibility(View.GONE);

            } else if (getItem(position).getType() == -2 && EditBGMActivity.getExistingBGMStattus())
            {

                listViewHolder.mLlBGMsTypeName.setVisibility(View.VISIBLE);
                listViewHolder.mTvwBGMsTypeName.setText(R.string.string_511);
                listViewHolder.mLlBGMsContent.setVisibility(View.GONE);
            }
            else
            {

                listViewHolder.mLlBGMsTypeName.setVisibility(View.GONE);
                listViewHolder.mLlBGMsContent.setVisibility(View.VISIBLE);
            }
        }

        return view;

    }
    
    static class MusicHolder {
        protected FrameLayout mFrBgm;
        protected ImageView mIsChecked;
        protected TextView mTitle;
        protected TextView mArtist;
        protected ImageView mIvStopPlay;
        
        protected LinearLayout mLlBGMsTypeName;
        protected TextView mTvwBGMsTypeName;
        protected LinearLayout mLlBGMsContent;
    }

    @Override
    public void freeMemoryView(View v)
    {
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public final int getCount()
    {
        // Zero while no item list is set, so the list shows nothing.
        int result = 0;
        if (mItems != null)
        {
            result = mItems.getNumberItems();
        }
        return result;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public final Music getItem(int position)
    {
        // A missing list or an out-of-range position gives null instead of throwing.
        if (mItems != null && mItems.getNumberItems() > position && position >= 0)
        {
            return (Music) mItems.getItem(position);
        }
        return null;
    }

    public void setListener(BGMListener bgmListner)
    {
        mListener = bgmListner;
    }

    public BGMListener getListener()
    {
        return mListener;
    }

    public interface BGMListener
    {
        void changeState();
    }

}
