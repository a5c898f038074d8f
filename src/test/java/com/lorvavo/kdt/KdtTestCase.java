/*
 * Base class for the Robolectric tests: each test gets its own stub server, whose url goes into
 * the kdt.server system property, and afterwards the DataManager's database helper is closed and
 * its static instance cleared by reflection. The view helpers click, type and read, then idle the
 * main looper so anything a click posted has run before the caller asserts. await, rows and login
 * poll for up to ten seconds while idling, since answers from the app's request threads reach the
 * screens through that looper. open checks that an intent names the expected class before building
 * it, and scan plays the scanner's part for a screen that started it for a result.
 */
package com.lorvavo.kdt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zxing.activity.CaptureActivity;

import com.lorvavo.kdt.courier.DataManager;
import com.lorvavo.kdt.db.SQLHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import kdtserver.KdtServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * Runs each test against a new stub KDT server on 127.0.0.1. The app's DataManager singleton is
 * dropped after each test, so that the next test's application binds a new one. The helpers drive
 * screens as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class KdtTestCase {

	protected KdtServer server;

	@Before
	public void startServer() throws Exception {
		server = KdtServer.start();
		System.setProperty("kdt.server", server.url());
	}

	@After
	public void stopServer() throws Exception {
		// The helper is read from the live instance before the singleton is cleared, because that
		// instance is the only way to reach it.
		Field helper = DataManager.class.getDeclaredField("sqlHelper");
		helper.setAccessible(true);
		((SQLHelper) helper.get(DataManager.getInstance())).close();
		// The field is static, so set takes a null target.
		singleton().set(null, null);
		server.stop();
	}

	private static Field singleton() throws Exception {
		Field instance = DataManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		return instance;
	}

	/** Runs the main looper until condition holds, as the app's request threads answer through it. */
	protected static void await(Callable<Boolean> condition) throws Exception {
		// Polls every 20 ms for up to 10 s, idling before each check; once time runs out the
		// condition is checked once more, so a late success still passes.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		assertTrue("timed out", condition.call());
	}

	/** Logs in as the app does, through LOGIN, with the server's account of that phone (added if new). */
	protected void login(String phone, String password) throws Exception {
		kdtserver.Accounts.Account found = server.accounts.byPhone(phone);
		// An existing account is reused so its seeded id and password stay; otherwise one is added
		// with the given password.
		kdtserver.Accounts.Account account = found != null ? found : server.accounts.add(phone, password);
		DataManager.getInstance().login(phone, password, "imei", null, "", "");
		// The wait needs the server to have issued a token and the app to hold that same one.
		await(() -> account.token.length() > 0 && DataManager.getInstance().getToken().equals(account.token));
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lays the view out at once, as a 480 x 800 screen does. */
	static void layout(View view) {
		// EXACTLY specs force 480 by 800 whatever the view's layout params say.
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 800);
	}

	static void click(View view) {
		assertNotNull(view);
		view.performClick();
		idle();
	}

	static void tap(Activity activity, int id) {
		click(activity.findViewById(id));
	}

	/** Clicks the shown view under root whose text is text. */
	static void click(View root, String text) {
		ArrayList<View> found = new ArrayList<View>();
		root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		for (View view : found) {
			// findViewsWithText also matches parts of a text and ignores case, so the exact
			// comparison and isShown pick the one visible view; the test fails with the text if
			// none matches.
			if (view.isShown() && text.equals(((TextView) view).getText().toString())) {
				click(view);
				return;
			}
		}
		fail(text);
	}

	static void click(Activity activity, String text) {
		click(root(activity), text);
	}

	static View root(Activity activity) {
		return activity.getWindow().getDecorView();
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	static String text(Activity activity, int id) {
		return text(root(activity), id);
	}

	static void type(View view, int id, String text) {
		((EditText) view.findViewById(id)).setText(text);
	}

	static void type(Activity activity, int id, String text) {
		type(root(activity), id, text);
	}

	static int image(ImageView view) {
		// Compares drawables by the resource id Robolectric records when a drawable is loaded from
		// a resource.
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	static Intent intent(Class<?> type) {
		return new Intent(RuntimeEnvironment.getApplication(), type);
	}

	static <T extends Activity> T open(Class<T> type, Intent intent) {
		// Fails early if the intent aims at a screen other than type.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The list's rows (after its headers) once it holds count of them. */
	static View[] rows(ListView list, int count) throws Exception {
		// The count leaves out header views, and each row is bound fresh at its position after the
		// headers; a count of 0 waits for an empty adapter.
		await(() -> list.getAdapter() != null && list.getAdapter().getCount() - list.getHeaderViewsCount() == count);
		View[] rows = new View[count];
		for (int i = 0; i < count; i++) {
			rows[i] = list.getAdapter().getView(i + list.getHeaderViewsCount(), null, list);
		}
		return rows;
	}

	/** Types code into the scanner that from started for its result, and hands that result back. */
	static void scan(Activity from, String code) {
		IntentForResult scan = shadowOf(from).getNextStartedActivityForResult();
		// The request intent is reused in receiveResult so the result pairs with the request that
		// started the scanner.
		CaptureActivity scanner = open(CaptureActivity.class, scan.intent);
		type(scanner, CaptureActivity.INPUT_ID, code);
		click(scanner.findViewById(CaptureActivity.OK_ID));
		shadowOf(from).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
	}
}
