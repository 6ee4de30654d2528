/*
 * Robolectric tests of the home feed, a document's detail, the documents tab with its type tabs,
 * search, and photo uploads, each against a JsbServer started afresh per test. A test builds the
 * home activity through home, which keeps its controller so stop can pause it, then taps views and
 * compares the rows the list adapter draws with the expected titles. SEED maps each seeded fileId
 * to its title; the tests show ids 1, 5, 9 are repair manuals, 2, 6, 10 circuit diagrams, 3, 7, 11
 * processes and 4, 8, 12 cases, listed newest, highest id, first. Holding the server in a
 * synchronized block lets a test switch tabs while a request waits for its answer.
 */
package com.evlelia.jishibang;

import static com.evlelia.jishibang.TestServer.installCarDatabase;
import static com.evlelia.jishibang.TestServer.later;
import static com.evlelia.jishibang.TestServer.shown;
import static com.evlelia.jishibang.TestServer.text;
import static com.evlelia.jishibang.TestServer.writePicture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.evlelia.jishibang.QuestionAndAnswer.QuestionListFragment;
import com.evlelia.jishibang.document.DocumentFragment;
import com.evlelia.jishibang.document.DocumentSearchResultFragment;
import com.evlelia.jishibang.homelist.HomeListFragment;
import com.evlelia.jishibang.homelist.HomeListShowItemFragment;
import com.evlelia.jishibang.homelist.PullToRefreshListView;
import com.evlelia.jishibang.homelist.UpLoadImageFragment;
import com.evlelia.jishibang.search.HomeOrDocumentSearchFragment;
import com.evlelia.jishibang.search.HomeSearchResultFragment;
import com.evlelia.jishibang.settings.MeAndSettingsMainFragment;
import com.evlelia.jishibang.settings.MyUploadFragment;
import com.evlelia.jishibang.utils.CarInfo;
import com.evlelia.jishibang.utils.HttpUtils;
import com.evlelia.jishibang.utils.Utils;
import com.evlelia.jishibang.widget.SelectCarFragment;
import com.evlelia.jishibang.widget.SelectCarLayout;

import jsbserver.JsbServer;

/** The home feed, a document's detail, the documents tab, search, uploading a photo document. */
@RunWith(RobolectricTestRunner.class)
public class DocumentJobsTest {

	/** The seeded documents' titles by fileId. */
	private static final String[] SEED = { null, "迈腾发动机正时维修手册", "速腾空调系统电路图", "钣金喷漆修复工艺", "朗动怠速抖动故障案例",
			"雅阁变速箱拆装手册", "轩逸启动系统电路图", "秦电池包更换工艺", "CS75异响排查案例", "A4L制动系统维修手册", "君威车身电气电路图",
			"宝马3系轮毂轴承更换工艺", "科鲁兹漏油维修案例" };

	/**
	 * Started before and stopped after each test, unlike AccountJobsTest, so documents a test adds
	 * never reach the next test.
	 */
	private JsbServer server;
	/**
	 * Set by home and read by stop; aCameraPictureBecomesADocument sets it to null after pausing
	 * so it is not paused twice.
	 */
	private ActivityController<MechanicalEngineerHelperActivity> controller;

	@Before
	public void freshApp() throws Exception {
		server = TestServer.start();
		TestServer.freshApp();
	}

	@After
	public void stop() {
		// the upload form lends its car picker (a process-wide view) only while it is resumed
		if (controller != null) {
			controller.pause();
		}
		server.stop();
	}

	// ---- each screen from its start ----

	@Test
	public void homeFeedShowsTheNewestDocumentsAndMoreOnScroll() throws Exception {
		// Ten added cases, listed newest first, then seeds 12 to 3 make the first page of 20; the
		// end of the list brings 2 and 1.
		String token = TestServer.loginAs("13800000001", "abc123").token;
		List<String> expected = new ArrayList<String>();
		for (int i = 1; i <= 10; i++) {
			addDocument(token, "补充案例" + i, "案例");
			expected.add(0, "补充案例" + i);
		}
		expected.addAll(seed(12, 11, 10, 9, 8, 7, 6, 5, 4, 3));
		MechanicalEngineerHelperActivity home = home();
		ListView list = (ListView) home.findViewById(R.id.home_list_view);
		assertRows(list, expected);

		ImageView banner = (ImageView) ((ViewGroup) home.findViewById(R.id.arl)).getChildAt(0);
		Drawable first = banner.getDrawable();
		later(3000);
		// A different drawable in the banner's first image after 3000 ms shows the banner moved
		// on.
		assertNotSame(first, banner.getDrawable());

		scrollToEnd(list, (HomeListFragment) shown(home));
		expected.addAll(seed(2, 1));
		assertRows(list, expected);
	}

