/*
 * Covers the settings screen and the screens it leads to: clearing the cache, checking for
 * updates, feedback, the push switch, WXEntryActivity's answer and the skin grid. Small helpers
 * read the class of the next started activity, gather all text in a view tree, and wait for a
 * toast, because many outcomes come from asynchronous requests to the test server. Most tests
 * build their activity directly; only the first reaches settings through MainActivity's tab.
 */
package com.lorvavo.kdt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.lorvavo.kdt.courier.DataManager;
import com.lorvavo.kdt.net.XMLResponse;
import com.lorvavo.kdt.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;

import java.io.File;
import java.io.FileOutputStream;

import kdtserver.AppInfo.Feedback;
import kdtserver.KdtServer.Answer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends KdtTestCase {

	/**
	 * Each call takes the next started intent off the activity's queue, so calls must follow the
	 * taps in order.
	 */
	private static String next(Activity activity) {
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	/**
	 * Collects the text of the view and all its descendants depth-first, one line per TextView, so
	 * a string can be found on a screen without knowing which view holds it.
	 */
	private static String texts(View view) {
		StringBuilder sb = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "\n" : "");
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			sb.append(texts(((ViewGroup) view).getChildAt(i)));
		}
		return sb.toString();
	}

	private static void awaitToast(String text) throws Exception {
		await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void settingsClearTheCacheAndCheckForUpdates() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		tap(main, R.id.main_menu_sz);
		tap(main, R.id.set);
		Activity set = Robolectric.buildActivity(SettingActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();

		File cache = DataManager.getInstance().getCache();
		// A file inside a subfolder checks that clearing also removes nested content and leaves
		// the cache directory empty; the confirm dialog must be accepted before anything is
		// cleared.
		new File(cache, "img").mkdirs();
		new FileOutputStream(new File(cache, "img/logo.png")).close();
		tap(set, R.id.clear_cache_btn);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		awaitToast("缓存清楚结束");
		assertEquals(0, cache.listFiles().length);

		tap(set, R.id.check_update_btn);
		// The progress message shows at once, and the answer arrives later as a toast saying the
		// version is current.
		assertEquals("正在检查更新...", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		awaitToast("当前版本已经是最新版本");

		// After a release the check finds the newer version. The dialog title names it, the
		// message is the release date then the notes on a new line, and accepting starts a view
		// intent on the download URL.
		server.appInfo.release(server, "A_1.0.2", "修复了若干问题", "2024-05-01");
		tap(set, R.id.check_update_btn);
		await(() -> "检查到新版本A_1.0.2".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("2024-05-01\n修复了若干问题", shadowOf(update).getMessage());
		click(update.getButton(AlertDialog.BUTTON_POSITIVE));
		Intent download = shadowOf(set).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals(server.appInfo.url, download.getDataString());
	}

	@Test
	public void aFailedUpdateCheckShowsItsReason() throws Exception {
		server.on("CHECK_UPDATE", request -> Answer.fail(XMLResponse.SERVER_ERROR, ""));
		Activity set = Robolectric.buildActivity(SettingActivity.class).setup().get();
		tap(set, R.id.check_update_btn);
		awaitToast(XMLResponse.getReasonPhrase(XMLResponse.SERVER_ERROR));
		// On failure the reason is toasted and the progress dialog is no longer showing.
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void theOtherEntriesOpenTheirScreens() throws Exception {
		Activity set = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// Without a login the change-password entry leads to LoginActivity; after logging in, the
		// same entry opens ChangePasswordActivity.
		tap(set, R.id.changePwd);
		assertEquals(LoginActivity.class.getName(), next(set));
		tap(set, R.id.gate_small);
		assertEquals(FirstGuideActivity.class.getName(), next(set));
		tap(set, R.id.feedback_btn);
		assertEquals(FeedBackActivity.class.getName(), next(set));
		tap(set, R.id.about_btn);
		Activity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(set).getNextStartedActivity()).setup().get();
		// The version text is found anywhere on the about screen.
		assertTrue(texts(about.getWindow().getDecorView()).contains("版本 1.0.1"));
		login("13800000001", "pw");
		tap(set, R.id.changePwd);
		assertEquals(ChangePasswordActivity.class.getName(), next(set));
	}

	@Test
	public void feedbackIsKeptOnTheServerAndNeedsAText() throws Exception {
		login("13800000001", "pw");
		FeedBackActivity feedback = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
		EditText contact = feedback.findViewById(R.id.contact);
		EditText content = feedback.findViewById(R.id.content);
		contact.setText("me@example.com");
		tap(feedback, R.id.commit);
		// A contact alone is not enough; an empty suggestion is refused with an inline error.
		assertEquals("请输入您的建议", content.getError().toString());

		((RatingBar) feedback.findViewById(R.id.rate)).setRating(4);
		content.setText("希望增加夜间取件");
		tap(feedback, R.id.commit);
		await(feedback::isFinishing);
		assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
		assertEquals(1, server.appInfo.feedback.size());
		Feedback kept = server.appInfo.feedback.get(0);
		// The rating is kept as text, and the logged-in account's user id is attached to the
		// feedback.
		assertEquals("4", kept.level);
		assertEquals("me@example.com", kept.contact);
		assertEquals("希望增加夜间取件", kept.content);
		assertEquals(server.accounts.byPhone("13800000001").userId, kept.userId);
	}

	@Test
	public void thePushSwitchIsKeptAndStopsOrResumesPush() throws Exception {
		login("13800000001", "pw");
		// Push is resumed first so that every check starts from a known state; the switch icon is
		// the right-hand compound drawable.
		JPushInterface.resumePush(null);
		Activity set = Robolectric.buildActivity(SettingActivity.class).setup().get();
		TextView push = set.findViewById(R.id.push_area);
		assertEquals(R.drawable.on, shadowOf(push.getCompoundDrawables()[2]).getCreatedFromResId());

		tap(set, R.id.push_area);
		// Turning the switch off stores false under "push" in the "setting" preferences and stops
		// push through JPushInterface.
		assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("setting", Context.MODE_PRIVATE).getBoolean("push", true));
		assertTrue(JPushInterface.isPushStopped(set));
		assertEquals(R.drawable.off, shadowOf(push.getCompoundDrawables()[2]).getCreatedFromResId());

		// A settings screen opened later shows, and applies, the kept choice.
		JPushInterface.resumePush(null);
		// Although push was resumed just before, the reopened screen reads the stored false and
		// stops push again.
		set = Robolectric.buildActivity(SettingActivity.class).setup().get();
		push = set.findViewById(R.id.push_area);
		assertEquals(R.drawable.off, shadowOf(push.getCompoundDrawables()[2]).getCreatedFromResId());
		assertTrue(JPushInterface.isPushStopped(set));
		tap(set, R.id.push_area);
		assertFalse(JPushInterface.isPushStopped(set));
	}

	@Test
	public void aWeChatAnswerShowsItsOutcomeAndCloses() throws Exception {
		Intent answer = new Intent().putExtra(IWXAPI.EXTRA_RESP_ERRCODE, BaseResp.ErrCode.ERR_OK);
		// ERR_OK gives the success toast, and the screen finishes right away.
		Activity entry = Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get();
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
		assertTrue(entry.isFinishing());

		// A code the screen doesn't name is an unknown outcome.
		answer = new Intent().putExtra(IWXAPI.EXTRA_RESP_ERRCODE, BaseResp.ErrCode.ERR_SENT_FAILED);
		Robolectric.buildActivity(WXEntryActivity.class, answer).setup();
		assertEquals("未知错误", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theSkinGridShowsThreeSwatches() throws Exception {
		Activity skin = Robolectric.buildActivity(SkinActivity.class).setup().get();
		// Idling the main looper lets the grid lay out its children before they are counted; the
		// three colours are then checked in order.
		shadowOf(Looper.getMainLooper()).idle();
		GridView grid = skin.findViewById(R.id.grid);
		int[] colors = { 0xff55ccff, 0xff888888, 0xff00ff00 };
		assertEquals(3, grid.getChildCount());
		for (int i = 0; i < 3; i++) {
			assertEquals(colors[i], ((ColorDrawable) ((ImageView) grid.getChildAt(i)).getDrawable()).getColor());
			assertEquals(View.VISIBLE, grid.getChildAt(i).getVisibility());
		}
	}
}
