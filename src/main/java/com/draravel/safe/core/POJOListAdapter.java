/*
 * Base list adapter over a plain List that inflates one layout per row and leaves subclasses to
 * fill each row in bindView.
 */
package com.draravel.safe.core;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public abstract class POJOListAdapter<T> extends BaseAdapter {

	protected LayoutInflater mInflater;

	protected int mLayout;

	protected Context mContext;

	protected List<T> items;

	public POJOListAdapter(Context context, int listItemLayout, List<T> dataSource) {
		this.mContext = context;
		items = dataSource;
		mLayout = listItemLayout;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Leaves items null, so getCount throws NullPointerException until setInput supplies a list.
	 */
	public POJOListAdapter(Context context, int listItemLayout) {
		this(context, listItemLayout, null);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void setInput(List<T> items) {
		// Does not call notifyDataSetChanged; the view shows the new list only after that is
		// called.
		this.items = items;
	}

	@Override
	public T getItem(int position) {
		return items.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A position past the end throws IllegalStateException naming the position, before any
		// view is inflated.
		if (position >= this.getCount()) {
			throw new IllegalStateException("list do not have any element at position " + position);
		}
		View v = convertView;

		if (v == null) {
			v = newView(parent, position);
		}

		T item = this.getItem(position);
		bindView(v, mContext, item);
		return v;
	}

	protected View newView(ViewGroup parent, int position) {
		return mInflater.inflate(mLayout, parent, false);
	}

	protected abstract void bindView(View v, Context context, T item);

	public List<T> getItems() {
		return items;
	}
}