	@Test
	public void aFeedRowOpensItsDocument() throws Exception {
		String token = TestServer.loginAs("13800000001", "abc123").token;
		// Unlike addDocument, this post gives an attachDir from a real stored picture, so its
		// detail shows an image.
		TestServer.post(TestServer.params("method", "jsb.api.uploadFileData", "sessionKey", token, "title", "Q5保养手册",
				"fileType", "维修手册", "labels", "保养 机油", "carBrand", "奥迪", "carFamily", "Q5", "carType", "2015款 40TFSI 技术型",
				"attachType", "jpg", "attachDir", storePicture()));
		MechanicalEngineerHelperActivity home = home();
		ListView list = (ListView) home.findViewById(R.id.home_list_view);
		assertRows(list, concat(Arrays.asList("Q5保养手册"), seed(12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1)));

		tap(list, 0);
		assertDetail(home, "Q5保养手册", "奥迪 Q5 2015款 40TFSI 技术型", "维修手册", "保养 机油", true);

		// a seeded document whose picture was never stored: shown without one
		home.onBackPressed();
		waitFor(home, HomeListFragment.class);
		// Row 12 is the last of 13 rows, the Q5 document plus twelve seeds, and that is SEED[1].
		tap((ListView) home.findViewById(R.id.home_list_view), 12);
		assertDetail(home, SEED[1], "大众 迈腾 2015款 1.8TSI 豪华型", "维修手册", "发动机 正时", false);
	}

	@Test
	public void documentsTabListsEachTypeAndRefreshes() throws Exception {
		String token = TestServer.loginAs("13800000001", "abc123").token;
		MechanicalEngineerHelperActivity home = documentsTab(home());
		ListView list = documentList(home);
		assertRows(list, seed(9, 5, 1));
		tab(home, R.id.diagram_btn);
		assertRows(list, seed(10, 6, 2));

		// Added after the diagram tab has loaded, so it shows only after a refresh.
		addDocument(token, "途观四驱系统电路图", "电路图");
		// another type chosen while the refresh is pending (the server held): each type keeps its own rows
		synchronized (server) {
			pullDown(list);
			tab(home, R.id.process_btn);
		}
		// One second after the lock is let go, the held refresh has answered; its rows must land
		// on the diagram tab, not on the process tab chosen meanwhile.
		TestServer.idleFor(1000);
		tab(home, R.id.diagram_btn);
		assertRows(list, concat(Arrays.asList("途观四驱系统电路图"), seed(10, 6, 2)));
		tab(home, R.id.process_btn);
		assertRows(list, seed(11, 7, 3));
		tab(home, R.id.diagram_btn);
		assertRows(list, concat(Arrays.asList("途观四驱系统电路图"), seed(10, 6, 2)));
		// Row 2 of the refreshed diagram list, Tiguan then seeds 10, 6, 2, is SEED[6].
		tap(list, 2);
		assertDetail(home, SEED[6], "日产 轩逸 2015款 1.6XL CVT", "电路图", "启动 电路", false);
	}

	@Test
	public void homeSearchListsMatchingQuestionsAndDocuments() throws Exception {
		String token = TestServer.loginAs("13800000001", "abc123").token;
		// One question without the search word, then seven with it; odd i offer reward "0" and
		// even i "5", so i = 2, 4, 6 give three reward texts.
		ask(token, "变速箱换挡顿挫", "0");
		List<String> questions = new ArrayList<String>();
		for (int i = 1; i <= 7; i++) {
			ask(token, "发动机故障" + i, i % 2 == 0 ? "5" : "0");
			questions.add(0, "发动机故障" + i);
		}
		MechanicalEngineerHelperActivity home = home();
		home.findViewById(R.id.action_bar_input).performClick();
		waitFor(home, HomeOrDocumentSearchFragment.class);
		search(home, "发动机");
		waitFor(home, HomeSearchResultFragment.class);
		later(400);
		ListView list = (ListView) home.findViewById(R.id.home_question_result_lv);
		waitForRows(list, 7);
		assertEquals(questions, texts(list, R.id.question_description_text));
		assertEquals(Arrays.asList("5积分", "5积分", "5积分"), texts(list, R.id.question_reward_text));
		// scrolled: rows of both kinds are recycled
		list.setSelection(6);
		TestServer.idleFor(100);
		assertEquals(6, list.getLastVisiblePosition());

		home.findViewById(R.id.home_search_document_rb).performClick();
		later(400);
		// Seed 1 matches by title and seed 12 by its labels, newest first.
		assertRows(list, seed(12, 1));
		// a row tapped before the other tab's rows have come is the row shown
		home.findViewById(R.id.home_search_answer_rb).performClick();
		// The answer tab is chosen and row 0 tapped at once, while the list still holds the
		// document rows, so the document's detail opens.
		tap(list, 0);
		assertDetail(home, SEED[12], "雪佛兰 科鲁兹 2015款 1.5L 手动", "案例", "漏油 发动机", false);
		home.onBackPressed();
		waitFor(home, HomeSearchResultFragment.class);
		later(400);
		ListView questionList = (ListView) home.findViewById(R.id.home_question_result_lv);
		waitForRows(questionList, 7);
		home.findViewById(R.id.home_search_document_rb).performClick();
		// The reverse: switching to documents before the rows change and tapping the first
		// question opens the newest question, number 7.
		tap(questionList, 0);
		TestServer.idleUntil(() -> shown(home) instanceof QuestionListFragment && "发动机故障7".equals(text(home, R.id.question_message)));
	}

