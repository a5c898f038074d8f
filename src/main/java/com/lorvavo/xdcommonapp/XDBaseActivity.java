/*
 * Gives every screen the shared ImageLoader, a Logger named after the concrete subclass through
 * getClass(), a reused toast and a back-button handler that finishes the screen. showToast keeps
 * one Toast per activity. Logger forwards every line to LogUtil, so logging still goes through one
 * place.
 */
package com.lorvavo.xdcommonapp;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;

import com.lorvavo.log.LogUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Base of the app's screens: the shared image loader, a log tagged with the screen's name, a
 * short toast and the title bar's back button.
 */
public class XDBaseActivity extends Activity {

	/** Universal Image Loader's single instance; XDApplication initialises it. */
	protected ImageLoader imageLoader = ImageLoader.getInstance();

	/** Log whose lines carry this screen's class name. */
	protected final Logger log = new Logger(getClass().getSimpleName());

	/**
	 * Created by the first showToast and then reused for the life of the activity.
	 */
	private Toast toast;

	/**
	 * Shows msg for a short time. One toast is reused, so a new message replaces the shown one
	 * instead of queueing behind it.
	 */
	public void showToast(String msg) {
		if (toast == null) {
			toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
		} else {
			toast.setText(msg);
		}
		toast.show();
	}

	/**
	 * android:onClick handler of the title bar's back button: closes the screen.
	 */
	public void onTitleBackClicked(View v) {
		finish();
	}

	/**
	 * Instance log of a screen; forwards to LogUtil with the screen's name in front of each line.
	 */
	public static class Logger {
		private final String tag;

		public Logger(String tag) {
			this.tag = tag;
		}

		/**
		 * i logs with the screen's name as the tag. w writes under LogUtil.TAG with the name in
		 * front of the message, so the two levels land under different tags.
		 */
		public void i(String msg) {
			LogUtil.i(tag, msg);
		}

		public void w(String msg) {
			LogUtil.w(tag + ": " + msg);
		}
	}
}
