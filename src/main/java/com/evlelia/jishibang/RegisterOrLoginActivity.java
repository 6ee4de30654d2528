/*
 * Hosts the login flow in one container. LoginFragment is added once without a back-stack entry,
 * and every other page is shown through setTransactionFragment, which pushes it under its class
 * name or pops back to it if it is already stacked. Back presses go first to the fragment that
 * registered through setSelectedFragment. Camera, album and crop results are passed to
 * RegisterUserInfoFragment when it is the page on screen, and startHomeActivity opens the home
 * screen and ends this activity.
 */
package com.evlelia.jishibang;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.evlelia.jishibang.registerorlogin.LoginFragment;
import com.evlelia.jishibang.registerorlogin.RegisterUserInfoFragment;
import com.evlelia.jishibang.utils.BackHandledFragment;
import com.evlelia.jishibang.utils.BackHandledInterface;
import com.evlelia.jishibang.utils.Utils;

import java.io.File;

/**
 * 登录注册界面，LoginFragment为首页，注册、找回密码等页面压入回退栈
 */
public class RegisterOrLoginActivity extends FragmentActivity implements BackHandledInterface {

	private FragmentManager mFragmentManager;
	/**
	 * Set by the page on screen, and asked first on each back press.
	 */
	private BackHandledFragment mBackHandedFragment;

	/**
	 * The path of the last picture file that createPicturePath made, or null when none exists.
	 */
	private String mPicturePath = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_or_login_activity);
		mFragmentManager = getSupportFragmentManager();
		// After a restore the manager brings back its own fragments.
		if (savedInstanceState == null) {
			FragmentTransaction transaction = mFragmentManager.beginTransaction();
			transaction.replace(R.id.register_or_login_container, new LoginFragment(),
					LoginFragment.class.getName());
			transaction.commit();
		}
	}

	public void setTransactionFragment(Class<?> cls) {
		setTransactionFragment(cls, null);
	}

	/**
	 * 显示cls页面并压入回退栈；已在栈中则退回到它，bundle不再设置
	 */
	public void setTransactionFragment(Class<?> cls, Bundle bundle) {
		// Nothing is shown once the activity is finishing.
		if (cls == null || isFinishing()) {
			return;
		}
		final String tag = cls.getName();
		if (includeBackStack(tag)) {
			// Flag 0 pops only the entries above the named one, leaving that page on top with its
			// old arguments.
			mFragmentManager.popBackStackImmediate(tag, 0);
			return;
		}
		Fragment fragment;
		try {
			// Needs a public no-argument constructor; if construction fails, the error is printed
			// and the current page stays.
			fragment = (Fragment) cls.newInstance();
		} catch (InstantiationException e) {
			e.printStackTrace();
			return;
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			return;
		}
		if (bundle != null) {
			fragment.setArguments(bundle);
		}
		FragmentTransaction transaction = mFragmentManager.beginTransaction();
		// The first pair animates the push, and the second animates the return when this entry is
		// popped.
		transaction.setCustomAnimations(R.anim.fragment_slide_right_enter, R.anim.fragment_slide_left_exit,
				R.anim.fragment_slide_left_enter, R.anim.fragment_slide_right_exit);
		transaction.replace(R.id.register_or_login_container, fragment, tag);
		// The back-stack entry is named with the class name, which is what includeBackStack
		// searches for.
		transaction.addToBackStack(tag);
		// Commits even after state was saved, at the cost of losing this change if the activity is
		// recreated.
		transaction.commitAllowingStateLoss();
	}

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
	 * 回到登录页面：LoginFragment不在回退栈中，清空回退栈即可
	 */
	public void setHomeFragment() {
		if (mFragmentManager.getBackStackEntryCount() > 0) {
			// Popping the first entry inclusively empties the whole stack.
			mFragmentManager.popBackStackImmediate(mFragmentManager.getBackStackEntryAt(0).getId(),
					FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}

	public void startHomeActivity() {
		startHomeActivity(null);
	}

	/**
	 * 打开主界面，fragmentClassName为主界面首先显示的页面
	 */
	public void startHomeActivity(String fragmentClassName) {
		Intent intent = new Intent();
		intent.setClass(this, MechanicalEngineerHelperActivity.class);
		// An open home screen is brought back and gets the extra through onNewIntent.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		if (fragmentClassName != null) {
			// Read by the home screen as the page to show first.
			intent.putExtra("first_fragment", fragmentClassName);
		}
		startActivity(intent);
		this.finish();
	}

	/**
	 * login_fragment中各按钮的android:onClick
	 */
	public void onLoginClick(View v) {
		// Found by the tag that onCreate gave it, so this works even while other pages cover it.
		Fragment fragment = mFragmentManager.findFragmentByTag(LoginFragment.class.getName());
		if (fragment instanceof LoginFragment) {
			((LoginFragment) fragment).onLoginClick(v);
		}
	}

	public File createPicturePath() {
		// mPicturePath stays null if no file could be made, while the last tried File is still
		// returned.
		File file = Utils.createPictureFile();
		mPicturePath = file.exists() ? file.getPath() : null;
		return file;
	}

	public String getPicturePath() {
		return mPicturePath;
	}

	@Override
	public void onBackPressed() {
		// The system's back handling runs only when no page is registered or the page returns
		// false.
		boolean nochidcall = mBackHandedFragment == null || !mBackHandedFragment.onBackPressed();
		// The soft keyboard is hidden whether or not the page consumed the press.
		Utils.collapseSoftInputMethod(this);
		if (nochidcall) {
			super.onBackPressed();
		}
	}

	@Override
	public void setSelectedFragment(BackHandledFragment selectedFragment) {
		mBackHandedFragment = selectedFragment;
	}

	@Override
	public void isFragmentMoving(boolean is) {
		// No tab bar here to lock while a page slides.
	}

	/**
	 * 拍照1020、相册1021、裁剪1024的结果交给RegisterUserInfoFragment
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other page on screen means the result is not forwarded.
		Fragment fragment = mFragmentManager.findFragmentById(R.id.register_or_login_container);
		if (fragment instanceof RegisterUserInfoFragment) {
			fragment.onActivityResult(requestCode, resultCode, data);
		}
	}
}