	@Test
	public void documentSearchShowsHighlightedTitlesByType() throws Exception {
		MechanicalEngineerHelperActivity home = documentsTab(home());
		assertRows(documentList(home), seed(9, 5, 1));
		touch(home.getActionBar().getCustomView().findViewById(R.id.action_bar_input));
		waitFor(home, HomeOrDocumentSearchFragment.class);
		search(home, "电路?");
		// A search with a question mark is refused by the input check with a toast, and the search
		// screen stays.
		assertEquals(home.getString(R.string.actionbar_search_errinput), ShadowToast.getTextOfLatestToast());
		assertTrue(shown(home) instanceof HomeOrDocumentSearchFragment);

		// The spaces around the word do not stop the search; nothing in the maintenance tab
		// matches, so the empty picture shows and the list is invisible.
		search(home, " 电路 ");
		waitFor(home, DocumentSearchResultFragment.class);
		ListView list = documentList(home);
		later(400);
		TestServer.idleUntil(() -> home.findViewById(R.id.default_iv).getVisibility() == View.VISIBLE);
		assertEquals(View.INVISIBLE, list.getVisibility());
		later(400);
		tab(home, R.id.diagram_btn);
		assertRows(list, seed(10, 6, 2));
		// Only the searched word inside row 2's title, SEED[2], carries the colour span.
		assertEquals("电路", highlighted(list, 2));
		tap(list, 2);
		assertDetail(home, SEED[2], "大众 速腾 2015款 1.4TSI 自动", "电路图", "空调 电路", false);
	}

	@Test
	public void aCameraPictureBecomesADocument() throws Exception {
		TestServer.loginAs("13800000001", "abc123");
		installCarDatabase();
		MechanicalEngineerHelperActivity home = home();
		openUploadForm(home, home.findViewById(R.id.actionbar_camera_ibtn));
		// Each level of the picker is chosen in turn; the form fields then show the brand and type
		// picked.
		chooseCar(home, R.id.attention_brand_layout, "大众");
		chooseCar(home, R.id.attention_series_layout, "迈腾");
		chooseCar(home, R.id.attention_type_layout, "2016款 2.0TSI 尊贵型");
		assertEquals("大众", text(home, R.id.attention_brand_text));
		assertEquals("2016款 2.0TSI 尊贵型", text(home, R.id.attention_type_text));

		((EditText) home.findViewById(R.id.title_edit)).setText("迈腾 正时链条");
		((EditText) home.findViewById(R.id.edittext)).setText("正时");
		home.findViewById(R.id.uplaod_addmsg_btn).performClick();
		ViewGroup tags = (ViewGroup) home.findViewById(R.id.uplaod_addmsg_layout);
		((EditText) tags.getChildAt(1).findViewById(R.id.edittext)).setText("链条");
		home.findViewById(R.id.upload_filetype_rb_maintenance).performClick();
		uploadButton(home).performClick();
		// A space in the title is refused, with the toast naming the characters allowed.
		assertEquals("标题内容只能为汉字数字、字母及下划线！", ShadowToast.getTextOfLatestToast());
		((EditText) home.findViewById(R.id.title_edit)).setText("迈腾正时链条更换");
		uploadButton(home).performClick();
		waitFor(home, HomeListFragment.class);

		// The server lists newest first, so index 0 is the document just uploaded, with the
		// logged-in user's name on it.
		JSONObject file = serverFiles().getJSONObject(0);
		assertEquals("迈腾正时链条更换", file.getString("title"));
		assertEquals("正时 链条", file.getString("labels"));
		assertEquals("维修手册", file.getString("fileType"));
		assertEquals("大众 迈腾 2016款 2.0TSI 尊贵型",
				file.getString("carBrand") + " " + file.getString("carFamily") + " " + file.getString("carType"));
		assertEquals("老张", file.getString("userName"));

		documentsTab(home);
		ListView list = documentList(home);
		assertRows(list, concat(Arrays.asList("迈腾正时链条更换"), seed(9, 5, 1)));
		tap(list, 0);
		assertDetail(home, "迈腾正时链条更换", "大众 迈腾 2016款 2.0TSI 尊贵型", "维修手册", "正时 链条", true);

		// a second one from the documents tab's camera button: the car chosen last is kept
		home.onBackPressed();
		waitFor(home, DocumentFragment.class);
		openUploadForm(home, home.getActionBar().getCustomView().findViewById(R.id.actionbar_camera_ibtn));
		// The series from the first upload is still shown in the new form.
		assertEquals("迈腾", text(home, R.id.attention_series_text));
		((EditText) home.findViewById(R.id.title_edit)).setText("迈腾底盘异响排查");
		((EditText) home.findViewById(R.id.edittext)).setText("底盘");
		home.findViewById(R.id.upload_filetype_rb_case).performClick();
		uploadButton(home).performClick();
		waitFor(home, HomeListFragment.class);
		assertEquals("案例", serverFiles().getJSONObject(0).getString("fileType"));
		assertEquals("底盘", serverFiles().getJSONObject(0).getString("labels"));

		home.findViewById(R.id.me_btn).performClick();
		waitFor(home, MeAndSettingsMainFragment.class);
		home.findViewById(R.id.setting_collection_layout).performClick();
		waitFor(home, MyUploadFragment.class);
		List<String> mine = Arrays.asList("迈腾底盘异响排查", "迈腾正时链条更换");
		// The two uploads come first, then seeds 8, 5 and 1.
		assertRows((ListView) home.findViewById(R.id.setting_mycollection_listView), concat(mine, seed(8, 5, 1)));

		// the feed is fetched once a start: the next start shows the new documents first
		controller.pause();
		controller = null;
		TestServer.freshApp();
		home = home();
		ListView feed = (ListView) home.findViewById(R.id.home_list_view);
		// A fresh app and a new home activity fetch the feed again: 12 seeds plus the 2 uploads,
		// with the uploads first.
		waitForRows(feed, 14);
		assertEquals(mine, texts(feed, R.id.list_title).subList(0, 2));

		// a post the server refuses (the session ended meanwhile) is told, not taken as stored
		TestServer.post(TestServer.params("method", "jsb.api.logout", "token", TestServer.loginAs("13800000001", "abc123").token));
		openUploadForm(home, home.findViewById(R.id.actionbar_camera_ibtn));
		((EditText) home.findViewById(R.id.title_edit)).setText("迈腾刹车盘更换");
		uploadButton(home).performClick();
		waitFor(home, HomeListFragment.class);
		// The refused post shows the upload-failed toast and returns to the home list.
		assertEquals("上传失败，请重试！", ShadowToast.getTextOfLatestToast());
	}

