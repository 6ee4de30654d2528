// Stand-in for LeanCloud (com.avos.avoscloud) SaveCallback: the answer to a save (e is null on success).
package com.avos.avoscloud;

public abstract class SaveCallback {
	public abstract void done(AVException e);
}
