package com.brivoto.totalguide.ui;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * The data behind a slide show: for each page a main view and a secondary view, and the action for
 * a tap on a page. Registered observers hear of every data change.
 */
public abstract class SlideShowBaseAdapter {

	private final DataSetObservable mDataSetObservable = new DataSetObservable();

	public void registerDataSetObserver(DataSetObserver observer) {
		mDataSetObservable.registerObserver(observer);
	}

	public void unregisterDataSetObserver(DataSetObserver observer) {
		mDataSetObservable.unregisterObserver(observer);
	}

	/** Tells the observers that the data changed, so they rebuild their views. */
	public void notifyDataSetChanged() {
		mDataSetObservable.notifyChanged();
	}

	/** The number of pages. */
	public abstract int getCount();

	/** The main view of the page at this position. */
	public abstract View getView(int position, ViewGroup parent);

	/** The secondary view of the page at this position. */
	public abstract View getSecondaryView(int position, ViewGroup parent);

	/** Called when the user taps the page at this position. */
	public abstract void onClick(int position);
}