	// ---- the rules they rest on ----

	@Test
	public void documentTabsPageTheirOwnTypeAndRefreshStartsAgain() throws Exception {
		// Nineteen added processes plus SEED[11] fill the first page of 20; the second page holds
		// seeds 7 and 3.
		String token = TestServer.loginAs("13800000001", "abc123").token;
		List<String> firstPage = new ArrayList<String>();
		for (int i = 1; i <= 19; i++) {
			addDocument(token, "补充工艺" + i, "工艺");
			firstPage.add(0, "补充工艺" + i);
		}
		firstPage.add(SEED[11]);
		List<String> all = concat(firstPage, seed(7, 3));

		MechanicalEngineerHelperActivity home = documentsTab(home());
		ListView list = documentList(home);
		assertRows(list, seed(9, 5, 1));
		tab(home, R.id.process_btn);
		assertRows(list, firstPage);
		DocumentFragment documents = (DocumentFragment) shown(home);
		scrollToEnd(list, documents);
		assertRows(list, all);

		// each tab keeps its own page and its own rows
		tab(home, R.id.case_btn);
		assertRows(list, seed(12, 8, 4));
		tab(home, R.id.process_btn);
		assertRows(list, all);

		// a refresh starts the tab again from its first page, also after the loading dialog was left with back
		pullDown(list);
		assertRows(list, firstPage);
		scrollToEnd(list, documents);
		// Leaving the loading dialog with back does not lose the page already asked for; its rows
		// still arrive.
		ShadowDialog.getLatestDialog().onBackPressed();
		assertRows(list, all);
		// The list goes back to the top first, so the drag below reads as a pull-down refresh.
		list.setSelection(0);
		TestServer.idleFor(100);
		pullDown(list);
		assertRows(list, firstPage);
		scrollToEnd(list, documents);
		assertRows(list, all);

		// a refresh still pending (the server held) when another type is chosen restarts its own type's pages
		list.setSelection(0);
		TestServer.idleFor(100);
		synchronized (server) {
			pullDown(list);
			// The case tab is chosen while the held refresh waits; the process tab, coming back,
			// must start again from its first page.
			tab(home, R.id.case_btn);
		}
		TestServer.idleFor(1000);
		tab(home, R.id.process_btn);
		assertRows(list, firstPage);
		// after this tab switch the list takes the second move to its end
		list.setSelection(list.getCount() - 1);
		TestServer.idleFor(100);
		scrollToEnd(list, documents);
		assertRows(list, all);
	}

