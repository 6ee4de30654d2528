package com.evlelia.jishibang;

/**
 * Holds the selection listener that the list fragments implement.
 */
public abstract class AbstractSpinerAdapter {

	public interface IOnItemSelectListener {
		void onItemClick(int pos);
	}
}
