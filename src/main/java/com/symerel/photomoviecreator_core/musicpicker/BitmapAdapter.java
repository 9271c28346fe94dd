/*
 * Binds MusicData rows into recycled list-item views for the music picker and hands each row's
 * album-art load to the activity's ThumbnailQueue. Each bind tags the ImageView with the track id
 * and clears its bitmap, so a LoadImageTask started for an earlier row finds the tag changed and
 * does not draw. The row at the ListView's checked position gets a dark gray background.
 */
package com.symerel.photomoviecreator_core.musicpicker;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.symerel.photomoviecreator_core.R;

import java.util.List;

public class BitmapAdapter extends ArrayAdapter<MusicData> {
	
	private MusicPickerActivity activity;
	LayoutInflater mLayoutInflater;
	int resource;
	ListView listView;

	/**
	 * Looks up R.id.listView1 on the activity, so it must be built after the activity's
	 * setContentView. getView reads that list's checked position.
	 */
	public BitmapAdapter(Context context, int resource,
			List<MusicData> objects, MusicPickerActivity ac) {
		super(context, resource, objects);
		activity = ac;
		this.resource = resource;
		mLayoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		listView = (ListView)activity.findViewById(R.id.listView1);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		// Inflates with attachToRoot false because the ListView adds the row itself. The holder
		// stored as the tag saves repeated findViewById calls when the view is recycled.
		if (convertView == null) {
            convertView = mLayoutInflater.inflate(resource, parent, false);
            
            holder = new ViewHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.ThumbImage);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(MusicPickerActivity.imageWidth, MusicPickerActivity.imageHeight);
            holder.image.setLayoutParams(params);
            holder.title = (TextView)convertView.findViewById(R.id.text_title);
            holder.artist = (TextView)convertView.findViewById(R.id.text_artist);
            holder.album = (TextView)convertView.findViewById(R.id.text_album);
            holder.duration = (TextView)convertView.findViewById(R.id.text_duration);
            
            convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final MusicData data = getItem(position);
		holder.image.setTag(Long.valueOf(data.id));
		holder.image.setImageBitmap(null);
		holder.title.setText(data.title);
		holder.artist.setText(data.artist);
		holder.album.setText(data.album);
		
		// Duration is in milliseconds; for example, 185000 gives 185 s, formatted as "3:05".
		int durationSec = (int)(data.duration / 1000);
		String durationStr = String.format("%d:%02d", (durationSec / 60), (durationSec % 60));
		holder.duration.setText(durationStr);

		if (position == listView.getCheckedItemPosition()) {
			convertView.setBackgroundColor(Color.DKGRAY);
		} else {
			convertView.setBackgroundColor(Color.TRANSPARENT);
		}
		
		// A new task is queued on every bind, re-binds while scrolling included. The position lets
		// the queue favor rows in the visible range.
		LoadImageTask task = new LoadImageTask(holder.image, data.id, data.coverArtPath, 0, 0, activity, position);
		activity.mThumbnailQueue.addQueue(task);
		
		return convertView;
	}
	
	static class ViewHolder {
	    ImageView image;
	    TextView title;
	    TextView artist;
	    TextView album;
	    TextView duration;
	}

}