	@Test
	public void documentSearchMatchesTitlesLabelsAndCarsOfTheTabType() throws Exception {
		MechanicalEngineerHelperActivity home = documentsTab(home());
		ListView list = documentList(home);
		assertRows(list, seed(9, 5, 1));
		touch(home.getActionBar().getCustomView().findViewById(R.id.action_bar_input));
		waitFor(home, HomeOrDocumentSearchFragment.class);
		// A blank search leaves the search screen and shows no toast at all.
		search(home, "   ");
		TestServer.idleFor(300);
		assertTrue(shown(home) instanceof HomeOrDocumentSearchFragment);
		assertNull(ShadowToast.getTextOfLatestToast());

		// the brand matches, not the title: nothing is marked; a slow answer (the server held) is asked for once
		synchronized (server) {
			search(home, "奥迪");
			waitFor(home, DocumentSearchResultFragment.class);
			later(400);
		}
		TestServer.idleFor(500);
		list = documentList(home);
		// Only SEED[9] matches, by its brand, so none of its title is coloured.
		assertRows(list, seed(9));
		assertEquals("", highlighted(list, 0));
		later(400);
		tab(home, R.id.process_btn);
		assertRows(list, seed(3));
		// On the process tab the single match, SEED[3], is scrolled to its end; the idle gives any
		// paging that follows time to end before the next search.
		scrollToEnd(list, (DocumentSearchResultFragment) shown(home));
		TestServer.idleFor(1500);

		// a new search on the same tab, after its rows were scrolled: a label that one document of it has
		touch(home.getActionBar().getCustomView().findViewById(R.id.action_bar_input));
		waitFor(home, HomeOrDocumentSearchFragment.class);
		search(home, "悬挂");
		waitFor(home, DocumentSearchResultFragment.class);
		later(400);
		// The new search, on the same tab, shows SEED[11], the one process document with that
		// label.
		assertRows(list, seed(11));

		touch(home.getActionBar().getCustomView().findViewById(R.id.action_bar_input));
		waitFor(home, HomeOrDocumentSearchFragment.class);
		search(home, "兰博基尼");
		waitFor(home, DocumentSearchResultFragment.class);
		later(400);
		TestServer.idleUntil(() -> home.findViewById(R.id.default_iv).getVisibility() == View.VISIBLE);
		assertEquals(View.INVISIBLE, list.getVisibility());

		// 41 found: each page comes once, after a second stop at the end while one loads and after its
		// loading dialog was left with back
		String token = TestServer.loginAs("13800000001", "abc123").token;
		for (int i = 1; i <= 41; i++) {
			// Forty-one matches make pages of 20, 20 and 1.
			addDocument(token, "补充手册" + i, "维修手册");
		}
		touch(home.getActionBar().getCustomView().findViewById(R.id.action_bar_input));
		waitFor(home, HomeOrDocumentSearchFragment.class);
		search(home, "补充");
		waitFor(home, DocumentSearchResultFragment.class);
		later(400);
		tab(home, R.id.maintenance_btn);
		waitForRows(list, 20);
		DocumentSearchResultFragment results = (DocumentSearchResultFragment) shown(home);
		scrollToEnd(list, results);
		ShadowDialog.getLatestDialog().onBackPressed();
		// The dialog is left with back and the end is reported again; the rows must grow to
		// exactly 40, not 60.
		results.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitForRows(list, 40);
		scrollToEnd(list, results);
		waitForRows(list, 41);
	}

	@Test
	public void uploadFormRefusesALoggedOutUserBadTitlesAndTagsAndAMissingCar() throws Exception {
		MechanicalEngineerHelperActivity home = home();
		home.findViewById(R.id.actionbar_camera_ibtn).performClick();
		// Logged out, the photo choice brings up a login alert; its negative button starts the
		// login activity once and nothing more.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.paipai_btn).performClick();
		AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
		login.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestServer.idleFor(100);
		assertEquals(RegisterOrLoginActivity.class.getName(),
				shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(home).getNextStartedActivity());

		TestServer.loginAs("13800000001", "abc123");
		openUploadForm(home, home.findViewById(R.id.actionbar_camera_ibtn));
		// the car picker is process-wide: empty, as a new process has it
		SelectCarLayout.getInstance(home).setLayoutReset();
		home.findViewById(R.id.attention_series_layout).performClick();
		assertEquals("请先选择品牌！", ShadowToast.getTextOfLatestToast());
		home.findViewById(R.id.attention_type_layout).performClick();
		assertEquals("请先选择品牌及车系！", ShadowToast.getTextOfLatestToast());
		assertTrue(shown(home) instanceof UpLoadImageFragment);

		((EditText) home.findViewById(R.id.title_edit)).setText("正时链条更换手册");
		((EditText) home.findViewById(R.id.edittext)).setText("机油 滤芯");
		// Two words in one tag field are refused before the empty title is checked.
		uploadButton(home).performClick();
		assertEquals("标签内容只能为汉字数字、字母及下划线！", ShadowToast.getTextOfLatestToast());
		((EditText) home.findViewById(R.id.title_edit)).setText("");
		uploadButton(home).performClick();
		assertEquals("标题内容只能为汉字数字、字母及下划线！", ShadowToast.getTextOfLatestToast());

		// valid title and tags but no car: nothing is stored or posted
		((EditText) home.findViewById(R.id.title_edit)).setText("正时链条更换手册");
		((EditText) home.findViewById(R.id.edittext)).setText("机油");
		uploadButton(home).performClick();
		TestServer.idleFor(500);
		assertTrue(shown(home) instanceof UpLoadImageFragment);
		// The server still has only the 12 seeds, and no picture folder was made on the device.
		assertEquals(12, serverFiles().length());
		assertFalse(new File(home.getFilesDir(), "oss/jishibang").exists());

		for (int i = 0; i < 12; i++) {
			home.findViewById(R.id.uplaod_addmsg_btn).performClick();
		}
		// Twelve clicks on the add button leave ten tag fields in the layout.
		assertEquals(10, ((ViewGroup) home.findViewById(R.id.uplaod_addmsg_layout)).getChildCount());
	}

