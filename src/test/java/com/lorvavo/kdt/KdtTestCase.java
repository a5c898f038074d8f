package com.lorvavo.kdt;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lorvavo.kdt.courier.DataManager;
import com.lorvavo.kdt.db.SQLHelper;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import kdtserver.KdtServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs each test against a new stub KDT server on 127.0.0.1. The app's DataManager singleton is
 * dropped after each test, so that the next test's application binds a new one.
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
		Field helper = DataManager.class.getDeclaredField("sqlHelper");
		helper.setAccessible(true);
		((SQLHelper) helper.get(DataManager.getInstance())).close();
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
		kdtserver.Accounts.Account account = found != null ? found : server.accounts.add(phone, password);
		DataManager.getInstance().login(phone, password, "imei", null, "", "");
		await(() -> account.token.length() > 0 && DataManager.getInstance().getToken().equals(account.token));
	}
}
