package com.evlelia.jishibang.homelist;

import android.view.View;

/**
 * Lets a wrapper set the empty view either on itself or on the list view it wraps.
 */
public interface EmptyViewMethodAccessor {
	/**
	 * Sets the empty view
	 * 
	 * @param emptyView
	 */
	void setEmptyView(View emptyView);

	/**
	 * Set the empty view to the actual (wrapped) list view
	 * 
	 * @param emptyView
	 */
	void setEmptyViewInternal(View emptyView);
}