	@Test
	public void carDictionaryTablesAreBuiltFromTheServerAndLookedUp() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		CarInfo cars = newCarInfo(activity);
		// A new CarInfo fills its tables from the server; the last table to fill is waited for,
		// then the counts are checked.
		waitForTableRows("hotCarBrand", 5);
		assertEquals(14, tableRows("carBrand"));
		assertEquals(28, tableRows("carFamily"));
		assertEquals(56, tableRows("carType"));
		assertEquals(8, tableRows("carPart"));

		// one table missing: all five are built again, none doubled
		SQLiteDatabase db = SQLiteDatabase.openDatabase(Utils.DATABASE_PATH, null, SQLiteDatabase.OPEN_READWRITE);
		db.execSQL("DROP TABLE hotCarBrand");
		db.close();
		// With one table dropped, every table is rebuilt from empty, so carBrand again has 14
		// rows.
		cars = newCarInfo(activity);
		waitForTableRows("hotCarBrand", 5);
		assertEquals(14, tableRows("carBrand"));
		TestServer.idleFor(300);

		assertEquals(Arrays.asList("AD", "BC", "BK", "BM", "BT", "BYD", "CA", "DZ", "JL", "MZD", "RC", "SKD", "XD", "XFL"),
				new ArrayList<String>(cars.getcarBrandMap().keySet()));
		assertEquals("大众", cars.getcarBrandMap().get("DZ"));
		assertEquals("{701=迈腾, 702=速腾}", new java.util.TreeMap<String, String>(cars.getcarFamilyMap("大众")).toString());
		assertEquals("{70101=2015款 1.8TSI 豪华型, 70102=2016款 2.0TSI 尊贵型}",
				new java.util.TreeMap<String, String>(cars.getCarTypeMap("迈腾")).toString());
		assertEquals(Arrays.asList("大众", "本田", "别克", "奥迪", "宝马"), cars.gethotCarBrandList());
		assertEquals(8, cars.getcarPartList().size());
		assertEquals("发动机", cars.getcarPartList().get(0));
		assertTrue(cars.includeCarBrand("宝马"));
		assertFalse(cars.includeCarBrand("宝"));
		// Brands containing the character asked for are found, while includeCarBrand wants the
		// whole name.
		assertEquals(Arrays.asList("宝马", "马自达"), cars.findLikeValue("马"));
		assertEquals(R.drawable.logo_dz, cars.getBrandDrawableUseName("大众"));
		assertEquals(-1, cars.getBrandDrawableUseName("兰博基尼"));

		// a table missing and the server out of reach: the loading dialog still closes
		db = SQLiteDatabase.openDatabase(Utils.DATABASE_PATH, null, SQLiteDatabase.OPEN_READWRITE);
		db.execSQL("DROP TABLE hotCarBrand");
		db.close();
		// With the server stopped, the loading dialog for the rebuild shows and must still close.
		server.stop();
		newCarInfo(activity);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		TestServer.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	// ---- helpers ----

	private MechanicalEngineerHelperActivity home() throws Exception {
		// Kept in the field so stop can pause it and openUploadForm can pause and restart it.
		controller = Robolectric.buildActivity(MechanicalEngineerHelperActivity.class).setup();
		TestServer.idleFor(300);
		return controller.get();
	}

	private static void waitFor(MechanicalEngineerHelperActivity home, Class<?> screen) throws Exception {
		TestServer.idleUntil(() -> screen.isInstance(shown(home)));
	}

	/**
	 * Opens the documents tab, and after 300 ms of TestServer.later the caller can compare rows.
	 */
	private static MechanicalEngineerHelperActivity documentsTab(MechanicalEngineerHelperActivity home) throws Exception {
		home.findViewById(R.id.document_btn).performClick();
		waitFor(home, DocumentFragment.class);
		later(300);
		return home;
	}

	/** Taps a type tab of the documents screen shown. */
	private static void tab(MechanicalEngineerHelperActivity home, int id) {
		// The tab views belong to the fragment shown, so this only works on a documents or
		// document search screen.
		shown(home).getView().findViewById(id).performClick();
	}

