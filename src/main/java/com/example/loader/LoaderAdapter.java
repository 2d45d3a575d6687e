/*
 * Adapts an array of picture addresses to list rows. Each row's image goes through the adapter's
 * own ImageLoader, and its text shows the 1-based group number. setFlagBusy switches rows to
 * cached-only display while the list is flung.
 */
package com.example.loader;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dhymark.cache.ImageLoader;
import com.example.piccut.R;

public class LoaderAdapter extends BaseAdapter {

	private int mCount;
	private Context mContext;
	private String[] urlArrays;
	// 快速滑动中只显示已缓存的图片
	private boolean mBusy = false;
	private ImageLoader mImageLoader;

	public LoaderAdapter(int count, Context context, String[] urls) {
		this.mCount = count;
		this.mContext = context;
		this.urlArrays = urls;
		mImageLoader = new ImageLoader();
	}

	public void setFlagBusy(boolean busy) {
		this.mBusy = busy;
	}

	public ImageLoader getImageLoader() {
		return mImageLoader;
	}

	// URLS最后一格为空，不显示
	@Override
	public int getCount() {
		// The last array entry is never shown: for count 5 and three addresses this gives 2 rows.
		return Math.min(mCount, urlArrays.length - 1);
	}

	@Override
	public Object getItem(int position) {
		return urlArrays[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflating against the parent without attaching keeps list_item's layout params;
			// recycled rows skip this.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item, parent, false);
		}
		ImageView imageView = (ImageView) convertView.findViewById(R.id.iv_image);
		TextView textView = (TextView) convertView.findViewById(R.id.tv_tips);
		// When busy, pictures not yet in memory stay blank and no download starts.
		mImageLoader.DisplayImage(urlArrays[position], imageView, mBusy);
		textView.setText("第" + (position + 1) + "组");
		return convertView;
	}
}
