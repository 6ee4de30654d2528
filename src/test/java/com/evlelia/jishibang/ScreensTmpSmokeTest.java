package com.evlelia.jishibang;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.avos.avoscloud.im.v2.AVIMMessage;
import com.evlelia.jishibang.QuestionAndAnswer.AnswerItemInfo;
import com.evlelia.jishibang.QuestionAndAnswer.MultipleItemAdapter;
import com.evlelia.jishibang.QuestionAndAnswer.QuestionItemInfo;
import com.evlelia.jishibang.homelist.HomeListShowItemFragment;
import com.evlelia.jishibang.registerorlogin.LoginFragment;
import com.evlelia.jishibang.registerorlogin.NewPasswordFragment;
import com.evlelia.jishibang.registerorlogin.RegisterFragment;
import com.evlelia.jishibang.utils.Utils;
import com.evlelia.jishibang.widget.PictureAlertActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;

import jsbserver.JsbServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ScreensTmpSmokeTest {

	@Test
	public void registerOrLogin() throws Exception {
		TestServer.freshApp();
		RegisterOrLoginActivity a = Robolectric.buildActivity(RegisterOrLoginActivity.class).setup().get();
		TestServer.idleFor(200);
		Fragment f = a.getSupportFragmentManager().findFragmentById(R.id.register_or_login_container);
		assertTrue(f instanceof LoginFragment);
		assertFalse(a.getActionBar().isShowing());
		a.findViewById(R.id.register_btn).performClick();
		TestServer.idleFor(800);
		f = a.getSupportFragmentManager().findFragmentById(R.id.register_or_login_container);
		assertTrue(String.valueOf(f), f instanceof RegisterFragment);
		a.onBackPressed();
		TestServer.idleFor(800);
		f = a.getSupportFragmentManager().findFragmentById(R.id.register_or_login_container);
		assertTrue(String.valueOf(f), f instanceof LoginFragment);
		Bundle b = new Bundle();
		b.putString("phone_num", "13800000000");
		b.putString("verify_id", "1234");
		a.setTransactionFragment(NewPasswordFragment.class, b);
		TestServer.idleFor(800);
		f = a.getSupportFragmentManager().findFragmentById(R.id.register_or_login_container);
		assertEquals("13800000000", f.getArguments().getString("phone_num"));
		a.setHomeFragment();
		TestServer.idleFor(800);
		f = a.getSupportFragmentManager().findFragmentById(R.id.register_or_login_container);
		assertTrue(String.valueOf(f), f instanceof LoginFragment);
		a.findViewById(R.id.look_around_btn).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(MechanicalEngineerHelperActivity.class.getName(), next.getComponent().getClassName());
		assertNotNull(next.getStringExtra("first_fragment"));
		assertTrue(a.isFinishing());
	}

	@Test
	public void guide() throws Exception {
		TestServer.freshApp();
		GuideActivity a = Robolectric.buildActivity(GuideActivity.class).setup().get();
		a.findViewById(R.id.guide_start_btn).performClick();
		assertFalse(Utils.getBooleanSharedPreferences(a, "first_pref", true));
		assertEquals(MechanicalEngineerHelperActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void picture() throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "p.png");
		Bitmap bm = Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888);
		FileOutputStream out = new FileOutputStream(f);
		bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		Intent i = new Intent(RuntimeEnvironment.getApplication(), PictureAlertActivity.class);
		i.putExtra("image_path", f.getPath());
		PictureAlertActivity a = Robolectric.buildActivity(PictureAlertActivity.class, i).setup().get();
		android.widget.ImageView iv = (android.widget.ImageView) a.findViewById(R.id.picture_alert_iv);
		assertNotNull(iv.getDrawable());
		iv.performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void detail() throws Exception {
		JsbServer server = TestServer.start();
		try {
			TestServer.freshApp();
			MechanicalEngineerHelperActivity a = Robolectric.buildActivity(MechanicalEngineerHelperActivity.class).setup().get();
			TestServer.idleFor(500);
			Bundle b = new Bundle();
			b.putString("fileId", "1");
			a.setTransactionFragment(HomeListShowItemFragment.class, b);
			final MechanicalEngineerHelperActivity fa = a;
			TestServer.idleUntil(() -> ((TextView) fa.findViewById(R.id.show_item_title)) != null
					&& ((TextView) fa.findViewById(R.id.show_item_title)).getText().length() > 0);
			TestServer.idleFor(1500);
			System.out.println("TITLE " + ((TextView) a.findViewById(R.id.show_item_title)).getText()
					+ " | " + ((TextView) a.findViewById(R.id.show_item_car)).getText()
					+ " | " + ((TextView) a.findViewById(R.id.show_item_type)).getText()
					+ " | " + ((TextView) a.findViewById(R.id.show_item_labels)).getText()
					+ " | img vis " + a.findViewById(R.id.show_item_img).getVisibility());
			a.onBackPressed();
			TestServer.idleFor(800);
		} finally {
			server.stop();
		}
	}

	@Test
	public void adapter() throws Exception {
		TestServer.freshApp();
		MechanicalEngineerHelperActivity a = Robolectric.buildActivity(MechanicalEngineerHelperActivity.class).setup().get();
		QuestionItemInfo q = new QuestionItemInfo();
		q.mUserId = "asker";
		q.mUserName = "Asker";
		q.mMessage = "Q?";
		q.mDate = new Date();
		AnswerItemInfo ans = new AnswerItemInfo();
		MultipleItemAdapter ad = new MultipleItemAdapter(a, ans, q);
		assertEquals(1, ad.getItemCount());
		assertNull(ad.getFirstMessage());
		assertTrue(ad.getMessageList() instanceof ArrayList);
		RecyclerView rv = new RecyclerView(a);
		rv.setLayoutManager(new android.support.v7.widget.LinearLayoutManager(a));
		rv.setAdapter(ad);
		a.setContentView(rv);
		TestServer.idleFor(300);
		assertEquals(1, rv.getChildCount());
	}
}
