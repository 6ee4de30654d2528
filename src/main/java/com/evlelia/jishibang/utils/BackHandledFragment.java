/*
 * Base class for fragments whose host Activity implements BackHandledInterface. On start it
 * registers itself with the host as the selected fragment. Around any enter or exit animation it
 * tells the host whether a fragment is moving, and it calls onStartView once the view is ready. It
 * also wraps the app's server requests: each builds a parameter map with a method name and posts
 * it through HttpUtils.asyncHttpClientPost. Only when HttpUtils.allowClient accepts the body does
 * it parse the JSON reply and pass the result to a caller-supplied callback, and every request
 * ends by calling onAllFinish.
 */
package com.evlelia.jishibang.utils;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.evlelia.jishibang.QuestionAndAnswer.QuestionItemInfo;
import com.evlelia.jishibang.QuestionAndAnswer.SimpleUserInfo;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BackHandledFragment extends Fragment
{
	/**
	 * Set in onCreate from the hosting Activity, and every later lifecycle and animation hook
	 * calls through it, so it is usable only after onCreate has run.
	 */
	protected BackHandledInterface mBackHandledInterface;
	/**
	 * Null until onStart first runs, then the fully qualified name of the runtime subclass.
	 */
	private String mClassName = null; 
	
	/**
	 * Subclass hook for the back key; the boolean result is for the host that received this
	 * fragment through setSelectedFragment.
	 */
	public abstract boolean onBackPressed();
	
	/* 视图可用（进入动画结束或无动画）时调用 */
	protected void onStartView()
	{
		
	}
	
	/**
	 * Empty hook that runs from every request's onFinish, after either onSuccess or onFailure, so
	 * a subclass can end progress UI whatever the outcome.
	 */
	protected void onAllFinish()
	{
		
	}
	
	/**
	 * Returns null if called before onStart.
	 */
	public String getCurrentFragmentName()
	{
		return mClassName;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Fails at creation if the host cannot receive selection and animation notices, instead of
		// failing later on a null mBackHandledInterface.
		if (!(getActivity() instanceof BackHandledInterface))
		{
			throw new ClassCastException("Hosting Activity must implement BackHandledInterface");
		}
		else
		{
			this.mBackHandledInterface = (BackHandledInterface) getActivity();
		}
	}
	
	@Override  
    public void onResume() {  
      super.onResume();
      
      // Umeng page tracking runs only in non-debug builds; this start pairs with the end in
      // onPause under the same class-name key.
      if(!Utils.DEBUG)
      {
    	  MobclickAgent.onPageStart(this.getClass().getName());     
      }
    }  
	@Override
    public void onPause() {  
      super.onPause();
      
      if(!Utils.DEBUG)
      {
    	  MobclickAgent.onPageEnd(this.getClass().getName());
      }
	}

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// With no animation on the container, the view counts as ready now, so the host is told
		// nothing is moving. When an animation is running, the listener from onCreateAnimation
		// does this at the animation's end instead.
		if(container.getAnimation() == null )
		{
			onStartView();
			mBackHandledInterface.isFragmentMoving(false);
		}
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		// Runs each time the fragment starts, so the most recently started fragment is the one the
		// host holds as selected.
		this.mBackHandledInterface.setSelectedFragment(this);
		mClassName = this.getClass().getName();
	}
	
	@Override
	public Animation onCreateAnimation(int transit, boolean enter,int nextAnim)
	{
		Animation anim;
		// A resource id below 1 means no animation was requested, so the view counts as ready at
		// once. Only an entering fragment starts its view; a leaving one does not.
		if(nextAnim < 1)
		{
			if(enter) onStartView();
			anim = super.onCreateAnimation(transit, enter, nextAnim);
		}
		else //动画进行期间通知宿主Activity
		{
			// The listener marks the host as moving from the animation's start to its end. An
			// entering fragment calls onStartView only at the end, so work in that hook begins
			// after the transition.
			anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
			anim.setAnimationListener(new Animation.AnimationListener(){
				@Override
				public void onAnimationStart(Animation animation)
				{
					mBackHandledInterface.isFragmentMoving(true);
				}

				@Override
				public void onAnimationRepeat(Animation animation){}
	
				@Override
				public void onAnimationEnd(Animation animation)
				{
					if(enter) onStartView();
					mBackHandledInterface.isFragmentMoving(false);
				}
			});
		}
		return anim;
	}
	
	//Get list question
	protected void getListQuestion(String pageSize,final String freshType,String positionId,final OnListQuestionCallBack callback)
	{
		// Created per request, so duplicates are skipped only within one response.
		final ArrayList<QuestionItemInfo> newlist = new ArrayList<QuestionItemInfo>();
		
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("method", "jsb.api.listQuestion");
		// startRow is always 0; only pageSize, freshType and positionId differ between calls.
		paramMap.put("startRow", "0");  
		paramMap.put("pageSize", pageSize);
		// freshType and positionId are sent only when non-null. freshType is also handed back to
		// the callback so the caller can tell which refresh a result belongs to.
		if(freshType != null)
		{
			paramMap.put("freshType", freshType);
		}
		if(positionId != null)
		{
			paramMap.put("positionId", positionId); 
		}
		
		AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler()
		{
			@Override
			public void onSuccess(int statusCode, Header[] headers,byte[] responseBody)
			{
				//成功回调格式{"status":1,"questionList":[...]}
				if(HttpUtils.allowClient(responseBody))
				{
					String json = new String(responseBody);
					try
					{
						JSONObject jsonObject = new JSONObject(json);
						JSONArray questionlist = jsonObject.getJSONArray("questionList");
						// An empty array reports onListQuestionNone. A missing questionList key
						// makes getJSONArray throw JSONException instead, and then neither
						// callback runs.
						if(questionlist == null || questionlist.length() < 1)
						{
							callback.onListQuestionNone(freshType);
						}
						else
						{
							for(int i = 0;i < questionlist.length();i++)
							{
							    JSONObject jsonitem = (JSONObject)questionlist.get(i);
							    QuestionItemInfo itemInfo = new QuestionItemInfo();
							    itemInfo.mApprove = jsonitem.getInt("authState");
							    itemInfo.mMessage = jsonitem.getString("description");
							    itemInfo.mObjectId = jsonitem.getString("questionId");
							    // An empty realName falls back to userName for the displayed name.
							    String name = jsonitem.getString("realName");
							    if(name == null || name.length() < 1)
							    {
							    	name = jsonitem.getString("userName");
							    }
							    itemInfo.mUserName = name;
							    itemInfo.mUserId = jsonitem.getString("userId");
							    // An empty reward string becomes 0; otherwise it is parsed as an
							    // integer, so "15" gives 15.
							    String reward = jsonitem.getString("reward");
							    if(reward == null || reward.length() <= 0)
							    {
							    	itemInfo.mRewardCount = 0;
							    }
							    else
							    {
							    	itemInfo.mRewardCount = Integer.valueOf(reward);
							    }
							    itemInfo.mAnswerCount = jsonitem.getInt("replyNum");
							    itemInfo.mStatus = jsonitem.getInt("state");
							    itemInfo.mUserUrl = jsonitem.getString("userImage");
							    itemInfo.mTag = jsonitem.getString("brand");
							    
							    // createTime goes to a Date through Utils.converToDateTime, and
							    // that Date goes to display text through Utils.getTimeString.
							    String time =  jsonitem.getString("createTime");
							    itemInfo.mDate = Utils.converToDateTime(time);
							    itemInfo.mTime = Utils.getTimeString(itemInfo.mDate);
							    
							    //跳过重复的问题
							    if(!newlist.contains(itemInfo))
								{
							    	// contains relies on QuestionItemInfo's equals, so that class
							    	// decides what counts as a duplicate; the first occurrence
							    	// keeps its place.
							    	newlist.add(itemInfo);
								}
							}
							
							// onListQuestionDone only ever receives a non-empty list.
							if(!newlist.isEmpty())
							{
								callback.onListQuestionDone(newlist,freshType);
							}
						}
					} 
					catch (JSONException e)
					{
						// A malformed reply is only logged, and no callback runs, but onFinish
						// still calls onAllFinish.
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error)
			{
				if(Utils.DEBUG)
				{
					error.printStackTrace();
				}
			}
			
			@Override
			public void onFinish()
			{
				// onAllFinish runs before the library's own finish handling.
				onAllFinish();
				super.onFinish();
			}
		};
		
		HttpUtils.asyncHttpClientPost(paramMap, responseHandler);
	}
	
	protected void getListQuestion(final String freshType,String positionId,final OnListQuestionCallBack callback)
	{
		// Convenience overload that asks for a page of 10.
		getListQuestion("10",freshType,positionId,callback);
	}
	
	protected void submitReply(String questionId, String conversationId,String replyContent,final OnSubmitReplyCallback callback)
	{
		// The stored session token is sent as sessionKey to identify the replying user.
		UserInfo userInfo = UserInfo.getInstance(getActivity());
		
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("method", "jsb.api.submitReply"); 
		paramMap.put("sessionKey", userInfo.token);
		paramMap.put("questionId", questionId);
		paramMap.put("conversationId", conversationId);
		paramMap.put("replyContent", replyContent);
		
		
		// replyTime is the device's local clock time, formatted with a new SimpleDateFormat on
		// each call.
		SimpleDateFormat sDateFormat    =   new    SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.CHINA);    
		String date    =    sDateFormat.format(new    Date());   
		paramMap.put("replyTime",date);
		
		// {"status":1,"reply":{"replyId":12,"userId":30,"questionId":11,"content":"123","imageNum":0,"createTime":1440666892000}}
		AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler()
		{
			@Override
			public void onSuccess(int statusCode, Header[] headers,byte[] responseBody)
			{
				if(HttpUtils.allowClient(responseBody))
				{
					// When the reply is accepted, the soft keyboard is hidden before the callback
					// runs. true marks a new reply, whereas updateReply reports false.
					Utils.collapseSoftInputMethod(getActivity());
					callback.onsubmitReplyFinish(true);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error)
			{
				if(Utils.DEBUG)
				{
					error.printStackTrace();
				}
			}
			
			@Override
			public void onFinish()
			{
				onAllFinish();
				super.onFinish();
			}
			
		};
		
		HttpUtils.asyncHttpClientPost(paramMap, responseHandler);
	}
	
	/**
	 * Sends lastReply for an existing conversation, with the current local time as updateTime. It
	 * shares OnSubmitReplyCallback with submitReply but passes false.
	 */
	protected void updateReply(String conversationId,String lastReply,final OnSubmitReplyCallback callback)
	{
		UserInfo userInfo = UserInfo.getInstance(getActivity());
		
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("method", "jsb.api.updateReply"); 
		paramMap.put("sessionKey", userInfo.token);
		paramMap.put("conversationId", conversationId);
		paramMap.put("lastReply", lastReply);
		
		SimpleDateFormat sDateFormat    =   new    SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.CHINA);    
		String date    =    sDateFormat.format(new    Date());   
		paramMap.put("updateTime",date);
		
		// {"status":1}
		AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler()
		{
			@Override
			public void onSuccess(int statusCode, Header[] headers,byte[] responseBody)
			{
				if(HttpUtils.allowClient(responseBody))
				{
					Utils.collapseSoftInputMethod(getActivity());
					callback.onsubmitReplyFinish(false);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error)
			{
				if(Utils.DEBUG)
				{
					error.printStackTrace();
				}
			}
			
			@Override
			public void onFinish()
			{
				onAllFinish();
				super.onFinish();
			}
			
		};
		
		HttpUtils.asyncHttpClientPost(paramMap, responseHandler);
	}
	
	/**
	 * Overload that takes the signed-in user's id from UserInfo.
	 */
	protected void getSimpleUserInfo(final OnSimpleUserInfoCallBack callback)
	{
		UserInfo userInfo = UserInfo.getInstance(getActivity());
		getSimpleUserInfo(userInfo.userId,callback);
	}
	
	protected void getSimpleUserInfo(String userId,final OnSimpleUserInfoCallBack callback)
	{
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("method", "jsb.api.getSimpleUserInfo"); 
		paramMap.put("userId",userId);
		
		//{"status":1,"userInfo":{...}}
		AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler()
		{
			@Override
			public void onSuccess(int statusCode, Header[] headers,byte[] responseBody)
			{
				// The body is decoded with the platform default charset.
				String json = new String(responseBody);
				SimpleUserInfo user = new SimpleUserInfo();

				if(HttpUtils.allowClient(responseBody))
				{
					try
					{
						JSONObject jsonObject = new JSONObject(json);
						// Every listed field must be present; one missing key throws
						// JSONException, and then onResultUser is not called.
						JSONObject userInfojson = jsonObject.getJSONObject("userInfo");
						user.userId = userInfojson.getString("userId");
						user.integral = userInfojson.getInt("integral");
						user.exper = userInfojson.getInt("exper");
						user.lever = userInfojson.getInt("lever");
						user.certification = userInfojson.getInt("certification");
						user.imageUrl = userInfojson.getString("imageUrl");
						user.userName = userInfojson.getString("userName");
						user.realName = userInfojson.getString("realName");
						
						callback.onResultUser(user);
					} catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error)
			{
				if(Utils.DEBUG)
				{
					error.printStackTrace();
				}
			}
			
			@Override
			public void onFinish()
			{
				onAllFinish();
				super.onFinish();
			}
			
		};
		
		HttpUtils.asyncHttpClientPost(paramMap, responseHandler);
	}
	
	protected void addQuestionReward(String questionId,String addReward,final OnAddQuestionRewardCallBack callback)
	{
		UserInfo userInfo = UserInfo.getInstance(getActivity());
		
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("method", "jsb.api.addQuestionReward"); 
		paramMap.put("sessionKey",userInfo.token);
		paramMap.put("questionId",questionId);  
		paramMap.put("addReward",addReward); 
		
		final AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler()
		{
			@Override
			public void onSuccess(int statusCode, Header[] headers,byte[] responseBody)
			{
				//{"status":0,"msg":"积分不足"}     
				//{"status":1}
				if(HttpUtils.allowClient(responseBody))
				{
					// This is the only request here that accepts a null callback.
					if(callback != null)
					{
						callback.onSuccess();
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error)
			{
				if(Utils.DEBUG)
				{
					error.printStackTrace();
				}
			}
			
			@Override
			public void onFinish()
			{
				onAllFinish();
				super.onFinish();
			}
			
		};
		
		HttpUtils.asyncHttpClientPost(paramMap, responseHandler);
	}
	
	protected void getQuestionDetail(String questionId,final OnQuestionDetailCallBack callback)
	{
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("method", "jsb.api.questionDetail"); 
		paramMap.put("questionId",questionId);  
		
		//{"status":1,"question":{...},"addQuestionList":[...],"imageList":[...]}
		AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler()
		{
			@Override
			public void onSuccess(int statusCode, Header[] headers,byte[] responseBody)
			{
				if(HttpUtils.allowClient(responseBody))
				{
					String json = new String(responseBody);
					try
					{
						QuestionItemInfo item = new QuestionItemInfo();
						final JSONObject jsonObject = new JSONObject(json);
						JSONObject jsonQuestion = jsonObject.getJSONObject("question");
						// question, addQuestionList and imageList must all be present, or
						// JSONException skips the callback.
						JSONArray addquestionlist = jsonObject.getJSONArray("addQuestionList");
						JSONArray imageList = jsonObject.getJSONArray("imageList");
						ArrayList<String> questionImgList = null;
						
						item.mMessage = jsonQuestion.getString("description");
						// Follow-up questions keep server order, with repeated content strings
						// dropped. mAddQuestion stays unset when there are none.
						if(addquestionlist != null && addquestionlist.length() > 0)
						{
							ArrayList<String> add = new ArrayList<String>();
							
							for(int i = 0;i < addquestionlist.length();i++)
							{
								JSONObject msg = addquestionlist.getJSONObject(i);
								String extrasQuestion = msg.getString("content");
								if(!add.contains(extrasQuestion))
									add.add(extrasQuestion);
							}
							
							item.mAddQuestion = add;
						}
						
						
						item.mApprove = jsonQuestion.getInt("authState");
						item.mObjectId = jsonQuestion.getString("questionId");
						String name = jsonQuestion.getString("realName");
						if(name == null || name.length() < 1)
						{
							name = jsonQuestion.getString("userName");
						}
						item.mUserName = name;
						item.mUserId = jsonQuestion.getString("userId");
						String reward = jsonQuestion.getString("reward");
						if(reward == null || reward.length() <= 0)
						{
							item.mRewardCount = 0;
						}
						else
						{
							item.mRewardCount = Integer.valueOf(reward);
						}
						item.mAnswerCount = jsonQuestion.getInt("replyNum");
						item.mStatus = jsonQuestion.getInt("state");
						item.mUserUrl = jsonQuestion.getString("userImage");
						item.mTag = jsonQuestion.getString("brand");
						
						String time =  jsonQuestion.getString("createTime");
						item.mDate = Utils.converToDateTime(time);
						item.mTime = Utils.getTimeString(item.mDate);
						item.mAnswerCount = jsonQuestion.getInt("replyNum");
						
						// questionImgList stays null when there are no images, so onQuestionDetail
						// must accept a null list.
						if(imageList != null && imageList.length() > 0) 
		    			{
		    				questionImgList = Utils.changJSONArryToList(imageList);
		    			}
						callback.onQuestionDetail(item,questionImgList);
					} catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error)
			{
				if(Utils.DEBUG)
				{
					error.printStackTrace();
				}
			}
			
			@Override
			public void onFinish()
			{
				onAllFinish();
				super.onFinish();
			}
			
		};
		
		HttpUtils.asyncHttpClientPost(paramMap, responseHandler);
	}
	
	//callBack interface
	public interface OnListQuestionCallBack
	{
		/**
		 * Receives the freshType of the request whose questionList was empty.
		 */
		public void onListQuestionNone(String freshType);
		/**
		 * The list is built fresh for each response and is never empty.
		 */
		public void onListQuestionDone(ArrayList<QuestionItemInfo> list,String freshType);
	}
	
	public interface OnSubmitReplyCallback
	{
		public void onsubmitReplyFinish(boolean isSubmit);
	}
	
	public interface OnSimpleUserInfoCallBack
	{
		public void onResultUser(SimpleUserInfo user);
	}
	
	public interface OnAddQuestionRewardCallBack
	{
		public void onSuccess();
	}
	
	public interface OnQuestionDetailCallBack
	{
		public void onQuestionDetail(QuestionItemInfo item,ArrayList<String> imageList);
	}
	
	public interface OnUpdateUserInfoCallBack
	{
		public void onUpdateUserInfoSuccess();
	}
	
	/**
	 * email and imageUrl go into the map only when non-empty, so null or "" leaves them out.
	 * userName is put unconditionally.
	 */
	protected void updateUserInfo(String nickname,String email,String imageUrl,final OnUpdateUserInfoCallBack callback)
	{
		UserInfo user = UserInfo.getInstance(getActivity());
		
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("method", "jsb.api.updateUserInfo"); 
		paramMap.put("userName",nickname);  
		if(email != null && email.length() > 0)
		{
			paramMap.put("email",email); 
		}
		
		if(imageUrl != null && imageUrl.length() > 0)
		{
			paramMap.put("imageUrl",imageUrl); 
		}
		
		paramMap.put("sessionKey",user.token); 
		
		AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler()
		{
			@Override
			public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error)
			{
				if(Utils.DEBUG)
				{
					error.printStackTrace();
				}
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,byte[] responseBody)
			{
				if(HttpUtils.allowClient(responseBody))
				{
					callback.onUpdateUserInfoSuccess();
				}
			}
			
			@Override
			public void onFinish()
			{
				onAllFinish();
				super.onFinish();
			}
		};
		
		HttpUtils.asyncHttpClientPost(paramMap, responseHandler);
	}
}
