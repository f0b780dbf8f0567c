/*
 * Supplies a grid with one image view per icon name, loading each image from assets at base + "/"
 * + name. Items are the bare names and ids are the positions.
 */
package com.draravel.safe;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import java.io.IOException;
import java.io.InputStream;

public class IconGridAdapter extends BaseAdapter {
	private String[] icons;
	private String base;
	private LayoutInflater mLayoutInflater;
	private Context context;

	public IconGridAdapter(Context context, String[] icons, String base) {
		this.base = base;
		this.icons = icons;
		this.context = context;
		this.mLayoutInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView view;
		// Only new views are inflated and given the scale type; recycled views already have it.
		if (convertView == null) {
			view = (ImageView) mLayoutInflater.inflate(R.layout.icon, parent, false);
			view.setScaleType(ScaleType.FIT_CENTER);
		} else {
			view = (ImageView) convertView;
		}

		String icon = icons[position];
		String path = base + "/" + icon;
		try {
			// The image is decoded again on every getView. On IOException a warning is logged, and
			// a recycled view keeps whatever image it showed before.
			InputStream is = context.getAssets().open(path);
			BitmapDrawable drawable = new BitmapDrawable(is);
			is.close();
			view.setImageDrawable(drawable);
		} catch (IOException e) {
			Log.w(Constants.TAG, "Can not find icon resource from path: " + path);
		}

		return view;
	}

	@Override
	public final int getCount() {
		return icons.length;
	}

	@Override
	public final Object getItem(int position) {
		return icons[position];
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}
}
