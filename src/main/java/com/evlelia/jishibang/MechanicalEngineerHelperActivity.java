/*
 * Hosts one fragment container and navigates by swapping fragments obtained by class or class name
 * from the shared FragmentMapManager, tagging each back stack entry with the fragment's class
 * name. Checks in the bottom and top radio groups drive navigation, and after each transaction the
 * bottom group is re-checked and shown or hidden to match the new fragment. The action bar is
 * rebuilt from one of several custom layouts chosen by a numeric style code, and its search box
 * feeds the document or home search result fragments. Camera and gallery results are packed into a
 * bundle and handed, after a short delay, to the fragment that mCurrentFragment names.
 */
package com.evlelia.jishibang;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evlelia.jishibang.QuestionAndAnswer.QuestionAndAnswerFragment;
import com.evlelia.jishibang.QuestionAndAnswer.QuestionFragment;
import com.evlelia.jishibang.document.DocumentFragment;
import com.evlelia.jishibang.document.DocumentSearchResultFragment;
import com.evlelia.jishibang.homelist.HomeListFragment;
import com.evlelia.jishibang.homelist.UpLoadImageFragment;
import com.evlelia.jishibang.search.CarSearchFragment;
import com.evlelia.jishibang.search.HomeSearchResultFragment;
import com.evlelia.jishibang.settings.MeAndSettingsMainFragment;
import com.evlelia.jishibang.settings.MyCollectionFragment;
import com.evlelia.jishibang.settings.MyUploadFragment;
import com.evlelia.jishibang.settings.SettingAboutFragment;
import com.evlelia.jishibang.settings.SystemSettingFragment;
import com.evlelia.jishibang.settings.ToCertificationUserFragment;
import com.evlelia.jishibang.settings.UserMessageSettingFragment;
import com.evlelia.jishibang.utils.BackHandledFragment;
import com.evlelia.jishibang.utils.BackHandledInterface;
import com.evlelia.jishibang.utils.FragmentMapManager;
import com.evlelia.jishibang.utils.HttpUtils;
import com.evlelia.jishibang.utils.SystemBarTintManager;
import com.evlelia.jishibang.utils.Utils;
import com.evlelia.jishibang.widget.GlobalDialog;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Implements BackHandledInterface so fragments can register as the first receiver of back presses
 * and report when they are animating.
 */
