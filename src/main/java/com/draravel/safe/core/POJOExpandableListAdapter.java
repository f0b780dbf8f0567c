/*
 * Base adapter that shows a list of containers as groups, with each container's getChildren list
 * as that group's rows in an ExpandableListView. It reads the lists live on every call, so changes
 * show only after notifyDataSetChanged. Subclasses can replace inflation in newGroupView or
 * newChildView and must fill the views in bindGroupView and bindChildView.
 */
package com.draravel.safe.core;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import java.util.List;

public abstract class POJOExpandableListAdapter<T1 extends IContainer<T2>, T2> extends BaseExpandableListAdapter {

	protected List<T1> containers;

	protected LayoutInflater mInflater;

	protected int groupLayout;

	protected int childLayout;

	public POJOExpandableListAdapter(Context context, List<T1> containers, int groupLayout, int childLayout) {
		this.containers = containers;
		this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.groupLayout = groupLayout;
		this.childLayout = childLayout;
	}

	public List<T1> getContainers() {
		return containers;
	}

	/**
	 * set the container of the internal list.
	 */
	public void setContainers(List<T1> containers) {
		// Replacing the list notifies the view so it queries counts and views again.
		this.containers = containers;
		this.notifyDataSetChanged();
	}

	@Override
	public T2 getChild(int groupPosition, int childPosition) {
		return containers.get(groupPosition).getChildren().get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// IDs are plain positions, so they change when items move; hasStableIds returns false to
		// match.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {

		T2 body = this.getChild(groupPosition, childPosition);
		View v = convertView;
		// Only a missing view is inflated; a recycled one is reused, and both are bound again so
		// they show the current item.
		if (v == null) {
			v = newChildView(parent, body);
		}

		bindChildView(v, body);

		return v;
	}

	protected View newChildView(ViewGroup parent, T2 body) {
		// attachToRoot is false: the parent supplies layout parameters, but the list view adds the
		// row itself.
		return mInflater.inflate(this.childLayout, parent, false);
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return containers.get(groupPosition).getChildren().size();
	}

	@Override
	public T1 getGroup(int groupPosition) {
		return containers.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return containers.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		T1 container = this.getGroup(groupPosition);
		View v = convertView;
		if (v == null) {
			v = newGroupView(parent, container);
		}

		bindGroupView(v, container);

		return v;
	}

	protected View newGroupView(ViewGroup parent, T1 container) {
		return mInflater.inflate(this.groupLayout, parent, false);
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	protected abstract void bindChildView(View view, T2 body);

	protected abstract void bindGroupView(View view, T1 t);

}
