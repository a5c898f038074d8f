/*
 * Drives app start-up against the stub server. launch builds the gate screen, lets two seconds of
 * main-looper time pass and returns the activity the gate started, which each test compares to the
 * guide or the main screen. The first test checks that the first start goes to the guide and logs
 * one install, that swipes and taps walk the guide, and that a later start skips the guide without
 * logging again. The other tests build MainActivity directly and check that the update prompt
 * appears with saved credentials, and that it stays away when no newer release exists.
 */
package com.lorvavo.kdt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ViewAnimator;

import cn.jpush.android.api.JPushInterface;

import com.lorvavo.kdt.courier.DataManager;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class AppStartTest extends KdtTestCase {

	/**
	 * The gate must still be open right after setup and finished once two seconds of looper time
	 * have passed, so its hand-off is timed on the main looper rather than done during setup.
	 */
	private Intent launch() {
		GateActivity gate = Robolectric.buildActivity(GateActivity.class).setup().get();
		assertNotNull(gate.findViewById(android.R.id.content));
		assertFalse(gate.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(gate.isFinishing());
		return shadowOf(gate).getNextStartedActivity();
	}

	@Test
	public void firstLaunchShowsTheGuideAndLogsTheInstallThenLaterLaunchesOpenMain() throws Exception {
		Intent first = launch();
		assertEquals(FirstGuideActivity.class.getName(), first.getComponent().getClassName());
		// The install is logged in the background, so the test waits until the server has recorded
		// exactly one non-empty entry.
		await(() -> server.appInfo.installs.size() == 1);
		assertFalse(server.appInfo.installs.get(0).isEmpty());

		// the guide: swipes move through four pages, a tap on the last opens MainActivity
		FirstGuideActivity guide = Robolectric.buildActivity(FirstGuideActivity.class, first).setup().get();
		// Five left flings against four pages: the extra fling shows the last page stays at index
		// 3.
		for (int i = 0; i < 5; i++) {
			guide.onFling(null, null, -1000, 0);
		}
		ViewAnimator animator = guide.vAnimator;
		assertEquals(3, animator.getDisplayedChild());
		guide.onFling(null, null, 1000, 0);
		assertEquals(2, animator.getDisplayedChild());
		// A tap on page 2 does not finish the guide; only after one more fling to page 3 does the
		// tap finish it.
		guide.onSingleTapUp(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		assertFalse(guide.isFinishing());
		guide.onFling(null, null, -1000, 0);
		guide.onSingleTapUp(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		assertTrue(guide.isFinishing());
		shadowOf(Looper.getMainLooper()).idle();

		// The second launch in the same test sees what the first one kept, so it opens
		// MainActivity and the install count stays at one.
		assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());
		assertEquals(1, server.appInfo.installs.size());
	}

	@Test
	public void mainLogsInWithSavedCredentialsAndOffersANewerVersion() throws Exception {
		server.accounts.add("13800000001", "secret");
		server.appInfo.release(server, "A_1.0.2", "修复问题", "2026-12-01");
		RuntimeEnvironment.getApplication().getSharedPreferences("LoginActivity", 0).edit()
				.putString("user", "13800000001").putString("password", "secret").commit();

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The wait covers both the dialog and the token, since the version check and the login
		// answer separately through the main looper.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && DataManager.getInstance().getToken().length() > 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("检查到新版本A_1.0.2", shadowOf(dialog).getTitle().toString());
		assertTrue(dialog.isShowing());
		assertEquals(server.accounts.byPhone("13800000001").token, DataManager.getInstance().getToken());
		assertEquals(server.accounts.byPhone("13800000001").userId, JPushInterface.getAlias());

		click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
		Intent download = shadowOf(main).getNextStartedActivity();
		assertEquals(server.appInfo.url, download.getDataString());
	}

	@Test
	public void theCurrentVersionOffersNoUpdate() throws Exception {
		Robolectric.buildActivity(MainActivity.class).setup();
		// After the first request reaches the server, another half second of looper time lets any
		// dialog appear before asserting that none did.
		await(() -> server.received.size() == 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}
}