public class MechanicalEngineerHelperActivity extends FragmentActivity
		implements RadioGroup.OnCheckedChangeListener, View.OnClickListener, BackHandledInterface {

	private RadioGroup mBottomRadio, mTopRadio;
	public FragmentManager mFragmentManager;
	private FragmentTransaction mTransaction;
	private FrameLayout mFragmentContainer;
	private View mTitleView = null;
	private Button mMessageButton;
	private ImageView mDeleteImageView;
	private EditText mSearchedit;
	private RelativeLayout mRelativeLayout;
	private ActionBar mActionBar;
	private Context mContext = null;
	/**
	 * Assigned in setupFirstFragment; every navigation path and the layout click handlers look
	 * fragments up through it, so it must be set before any of them run.
	 */
	public FragmentMapManager mFragmentMapManager;
	/**
	 * Read by the editor action listener and by onClick to decide which search result screen a
	 * query opens.
	 */
	public Fragment mBackFragment;
	private TextView mTitleTextView;

	/**
	 * Gets the first chance at back presses; also asked for the current fragment name when a
	 * picture result arrives and mCurrentFragment is null.
	 */
	private BackHandledFragment mBackHandedFragment;

	/**
	 * Pending intent whose extras onResume replays through setupFirstFragment; filled by
	 * onNewIntent, onSaveInstanceState and onActivityResult, and cleared after one use.
	 */
	private Intent mIntent;
	/**
	 * Class name of the fragment that asked for a camera or gallery result; written into the
	 * result bundle as first_fragment and used by SendtoFargment to find the receiver.
	 */
	private String mCurrentFragment = null;

	/**
	 * File and path of the last picture slot made by createPicturePath; the path is sent as
	 * picture_path when request 1020 returns OK.
	 */
	private File mPictureFile = null;
	private String mPicturePath = null;
	/**
	 * Duration in milliseconds of the bottom bar slide-in and slide-out animations.
	 */
	private int mAnimDurationTime = 200;
	private GlobalDialog.Maker mMaker;
	/**
	 * Main-thread handler for the delayed re-enabling of the bottom tabs and the delayed delivery
	 * of picture results.
	 */
	private Handler mHandler = new Handler();

	private android.view.WindowManager mWindowManager;
	private WindowManager.LayoutParams wmParams;
	private ImageButton mImageButton;
	/**
	 * Search parameters shared by every document search; gotoDocumentSearchResult overwrites its
	 * keyWords entry each time before passing the map on.
	 */
	private Map<String, String> paramMap = new HashMap<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		mContext = this;
		Bundle bundle = getIntent().getExtras();
		setupStatusBar(false);
		setContentView(R.layout.home_main_activity);
		setupActionBar();
		initRadioGroup();
		setupFirstFragment(bundle);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		mIntent = intent;
		super.onNewIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!Utils.DEBUG) {
			MobclickAgent.onResume(this);
		}
		if (mIntent != null) {
			Bundle bundle = mIntent.getExtras();
			if (bundle != null) {
				String showname = bundle.getString("first_fragment", null);
				if (showname != null) {
					setupFirstFragment(bundle);
				}
			}
			// 只切换一次，之后的恢复不再重复
			mIntent = null;

		}
	}

	/**
	 * Shows the action bar and paints it with a fixed, fully opaque ARGB color; most
	 * setActionBarStyle codes call it again.
	 */
	public void setupActionBar() {
		getActionBar().show();
		Drawable color = new ColorDrawable(0xffff8809);
		getActionBar().setBackgroundDrawable(color);
	}

	/**
	 * The translucent, tinted status bar is applied only when status is true and the device runs
	 * API 19 or later; in every other case the window is left untouched.
	 */
	private void setupStatusBar(boolean status) {
		if (Build.VERSION.SDK_INT >= 19 && status) {
			setTranslucentStatus(true);
			SystemBarTintManager tintManager = new SystemBarTintManager(this);
			tintManager.setStatusBarTintEnabled(true);
			tintManager.setStatusBarTintResource(R.color.actionbar_back);
		}

	}

	@TargetApi(19)
	private void setTranslucentStatus(boolean on) {
		Window win = getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		if (on) {
			winParams.flags |= bits;
		} else {
			winParams.flags &= ~bits;
		}
		win.setAttributes(winParams);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.welcome_main, menu);
		return true;
	}

	/**
	 * Fragments call this before starting the camera or gallery so the result can be routed back
	 * to them.
	 */
	public void setmCurrentFragment(String fragmentname) {
		mCurrentFragment = fragmentname;
	}

	/**
	 * Also initialises the fragment manager and container fields that setTransactionFragment
	 * depends on, so it must run before any other navigation. A non-empty bundle names the
	 * fragment under first_fragment, defaulting to HomeListFragment's class name when the key is
	 * absent; if the map manager returns null for that name, HomeListFragment is used. The
	 * fragment replaces the container content and is pushed under its class name, committing with
	 * state loss allowed because this can run from onResume.
	 */
	private void setupFirstFragment(Bundle bundle) {
		Fragment fragment = null;
		mFragmentMapManager = FragmentMapManager.getInstance();
		mFragmentManager = getSupportFragmentManager();
		mTransaction = mFragmentManager.beginTransaction();
		mFragmentContainer = (FrameLayout) findViewById(R.id.frameLayout_container);
		if (bundle != null && !bundle.isEmpty()) {

			String fragmentname = bundle.getString("first_fragment", HomeListFragment.class.getName());
			fragment = mFragmentMapManager.getFragment(fragmentname);
		}
		if (fragment == null) {
			fragment = mFragmentMapManager.getFragment(HomeListFragment.class);
		}
		if (mFragmentContainer != null) {
			final String tag = fragment.getClass().getName();
			mTransaction.replace(R.id.frameLayout_container, fragment, tag);
			mTransaction.setCustomAnimations(0, 0, R.anim.fragment_slide_left_enter, R.anim.fragment_slide_right_exit);
			mTransaction.addToBackStack(tag);
			mTransaction.commitAllowingStateLoss();
			setButtonRadioGroupChecked(fragment);
		}
	}

	public void setTransactionFragment(Class<?> cls) {
		setTransactionFragment(cls, null);
	}

	/**
	 * Looks up the fragment instance for the class by name and forwards to the fragment overload;
	 * a null class does nothing.
	 */
	public void setTransactionFragment(Class<?> cls, Bundle bundle) {
		if (cls != null) {
			setTransactionFragment(mFragmentMapManager.getFragment(cls.getName()), bundle);
		}
	}

	public void setTransactionFragment(final Fragment fragment) {
		setTransactionFragment(fragment, null);
	}

	/**
	 * If a back stack entry tagged with the fragment's class name exists, the stack is popped down
	 * to it, keeping that entry because the flag is 0, and the bundle is ignored. Otherwise the
	 * fragment slides in, replaces the container and is pushed under its class name. Example:
	 * stack Home, Document, Search; asking for Document pops Search and leaves Home, Document, so
	 * revisiting a screen never adds a duplicate entry.
	 */
	public void setTransactionFragment(final Fragment fragment, Bundle bundle) {
		// Returns early before setupFirstFragment has set the manager and container, and while the
		// activity is finishing.
		if (fragment == null || mFragmentContainer == null || mFragmentManager == null || isFinishing()) {
			return;
		}
		final String tag = fragment.getClass().getName();
		mTransaction = mFragmentManager.beginTransaction();
		if (includeBackStack(tag)) {
			mFragmentManager.popBackStackImmediate(tag, 0);
		} else {
			mTransaction.setCustomAnimations(R.anim.fragment_slide_right_enter, R.anim.fragment_slide_left_exit,
					R.anim.fragment_slide_left_enter, R.anim.fragment_slide_right_exit);
			mTransaction.replace(R.id.frameLayout_container, fragment, tag);
			if (bundle != null) {
				// Arguments are attached before the commit; a fragment already on the back stack
				// takes the pop branch and never reaches this line.
				fragment.setArguments(bundle);
			}
			mTransaction.addToBackStack(tag);
			mTransaction.commitAllowingStateLoss();
		}
		// Runs on both branches so the bottom tabs always match the screen just shown.
		setButtonRadioGroupChecked(fragment);
	}

	/**
	 * Linear scan of the back stack entry names: true on the first exact match, false for an empty
	 * stack.
	 */
	private boolean includeBackStack(String name) {
		int size = mFragmentManager.getBackStackEntryCount();
		for (int i = 0; i < size; i++) {
			if (name.equals(mFragmentManager.getBackStackEntryAt(i).getName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Both groups report to this activity's onCheckedChanged, so ids from the top and bottom
	 * groups share one switch.
	 */
	private void initRadioGroup() {
		mBottomRadio = (RadioGroup) findViewById(R.id.bottomRg);
		mTopRadio = (RadioGroup) findViewById(R.id.topRg);
		mBottomRadio.setOnCheckedChangeListener(this);
		mTopRadio.setOnCheckedChangeListener(this);
	}

	/**
	 * Hides the whole group first, then for 1011, 1012 and 1013 shows it again with only the
	 * buttons whose text appears in top_radio_2, top_radio_3 or top_radio_4 respectively; 1013
	 * stretches the group to the parent's width, while the other two wrap content. Code 1014, or
	 * any other value, only runs the hide step.
	 */
	public void setTopRadioGroupModen(int moden) {
		String[] radio2lis = getResources().getStringArray(R.array.top_radio_2);
		String[] radio3lis = getResources().getStringArray(R.array.top_radio_3);
		String[] radio4lis = getResources().getStringArray(R.array.top_radio_4);
		ViewGroup.LayoutParams lp = mTopRadio.getLayoutParams();
		setTopRadioGrouGone();
		switch (moden) {
		case 1011:
			mTopRadio.setVisibility(View.VISIBLE);
			lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			mTopRadio.setLayoutParams(lp);
			setTopRadioGrouVisible(radio2lis);
			break;
		case 1012:
			mTopRadio.setVisibility(View.VISIBLE);
			lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			mTopRadio.setLayoutParams(lp);
			setTopRadioGrouVisible(radio3lis);
			break;
		case 1013:
			mTopRadio.setVisibility(View.VISIBLE);
			lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
			mTopRadio.setLayoutParams(lp);
			setTopRadioGrouVisible(radio4lis);
			break;
		case 1014:
			setTopRadioGrouGone();
			break;
		}

	}

	/**
	 * Hides each child button as well as the group, so a later setTopRadioGrouVisible starts from
	 * hidden buttons and reveals only the matched ones. Does nothing while the group is not
	 * visible.
	 */
	private void setTopRadioGrouGone() {
		if (mTopRadio.getVisibility() == View.VISIBLE) {
			int sum = mTopRadio.getChildCount();
			for (int i = 0; i < sum; i++) {
				RadioButton btn = (RadioButton) mTopRadio.getChildAt(i);
				btn.setVisibility(View.GONE);
			}
			mTopRadio.setVisibility(View.GONE);
		}
	}

	/**
	 * Matches buttons by their displayed text, not by id; a button whose text is in none of the
	 * strings keeps its current visibility. Each child must be a RadioButton or the cast fails.
	 */
	private void setTopRadioGrouVisible(String[] str) {
		int sum = mTopRadio.getChildCount();
		for (int i = 0; i < sum; i++) {
			RadioButton btn = (RadioButton) mTopRadio.getChildAt(i);
			CharSequence tag = btn.getText();
			for (String string : str) {
				if (string.equals(tag.toString())) {
					btn.setVisibility(View.VISIBLE);
				}
			}
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		mIntent = new Intent();
		mIntent.putExtras(outState);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		setBottomRadioClickable(false);
		// Keep the bottom tabs unclickable for a moment to ignore rapid repeated taps
		mHandler.removeCallbacks(setBottomRadioClickable);
		mHandler.postDelayed(setBottomRadioClickable, 400);
		switch (checkedId) {
		case R.id.maintenance_btn: {
			if (HttpUtils.checkNetworkInfo(mContext) != 0) {

			}
		}
			break;
		case R.id.diagram_btn: {
			if (HttpUtils.checkNetworkInfo(mContext) != 0) {

			}
		}
			break;
		case R.id.process_btn: {
			if (HttpUtils.checkNetworkInfo(mContext) != 0) {

			}
		}
			break;
		case R.id.case_btn: {
			if (HttpUtils.checkNetworkInfo(mContext) != 0) {

			}
		}
			break;
		case R.id.upload_btn: {
			if (HttpUtils.checkNetworkInfo(mContext) != 0) {
				setTransactionFragment(MyUploadFragment.class);
			}
		}
			break;
		case R.id.collection_btn:
			if (HttpUtils.checkNetworkInfo(mContext) != 0) {
				setTransactionFragment(MyCollectionFragment.class);
			}
			break;
		case R.id.know_btn:
			setTransactionFragment(HomeListFragment.class);
			break;
		case R.id.establish_btn:
			setTransactionFragment(QuestionAndAnswerFragment.class);
			break;
		case R.id.document_btn: {
			if (HttpUtils.checkNetworkInfo(mContext) != 0) {
				setTransactionFragment(DocumentFragment.class);
			}
		}
			break;
		case R.id.me_btn:
			setTransactionFragment(MeAndSettingsMainFragment.class);
			break;
		}
	}

	/**
	 * Puts the action bar in custom-view-only mode, builds the custom view for the style code and
	 * installs whatever mTitleView holds at the end. Style 1007 therefore installs a null view and
	 * hides the bar, while 1008 and unknown codes keep the previous view. mTitleTextView,
	 * mMessageButton, mSearchedit and mDeleteImageView are refreshed only by styles whose layouts
	 * contain them, so after other styles they may still point at views of an earlier bar.
	 */
	public void setActionBarStyle(int id) {
		mActionBar = getActionBar();
		mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		mActionBar.setDisplayHomeAsUpEnabled(false);
		mActionBar.setDisplayShowHomeEnabled(false);
		mActionBar.setDisplayShowTitleEnabled(false);
		LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		switch (id) {
		case 1002:
			setupActionBar();
			// The throwaway RelativeLayout is passed only so the layout's root parameters are
			// resolved; with attachToRoot false the view is not added to it.
			mTitleView = mInflater.inflate(R.layout.action_bar_title_view, new RelativeLayout(mContext), false);
			break;
		case 1004:
			setupActionBar();
			mTitleView = mInflater.inflate(R.layout.action_bar_onliy_title_view, new RelativeLayout(mContext), false);
			mTitleTextView = (TextView) mTitleView.findViewById(R.id.actionbar_title_text);
			break;
		case 1005:

			setupActionBar();
			mTitleView = mInflater.inflate(R.layout.action_bar_back_title_mag_view, new RelativeLayout(mContext),
					false);
			mTitleTextView = (TextView) mTitleView.findViewById(R.id.action_bar_title_text);
			ImageButton back = (ImageButton) mTitleView.findViewById(R.id.action_bar_back);
			mMessageButton = (Button) mTitleView.findViewById(R.id.action_bar_msgbtn);
			// Same layout as 1006 but with the message button hidden, which also makes
			// setActionBarMessageListener and setActionBarMessageText ignore it.
			mMessageButton.setVisibility(View.GONE);
			back.setOnClickListener(this);

			break;
		case 1006:
			setupActionBar();
			mTitleView = mInflater.inflate(R.layout.action_bar_back_title_mag_view, new RelativeLayout(mContext),
					false);
			mTitleTextView = (TextView) mTitleView.findViewById(R.id.action_bar_title_text);
			ImageButton back1 = (ImageButton) mTitleView.findViewById(R.id.action_bar_back);
			mMessageButton = (Button) mTitleView.findViewById(R.id.action_bar_msgbtn);
			mMessageButton.setVisibility(View.VISIBLE);
			back1.setOnClickListener(this);
			break;
		case 1007:
			mTitleView = null;
			if (mActionBar.isShowing()) {
				mActionBar.hide();
			}
			break;
		case 1008:
			mActionBar.show();
			break;
		case 1009:
			setupActionBar();
			mTitleView = mInflater.inflate(R.layout.action_bar_attention_car_view, new RelativeLayout(mContext),
					false);
			mTitleTextView = (TextView) mTitleView.findViewById(R.id.action_bar_title_text);
			ImageButton back_save = (ImageButton) mTitleView.findViewById(R.id.action_bar_back);
			mMessageButton = (Button) mTitleView.findViewById(R.id.action_bar_attention_btn);
			mMessageButton.setVisibility(View.VISIBLE);
			mMessageButton.setOnClickListener(this);
			back_save.setOnClickListener(this);
			break;
		case 1010:
			setupActionBar();
			mTitleView = mInflater.inflate(R.layout.action_bar_back_collection, new RelativeLayout(mContext), false);
			mTitleTextView = (TextView) mTitleView.findViewById(R.id.action_bar_title_text);
			ImageButton back_collection = (ImageButton) mTitleView.findViewById(R.id.action_bar_back);
			mMessageButton = (Button) mTitleView.findViewById(R.id.action_bar_msgbtn);
			mMessageButton.setVisibility(View.VISIBLE);
			back_collection.setOnClickListener(this);
			break;
		case 10030:
			setupActionBar();
			mTitleView = mInflater.inflate(R.layout.action_bar_search_view, new RelativeLayout(mContext), false);
			ImageButton back_search = (ImageButton) mTitleView.findViewById(R.id.action_bar_back);
			mMessageButton = (Button) mTitleView.findViewById(R.id.action_bar_search);
			mDeleteImageView = (ImageView) mTitleView.findViewById(R.id.action_bar_delete_iv);
			mSearchedit = (EditText) mTitleView.findViewById(R.id.action_bar_input);
			// Pressing the keyboard's done action runs the same search as the search button.
			mSearchedit.setOnEditorActionListener(editorActionListener);
			back_search.setOnClickListener(this);
			mMessageButton.setOnClickListener(this);
			mDeleteImageView.setOnClickListener(this);
			break;
		case 10031:
			setupActionBar();
			mTitleView = mInflater.inflate(R.layout.action_bar_search_view, new RelativeLayout(mContext), false);
			ImageButton backSearch = (ImageButton) mTitleView.findViewById(R.id.action_bar_back);
			mMessageButton = (Button) mTitleView.findViewById(R.id.action_bar_search);
			mDeleteImageView = (ImageView) mTitleView.findViewById(R.id.action_bar_delete_iv);
			mSearchedit = (EditText) mTitleView.findViewById(R.id.action_bar_input);
			mSearchedit.setOnEditorActionListener(editorActionListener);
			backSearch.setOnClickListener(this);
			// Same search bar as 10030 but with the search button hidden, so a search starts only
			// from the keyboard action.
			mMessageButton.setVisibility(View.GONE);
			mDeleteImageView.setOnClickListener(this);
			break;
		}
		mActionBar.setCustomView(mTitleView);
	}

	/**
	 * These layout click handlers pass the view to the fragment instance the map manager returns
	 * for each class; the cast fails if it returns another type.
	 */
	public void settingsOnClickEvent(View v) {
		((MeAndSettingsMainFragment) mFragmentMapManager.getFragment(MeAndSettingsMainFragment.class)).onClick(v);
	}

	public void aboutSettingsOnClickEvent(View v) {
		((SettingAboutFragment) mFragmentMapManager.getFragment(SettingAboutFragment.class)).onClick(v);
	}

	public void systemSettingOnClickEvent(View v) {
		((SystemSettingFragment) mFragmentMapManager.getFragment(SystemSettingFragment.class)).onClick(v);
	}

	/**
	 * Returns the view installed by the last setActionBarStyle call, or null before any style or
	 * after style 1007.
	 */
	public View getActionBarCustomView() {
		return mTitleView;
	}

	/**
	 * Changes the title only while the current style has a visible title view; -1 clears the text,
	 * any other value is used as a string resource id.
	 */
	public void setActionBarCustomTitle(int id) {
		if (mTitleTextView != null && mTitleTextView.getVisibility() == View.VISIBLE) {
			if (id != -1) {
				mTitleTextView.setText(id);
			} else {
				mTitleTextView.setText("");
			}
		}
	}

	/**
	 * Only IME_ACTION_DONE is consumed: it hides the keyboard, opens the document search for a car
	 * search screen or the home search for the home list, and returns true even when neither type
	 * matches.
	 */
	TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean result = false;
			switch (actionId) {
			case EditorInfo.IME_ACTION_DONE:
				hideSoftInputWindow();
				if (mBackFragment instanceof CarSearchFragment) {
					gotoDocumentSearchResult();
				} else if (mBackFragment instanceof HomeListFragment) {
					gotoHomeListSearchResult();
				}
				result = true;
				break;

			default:
				break;
			}
			return result;
		}
	};

	/**
	 * Takes effect only while the current bar's button exists and is visible; a hidden button
	 * keeps its earlier listener.
	 */
	public void setActionBarMessageListener(View.OnClickListener listener) {
		if (mMessageButton != null && mMessageButton.getVisibility() == View.VISIBLE) {
			mMessageButton.setOnClickListener(listener);
		}
	}

	/**
	 * -1 clears the text, otherwise id is a string resource; ignored while the button is hidden or
	 * not yet created.
	 */
	public void setActionBarMessageText(int id) {
		if (mMessageButton != null && mMessageButton.getVisibility() == View.VISIBLE) {
			if (id == -1) {
				mMessageButton.setText("");
			} else {
				mMessageButton.setText(id);
			}
		}
	}

	public void setHomeFragment() {
		setTransactionFragment(HomeListFragment.class);
	}

	public void setBottomRadioGroupVisible(final Fragment fragment, boolean v) {
		setBottomRadioGroupVisible(fragment, v, true);
	}

	/**
	 * Showing slides the bar up from one bar height below its place (Y from 1 to 0) and re-checks
	 * the matching tab when the slide starts; hiding slides it down by its height and sets GONE
	 * only when the slide ends, so it stays laid out during the animation. When useanim is false,
	 * or the bar is already in the requested state, visibility is set at once.
	 */
	public void setBottomRadioGroupVisible(final Fragment fragment, boolean v, boolean useanim) {
		if (v && mBottomRadio.getVisibility() != View.VISIBLE && useanim) {
			TranslateAnimation enteranim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,
					Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0.0f);
			enteranim.setDuration(mAnimDurationTime);
			enteranim.setFillAfter(true);
			enteranim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					// The bar is already visible here, so the nested call back into this method
					// takes the plain visibility branch and starts no second animation.
					setButtonRadioGroupChecked(fragment);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// Drops the fill-after transform once the slide has finished.
					mBottomRadio.clearAnimation();
				}
			});
			mBottomRadio.setVisibility(View.VISIBLE);
			mBottomRadio.startAnimation(enteranim);
		} else
		if (!v && mBottomRadio.getVisibility() == View.VISIBLE && useanim) {
			TranslateAnimation outanim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,
					Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1.0f);
			outanim.setDuration(mAnimDurationTime);
			outanim.setFillAfter(true);
			outanim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					mBottomRadio.setVisibility(View.GONE);
					mBottomRadio.clearAnimation();
				}
			});
			mBottomRadio.startAnimation(outanim);
		} else {
			mBottomRadio.setVisibility(v ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Checks the bottom tab belonging to the question, me, home list or document fragment and
	 * shows the bar, animated if it was hidden; any other fragment hides the bar at once. Checking
	 * a tab that was not already checked fires onCheckedChanged for that tab.
	 */
	private void setButtonRadioGroupChecked(final Fragment fragment) {
		RadioButton know = (RadioButton) mBottomRadio.findViewById(R.id.know_btn);
		RadioButton document = (RadioButton) mBottomRadio.findViewById(R.id.document_btn);
		RadioButton establish = (RadioButton) mBottomRadio.findViewById(R.id.establish_btn);
		RadioButton me = (RadioButton) mBottomRadio.findViewById(R.id.me_btn);
		if (fragment instanceof QuestionAndAnswerFragment) {
			establish.setChecked(true);
			setBottomRadioGroupVisible(fragment, true);
		} else if (fragment instanceof MeAndSettingsMainFragment) {
			me.setChecked(true);
			setBottomRadioGroupVisible(fragment, true);
		} else if (fragment instanceof HomeListFragment) {
			know.setChecked(true);
			setBottomRadioGroupVisible(fragment, true);
		} else if (fragment instanceof DocumentFragment) {
			document.setChecked(true);
			setBottomRadioGroupVisible(fragment, true);
		} else {
			mBottomRadio.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (!Utils.DEBUG) {
			MobclickAgent.onPause(this);
		}
	}

	/**
	 * Only the upload and collection buttons are checked here, and only while the top group is
	 * visible; other fragments leave the current check unchanged.
	 */
	public void setTopRadioGroupChecked(Fragment fragment) {
		if (mTopRadio.getVisibility() == View.VISIBLE) {
			RadioButton car = (RadioButton) mTopRadio.findViewById(R.id.car_btn);
			RadioButton part = (RadioButton) mTopRadio.findViewById(R.id.parts_btn);
			RadioButton quick = (RadioButton) mTopRadio.findViewById(R.id.search_btn);
			RadioButton maintenace_btn = (RadioButton) mTopRadio.findViewById(R.id.maintenance_btn);
			RadioButton diagram_btn = (RadioButton) mTopRadio.findViewById(R.id.diagram_btn);
			RadioButton process_btn = (RadioButton) mTopRadio.findViewById(R.id.process_btn);
			RadioButton case_btn = (RadioButton) mTopRadio.findViewById(R.id.case_btn);
			RadioButton upload = (RadioButton) mTopRadio.findViewById(R.id.upload_btn);
			RadioButton collection = (RadioButton) mTopRadio.findViewById(R.id.collection_btn);
			if (fragment instanceof MyUploadFragment) {
				upload.setChecked(true);
			} else if (fragment instanceof MyCollectionFragment) {
				collection.setChecked(true);
			}

		}

	}

	@Override
	public void onBackPressed() {

		boolean nochidcall = mBackHandedFragment == null || !mBackHandedFragment.onBackPressed();
		Utils.collapseSoftInputMethod(this);
		if (mBottomRadio.getVisibility() == View.VISIBLE && nochidcall) {
			finish();
		} else {
			if (nochidcall) {
				super.onBackPressed();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.action_bar_back:
			hideSoftInputWindow();
			onBackPressed();
			break;
		case R.id.action_bar_attention_btn:
			Utils.toast(mContext, "toSave_Attention_car");
			break;
		case R.id.action_bar_search:
			hideSoftInputWindow();
			if (mBackFragment instanceof CarSearchFragment) {
				gotoDocumentSearchResult();
			} else if (mBackFragment instanceof HomeListFragment) {
				gotoHomeListSearchResult();
			} else if (mBackFragment instanceof QuestionAndAnswerFragment) {
				gotoHomeListSearchResult();
			}

			break;
		case R.id.action_bar_delete_iv:
			// Clears the query without starting a search.
			mSearchedit.setText("");
			break;

		}

	}

	/**
	 * Does nothing for input that is blank after trimming, or when checkNetworkInfo returns 0. The
	 * text is handed to the result fragment instance before the transaction shows it.
	 */
	private void gotoHomeListSearchResult() {
		String search = mSearchedit.getText().toString();
		search = search.trim();
		if (search == null || search.length() < 1) {
			return;
		}
		if (HttpUtils.checkNetworkInfo(mContext) != 0) {
			HomeSearchResultFragment resultFragment = (HomeSearchResultFragment) mFragmentMapManager
					.getFragment(HomeSearchResultFragment.class);
			resultFragment.setDescripitonOrKeywords(search);
			setTransactionFragment(HomeSearchResultFragment.class);
		}
		
	}

	/**
	 * Does nothing until a search style has created mSearchedit.
	 */
	public void hideSoftInputWindow() {
		if (mSearchedit != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mSearchedit.getWindowToken(), 0);
		}
	}

	/**
	 * Focus is requested at once on the calling thread, while the keyboard request runs 100 ms
	 * later on a new Timer's background thread. mSearchedit must already exist, and each call
	 * creates another Timer.
	 */
	public void showSoftInput() {
		Timer timer = new Timer();

		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				InputMethodManager inputManager = (InputMethodManager) mSearchedit.getContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(mSearchedit, 0);
			}
		}, 100);
		mSearchedit.requestFocus();
	}

	/**
	 * The name is a random UUID with its four dashes removed, giving 32 hex characters, plus .jpg.
	 * It first tries to create the empty file in the public Pictures directory; if mPicturePath is
	 * still null afterwards, it tries the external storage root. mPicturePath is set only from a
	 * file that exists, and the returned File is the last one tried even when its creation failed.
	 */
	public File createPicturePath() {
		String path = null;
		String suffix = ".jpg";
		String fileName = UUID.randomUUID().toString();
		fileName = fileName.replaceAll("-", "");
		String jpegName = fileName + suffix;
		File picf = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		if (picf != null) {
			mPictureFile = new File(picf, jpegName);
			if (!mPictureFile.exists()) {
				try {
					mPictureFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			mPicturePath = mPictureFile.exists() ? mPictureFile.getPath() : null;
		}
		if (mPicturePath == null) {
			mPictureFile = new File(Environment.getExternalStorageDirectory(), jpegName);
			if (!mPictureFile.exists()) {
				try {
					mPictureFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			mPicturePath = mPictureFile.exists() ? mPictureFile.getPath() : path;
		}

		return mPictureFile;
	}

	/**
	 * Path recorded by createPicturePath; sent to the requesting fragment when request 1020
	 * returns OK.
	 */
	public String getPicturePath() {

		return mPicturePath;
	}

	/**
	 * Blank input is ignored, input rejected by Utils.isRightSearchInput shows an error toast, and
	 * nothing happens when checkNetworkInfo returns 0. Otherwise keyWords in the shared paramMap
	 * is set to the trimmed text, and the result fragment is told to reload, has its own
	 * parameters cleared and receives this map before it is shown.
	 */
	public void gotoDocumentSearchResult() {
		String search = mSearchedit.getText().toString();
		search = search.trim();
		if (search == null || search.length() < 1) {
			return;
		}
		if (Utils.isRightSearchInput(search)) {
			if (HttpUtils.checkNetworkInfo(mContext) != 0) {
				paramMap.put("keyWords", search);
				DocumentSearchResultFragment resultFragment = (DocumentSearchResultFragment) mFragmentMapManager
						.getFragment(DocumentSearchResultFragment.class);
				resultFragment.setReLoad(true);
				resultFragment.clearParamMap();
				resultFragment.setParamMap(paramMap);
				setTransactionFragment(DocumentSearchResultFragment.class);
			}
		} else {
			Utils.toast(mContext, R.string.actionbar_search_errinput);
		}
	}

	@Override
	public void setSelectedFragment(BackHandledFragment selectedFragment) {
		mBackHandedFragment = selectedFragment;
	}

	@Override
	public void isFragmentMoving(boolean is) {
		setBottomRadioClickable(!is);
	}

	/**
	 * Toggles each child button as well as the group itself.
	 */
	private void setBottomRadioClickable(boolean b) {
		for (int i = 0; i < mBottomRadio.getChildCount(); i++) {
			mBottomRadio.getChildAt(i).setClickable(b);
		}
		mBottomRadio.setClickable(b);
	}

	/**
	 * Kept as a single field instance so removeCallbacks in onCheckedChanged can cancel the
	 * pending re-enable.
	 */
	Runnable setBottomRadioClickable = new Runnable() {

		@Override
		public void run() {
			setBottomRadioClickable(true);
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			Bundle bundle = new Bundle();
			mIntent = new Intent();
			switch (requestCode) {
			case 1020:
				bundle.putString("picture_path", mPicturePath);
				bundle.putInt("picture_moden", 1020);
				bundle.putString("first_fragment", mCurrentFragment);
				mIntent.putExtras(bundle);
				break;
			case 1021:
				Uri uri = data.getData();
				ContentResolver cr = this.getContentResolver();
				Cursor cursor = cr.query(uri, null, null, null, null);
				cursor.moveToFirst();
				// Reads the picture's path from the MediaStore data column of the first row.
				String srcpath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
				bundle.putInt("picture_moden", 1021);
				bundle.putString("picture_path", srcpath);
				cursor.close();
				bundle.putString("first_fragment", mCurrentFragment);
				mIntent.putExtras(bundle);
				break;
			}
			SendtoFargment send = new SendtoFargment(bundle, requestCode, resultCode, data);
			mHandler.postDelayed(send, 300);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Delivers a result bundle to the fragment named by mCurrentFragment; when that is null it
	 * asks the registered back handler for the current name, so one of the two must be set.
	 * Certification, upload-image and question fragments receive the bundle, the user message
	 * settings fragment receives the raw request code, result code and intent instead, and any
	 * other fragment gets nothing.
	 */
	class SendtoFargment implements Runnable {
		Bundle bundle;
		int requestCode;
		int resultCode;
		Intent data;

		public SendtoFargment(Bundle bundle, int requestCode, int resultCode, Intent data) {
			this.bundle = bundle;
			this.requestCode = requestCode;
			this.resultCode = resultCode;
			this.data = data;

		}

		@Override
		public void run() {
			if (mCurrentFragment == null) {
				mCurrentFragment = mBackHandedFragment.getCurrentFragmentName();
			}
			Fragment fragment = mFragmentMapManager.getFragment(mCurrentFragment);
			if (fragment instanceof ToCertificationUserFragment) {
				((ToCertificationUserFragment) fragment).setNewBundle(bundle);
			} else if (fragment instanceof UpLoadImageFragment) {
				((UpLoadImageFragment) fragment).setNewBundle(bundle);
			} 
			else if (fragment instanceof QuestionFragment) {
				((QuestionFragment) fragment).setNewBundle(bundle);
			}else if (fragment instanceof UserMessageSettingFragment) {
				((UserMessageSettingFragment) fragment).onResult(requestCode, resultCode, data);
			}

		}

	}

	/**
	 * Returns the raw, untrimmed search text; a search style must already have created
	 * mSearchedit.
	 */
	public String getEditSearch() {

		return mSearchedit.getText().toString();
	}
}
