/*
 * Turns a button into a 60-second countdown that shows the remaining seconds and ignores clicks
 * until it ends. A Timer fires every second on its own thread and posts a message to a Handler,
 * which updates the text and decrements the remaining time. doSave and goonstart store and restore
 * the countdown in shared preferences, so it keeps running in wall-clock time across pauses. A
 * stored -1 marks no pending countdown.
 */
package com.evlelia.jishibang.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.evlelia.jishibang.R;
import com.evlelia.jishibang.utils.Utils;

import java.util.Timer;
import java.util.TimerTask;

public class TimeButton extends Button implements View.OnClickListener {
	private long mLenght = 60 * 1000;
	private long mResTime = 0;
	/**
	 * Remaining milliseconds saved by doSave, or -1 when no countdown is pending; the key below
	 * holds the wall-clock time of that save.
	 */
	private final static String SHARED_PRE_KEY_TIME_DELY="validation_timedely";
	private final static String SHARED_PRE_KEY_TIME_LAST="last_time";

	private Timer mTimer;
	private TimerTask mTimerTask;
	private final static int UPDATA_MAG = 1;

	private OnClickListener mOnClickListener;
	private Context mContext;

	/**
	 * Created without a Looper argument, so it runs on the thread that builds the button, and the
	 * text changes happen there rather than on the Timer thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATA_MAG:
				// Shows rounded seconds, then decrements. From 60000 the ticks show 60, 59 … 2.
				// The tick at 59 s shows 1, drops the time to 0 and restores the label at once.
				String time = mContext.getString(R.string.fragment_login_timedely,Math.round(mResTime/1000f));
				setText(time);
				mResTime -= 1000;
				if (mResTime <=0) {
					setClickable(true);
					setText(R.string.welcome_ver_code);
					Utils.setlongSharedPreferences(mContext, SHARED_PRE_KEY_TIME_DELY, -1L);
					clearTimer();
				}
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	public TimeButton(Context context) {
		super(context);
		mContext = context;
		setOnClickListener(this);
	}

	public TimeButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		setOnClickListener(this);
	}

	public void startTimer() {
		mResTime = mLenght;
		setClickable(false);
		String time = mContext.getString(R.string.fragment_login_timedely,Math.round(mResTime/1000f));
		setText(time);
		
		mTimer = new Timer();
		mTimerTask = new TimerTask() {
			
			@Override
			public void run() {
				mHandler.sendEmptyMessage(UPDATA_MAG);
			}
		};
		mTimer.schedule(mTimerTask, 0, 1000);
	}

	/**
	 * 暂停倒计时
	 */
	public void doSave() {
		
		// Both fields are non-null only while a countdown runs, since clearTimer nulls them when
		// it ends.
		if ((mTimerTask != null) || (mTimer != null)) {
			Utils.setlongSharedPreferences(mContext, SHARED_PRE_KEY_TIME_DELY, mResTime);
			long time = System.currentTimeMillis();
			Utils.setlongSharedPreferences(mContext, SHARED_PRE_KEY_TIME_LAST, time);
			clearTimer();
		} else {
			Utils.setlongSharedPreferences(mContext, SHARED_PRE_KEY_TIME_DELY, -1L);
		}

		
	}

	/**
	 * 恢复倒计时
	 */
	public void goonstart() {
		long restime = Utils.getlongSharedPreferences(mContext, SHARED_PRE_KEY_TIME_DELY, -1L);
		long lasttime = Utils.getlongSharedPreferences(mContext, SHARED_PRE_KEY_TIME_LAST, -1L);
		long now = System.currentTimeMillis();
		long timeoffset = now - lasttime;
		// Expired when the elapsed time is at least the saved remainder. For example, 30000 ms
		// saved and resumed 12000 ms later leaves 18000 ms, shown as 18. A last time of -1 makes
		// the offset exceed any remainder.
		if ((restime == -1) || (timeoffset >= restime)) {
			setEnabled(true);
			setClickable(true);
			setText(R.string.welcome_ver_code);
			Utils.setlongSharedPreferences(mContext, SHARED_PRE_KEY_TIME_DELY, -1L);
			clearTimer();
			return;
		}
		
		mResTime = restime-timeoffset;
		setClickable(false);
		String time = mContext.getString(R.string.fragment_login_timedely,Math.round(mResTime/1000f));
		setText(time);
		
		mTimer = new Timer();
		mTimerTask = new TimerTask() {
			
			@Override
			public void run() {
				mHandler.sendEmptyMessage(UPDATA_MAG);
				
			}
		};
		mTimer.schedule(mTimerTask, 0, 1000);
	}

	/**
	 * A cancelled Timer cannot be rescheduled, so each start creates a new Timer and task.
	 */
	private void clearTimer() {
		if(mTimerTask != null) {
			mTimerTask.cancel();
			mTimerTask = null;
		}
		
		if(mTimer != null) {
			mTimer.cancel();
		}
		mTimer = null;
	}

	// Only the button itself is registered with the view; other listeners are kept and called from onClick
	@Override
	public void setOnClickListener(OnClickListener l) {
		// Outside listeners never reach View.setOnClickListener, so registering one does not make
		// the button clickable again during a countdown.
		if (l instanceof TimeButton) {
			super.setOnClickListener(l);
		} else {
			this.mOnClickListener = l;
		}
	}

	@Override
	public void onClick(View v) {
		if (mOnClickListener != null) {
			mOnClickListener.onClick(v);
		}
	}
}
