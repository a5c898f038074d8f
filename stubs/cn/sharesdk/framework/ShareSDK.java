// Stand-in for the ShareSDK framework: only remembers whether it was started; no network.
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

	private static boolean started;

	private ShareSDK() {
	}

	public static synchronized void initSDK(Context context) {
		started = true;
	}

	public static synchronized void stopSDK(Context context) {
		started = false;
	}

	public static synchronized boolean isStarted() {
		return started;
	}
}
