package com.evlelia.jishibang.utils;

public interface BackHandledInterface
{
	
	//Set the fragment to be scheduled,back
	public abstract void setSelectedFragment(BackHandledFragment selectedFragment);
	
	/**
	 * true while an enter or exit animation runs, false once the view is ready.
	 */
	public abstract void isFragmentMoving(boolean isFragmentMoving);
}