	private static ListView documentList(MechanicalEngineerHelperActivity home) {
		// The documents screens reuse the home list id, wrapped in a pull-to-refresh view; the
		// list inside it is what holds the adapter.
		return ((PullToRefreshListView) home.findViewById(R.id.home_list_view)).getRefreshableView();
	}

	private static List<String> seed(int... fileIds) {
		// seed(9, 5, 1) gives the titles of fileIds 9, 5 and 1 in that order; there is no entry
		// for 0.
		List<String> titles = new ArrayList<String>();
		for (int id : fileIds) {
			titles.add(SEED[id]);
		}
		return titles;
	}

	private static List<String> concat(List<String> a, List<String> b) {
		// A new list, so neither list passed in is changed.
		List<String> all = new ArrayList<String>(a);
		all.addAll(b);
		return all;
	}

	/** The text of each data row's view (headers left out), as the list's adapter draws them. */
	private static List<String> texts(ListView list, int textId) {
		// Each row view is made afresh with getView, so every row is read, visible or not; rows
		// without that text view are skipped.
		List<String> texts = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		for (int i = list.getHeaderViewsCount(); adapter != null && i < adapter.getCount(); i++) {
			TextView view = (TextView) adapter.getView(i, null, list).findViewById(textId);
			if (view != null) {
				texts.add(view.getText().toString());
			}
		}
		return texts;
	}

