/*
 * Reports whether the device has an active network that is available, and returns false when the
 * connectivity service or the active network info is missing.
 */
package com.lorvavo.other;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetUtil {

	/**
	 * 判断当前网络是否可用
	 */
	public static boolean isNetAvaliable(Context context) {
		boolean result = false;
		ConnectivityManager connect = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connect != null) {
			NetworkInfo net = connect.getActiveNetworkInfo();
			if (net != null) {
				result = net.isAvailable();
			}
		}
		return result;
	}
}
