package com.evlelia.jishibang.utils;

import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;

public class AVIClientManager
{
	private String mCreateUserId = null;
	private AVIMClient mClinet = null;
	
	private AVIClientManager()
	{
		
	}
	
	/* 静态内部类实现的单例 */
	private static class Hodler
	{
		private static final AVIClientManager INSTANCE = new AVIClientManager();
	}
	
	/**
	 * Holder idiom: the instance is built on the first call, and JVM class initialisation makes
	 * that creation happen once across threads.
	 */
	public final static AVIClientManager getInstance()
	{
		return Hodler.INSTANCE;
	}
	
	/**
	 * The id must not be null. Calling again with the last id skips open and reports done with a
	 * null client and a null exception at once, unless that id's open failed: then it opens again.
	 */
	public void getClient(String createUserId,AVIMClientCallback callBack)
	{
		if(createUserId.equals(mCreateUserId))
		{
			callBack.done(null, null);
		}
		else
		{
			// The id is recorded before open completes, so a repeat call during opening already
			// takes the early-return path.
			mCreateUserId = createUserId;
			mClinet = AVIMClient.getInstance(mCreateUserId);
			mClinet.open(new AVIMClientCallback() {
				@Override
				public void done(AVIMClient client, AVIMException e) {
					// 打开失败时清除记录，下次调用重新打开
					if (e != null && createUserId.equals(mCreateUserId)) {
						mCreateUserId = null;
					}
					callBack.done(client, e);
				}
			});
		}
	}
	
	/**
	 * Null until the first getClient call.
	 */
	public AVIMClient getAVIMClient()
	{
		return mClinet;
	}
}
