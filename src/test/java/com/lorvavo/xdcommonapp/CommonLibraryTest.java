/*
 * Tests XDSplashActivity's picture, Date_Time's conversions and the telephony and network helpers.
 * ImageLoader is one per process, so the splash test destroys it and starts it again with a
 * downloader that returns a small PNG from memory and records each address. resetImageLoader
 * destroys it after every test, so the next test does not see that downloader.
 */
package com.lorvavo.xdcommonapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lorvavo.other.NetUtil;
import com.lorvavo.xdcommonapp.ui.XDSplashActivity;
import com.lorvavo.xdcommonapp.util.Date_Time;
import com.lorvavo.xdcommonapp.util.XDTelephoneManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The common library's splash screen and utilities. */
@RunWith(RobolectricTestRunner.class)
public class CommonLibraryTest {

	@After
	public void resetImageLoader() {
		// The loader is one per process: the next application sets it up again.
		ImageLoader.getInstance().destroy();
	}

	@Test
	public void theSplashShowsThePictureTheImageLoaderFetches() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A real 8 by 8 PNG, encoded once; each download gets a new stream over the same bytes, so
		// decoding succeeds.
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		// Synchronized because the downloader runs on the loader's worker threads while the test
		// thread reads the list.
		List<String> asked = Collections.synchronizedList(new ArrayList<String>());
		// init on an already started ImageLoader is ignored, so the old setup is destroyed first.
		ImageLoader.getInstance().destroy();
		ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(app).imageDownloader((uri, extra) -> {
			asked.add(uri);
			return new ByteArrayInputStream(png.toByteArray());
		}).build());

		XDSplashActivity splash = Robolectric.buildActivity(XDSplashActivity.class).setup().get();
		ImageView picture = (ImageView) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
		// Polls for up to 500 times 10 ms, idling the main looper each time so that the loader's
		// posted display step can run.
		for (int i = 0; i < 500 && picture.getDrawable() == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Exactly one download, of this address.
		assertEquals(Collections.singletonList("http://avatar.example/2/C/D/1_sampleuser.jpg"), asked);
		assertTrue(picture.getDrawable() != null);
	}

	@Test
	public void dateTimeConvertsUnixSecondsAndDateTexts() {
		TimeZone zone = TimeZone.getDefault();
		// Pinned to UTC+8 so the formatted times are fixed; finally restores the JVM's zone for
		// other tests.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
		try {
			assertEquals(1500000000000L, Date_Time.IntToLong(1500000000));
			// 1500000000 s is 2017-07-14 02:40 UTC, 10:40 in Shanghai; getTimes gives only the
			// hour.
			assertEquals("2017-07-14 10:40", Date_Time.getTime(1500000000));
			assertEquals("2017-07-14 10:40", Date_Time.getLongTime(1500000000L));
			assertEquals("07-14 10:40", Date_Time.getTimeDay(1500000000));
			assertEquals("10", Date_Time.getTimes(1500000000));
			// Parsing is to the minute: 10:39 is 60 s before 1500000000. The value comes back as a
			// String, and text in another format gives null.
			assertEquals("1499999940", Date_Time.getUnix("2017-07-14 10:39"));
			assertNull(Date_Time.getUnix("14.07.2017"));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void theTelephonyAndNetworkHelpersReadTheSystemServices() {
		Context app = RuntimeEnvironment.getApplication();
		// The helper returns the very service object the context hands out.
		assertSame(app.getSystemService(Context.TELEPHONY_SERVICE), XDTelephoneManager.getTelephonyManager(app));

		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Robolectric's default active network counts as available.
		assertTrue(NetUtil.isNetAvaliable(app));
		// Available counts, connected or not.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING));
		assertTrue(NetUtil.isNetAvaliable(app));
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
		// A network that reports itself not available gives false.
		assertFalse(NetUtil.isNetAvaliable(app));
		shadowOf(connectivity).setActiveNetworkInfo(null);
		// No active network at all gives false rather than an exception.
		assertFalse(NetUtil.isNetAvaliable(app));
	}
}