	private static void waitForRows(ListView list, int rows) throws Exception {
		// Headers are left out of the count so rows matches the number of data rows.
		TestServer.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() - list.getHeaderViewsCount() == rows);
	}

	private static void assertRows(ListView list, List<String> titles) throws Exception {
		// Polls for up to 20 s of real time, idling 50 ms each round, then asserts so a failure
		// shows both lists; the list must also be visible.
		long end = System.currentTimeMillis() + 20000;
		while (!titles.equals(texts(list, R.id.list_title)) && System.currentTimeMillis() < end) {
			TestServer.idleFor(50);
		}
		assertEquals(titles, texts(list, R.id.list_title));
		assertEquals(View.VISIBLE, list.getVisibility());
	}

	/** The part of a row's title that the search marked in colour ("" when none). */
	private static String highlighted(ListView list, int row) {
		// The row index leaves out the header views; each coloured span's text is joined together
		// in order.
		TextView title = (TextView) list.getAdapter().getView(row + list.getHeaderViewsCount(), null, list)
				.findViewById(R.id.list_title);
		Spanned text = (Spanned) title.getText();
		StringBuilder marked = new StringBuilder();
		for (ForegroundColorSpan span : text.getSpans(0, text.length(), ForegroundColorSpan.class)) {
			marked.append(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)));
		}
		return marked.toString();
	}

	private static void tap(ListView list, int row) {
		// The header offset is added, so row 0 is the first data row.
		int position = row + list.getHeaderViewsCount();
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
	}

	private static void scrollToEnd(ListView list, AbsListView.OnScrollListener screen) throws Exception {
		// After selecting the last row, the screen's scroll listener is called with idle so it
		// sees the list stopped at its end.
		list.setSelection(list.getCount() - 1);
		TestServer.idleFor(100);
		screen.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	private static void pullDown(ListView list) {
		long t = SystemClock.uptimeMillis();
		// A touch down near the top, moves of 20 px down to y = 400 over 420 ms, and a lift act as
		// a pull-down gesture.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		for (int y = 20; y <= 400; y += 20) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 50, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 420, MotionEvent.ACTION_UP, 50, 400, 0));
	}

	private static void touch(View view) {
		long t = SystemClock.uptimeMillis();
		// Only a touch down is sent; the search box reacts to that by opening the search screen.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
	}

	/** Types into the action bar's search box and taps its search button. */
	private static void search(MechanicalEngineerHelperActivity home, String input) {
		// The search box and button are in the action bar's custom view.
		View bar = home.getActionBar().getCustomView();
		((EditText) bar.findViewById(R.id.action_bar_input)).setText(input);
		bar.findViewById(R.id.action_bar_search).performClick();
	}

	private static void assertDetail(MechanicalEngineerHelperActivity home, String title, String car, String type,
			String labels, boolean picture) throws Exception {
		// The progress view turning GONE is taken as the detail having loaded; the picture flag
		// must match the image view's visibility and drawable.
		waitFor(home, HomeListShowItemFragment.class);
		TestServer.idleUntil(() -> home.findViewById(R.id.show_item_progress).getVisibility() == View.GONE);
		assertEquals(title, text(home, R.id.show_item_title));
		assertEquals(car, text(home, R.id.show_item_car));
		assertEquals(type, text(home, R.id.show_item_type));
		assertEquals(labels, text(home, R.id.show_item_labels));
		ImageView image = (ImageView) home.findViewById(R.id.show_item_img);
		assertEquals(picture ? View.VISIBLE : View.GONE, image.getVisibility());
		assertEquals(picture, image.getDrawable() != null);
	}

	private static View uploadButton(MechanicalEngineerHelperActivity home) {
		return home.getActionBar().getCustomView().findViewById(R.id.action_bar_msgbtn);
	}

	/** From the home camera button to the upload form holding the camera's picture. */
	private File openUploadForm(MechanicalEngineerHelperActivity home, View cameraButton) throws Exception {
		// A TestMedia provider registered under the media store's authority lets the app make the
		// camera's output uri.
		Robolectric.buildContentProvider(TestMedia.class).create(MediaStore.AUTHORITY);
		cameraButton.performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.paipai_btn).performClick();
		ShadowActivity.IntentForResult camera = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The camera is asked for with request code 1020, and its result is matched back to that
		// request.
		assertEquals(1020, camera.requestCode);
		File picture = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		writePicture(picture, 640, 480);
		// The home activity is paused and stopped while the camera runs, and gets its result
		// before restarting, in that order.
		controller.pause().stop();
		shadowOf(home).receiveResult(camera.intent, Activity.RESULT_OK, null);
		controller.restart().resume();
		waitFor(home, UpLoadImageFragment.class);
		later(300);
		return picture;
	}

	/** In the car picker opened from the given row, taps the row of that name. */
	private static void chooseCar(MechanicalEngineerHelperActivity home, int row, String name) throws Exception {
		// Waits until the picker's list holds the name, then taps its row and waits for the form
		// to return.
		home.findViewById(row).performClick();
		waitFor(home, SelectCarFragment.class);
		ListView list = (ListView) home.findViewById(R.id.lv_cars_type);
		TestServer.idleUntil(() -> texts(list, R.id.tv_car).contains(name));
		tap(list, texts(list, R.id.tv_car).indexOf(name));
		waitFor(home, UpLoadImageFragment.class);
	}

	/** Stores a picture through the app's OSS call and returns its address. */
	private static String storePicture() throws Exception {
		// The address is returned as soon as the upload starts; the test waits for onSuccess
		// before using it.
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picture.jpg");
		writePicture(file, 640, 480);
		final boolean[] stored = new boolean[1];
		String address = HttpUtils.uploadFile(RuntimeEnvironment.getApplication(), file, 1020, (request, now, total) -> {
		}, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
			@Override
			public void onSuccess(PutObjectRequest request, PutObjectResult result) {
				stored[0] = true;
			}

			@Override
			public void onFailure(PutObjectRequest request, ClientException client, ServiceException service) {
			}
		});
		TestServer.idleUntil(() -> stored[0]);
		return address;
	}

	/** A CarInfo as a new process makes it, on the context given. */
	private static CarInfo newCarInfo(Activity activity) throws Exception {
		// mContext is static and the constructor private, so both are set by reflection; a new
		// instance then does its set-up as it would in a new process.
		Field context = CarInfo.class.getDeclaredField("mContext");
		context.setAccessible(true);
		context.set(null, activity);
		Constructor<CarInfo> make = CarInfo.class.getDeclaredConstructor();
		make.setAccessible(true);
		return make.newInstance();
	}

	private static int tableRows(String table) {
		// A missing table throws, and that gives -1, so waitForTableRows can wait on a table not
		// yet made.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(Utils.DATABASE_PATH, null, SQLiteDatabase.OPEN_READONLY);
		try {
			Cursor c = db.rawQuery("SELECT count(*) FROM " + table, null);
			c.moveToFirst();
			int n = c.getInt(0);
			c.close();
			return n;
		} catch (RuntimeException e) {
			return -1;
		} finally {
			db.close();
		}
	}

	private static void waitForTableRows(String table, int rows) throws Exception {
		TestServer.idleUntil(() -> tableRows(table) == rows);
	}

	private static void addDocument(String token, String title, String fileType) throws Exception {
		// No attachDir is given, so these documents have no picture; all share the label "补充" and
		// a Sagitar car.
		assertTrue(HttpUtils.allowClient(TestServer.post(TestServer.params("method", "jsb.api.uploadFileData", "sessionKey", token,
				"title", title, "fileType", fileType, "labels", "补充", "carBrand", "大众", "carFamily", "速腾",
				"carType", "2015款 1.4TSI 自动", "attachType", "jpg")).getBytes()));
	}

	private static void ask(String token, String description, String reward) throws Exception {
		// Posts a question with the given reward, and asserts the server took it.
		assertTrue(HttpUtils.allowClient(TestServer.post(TestServer.params("method", "jsb.api.submitQuestion", "sessionKey", token,
				"description", description, "brand", "大众", "reward", reward)).getBytes()));
	}

	private static JSONArray serverFiles() throws Exception {
		// The newest-first list from the server, read without logging in.
		return new JSONObject(TestServer.post(TestServer.params("method", "jsb.api.getNewFileList"))).getJSONArray("fileList");
	}
}
