/*
 * Static wrappers over android.util.Log. They use the fixed TAG, except where i is given its own
 * tag (null falls back to TAG), and they write a null message as the text "null".
 */
package com.lorvavo.log;

import android.util.Log;

/**
 * 日志工具,所有日志使用同一个tag写入android.util.Log
 */
public class LogUtil {

	public static final String TAG = "KDT";

	public static void d(String msg) {
		Log.d(TAG, text(msg));
	}

	public static void i(String msg) {
		Log.i(TAG, text(msg));
	}

	public static void i(String tag, String msg) {
		Log.i(tag == null ? TAG : tag, text(msg));
	}

	public static void w(String msg) {
		Log.w(TAG, text(msg));
	}

	public static void w(Throwable tr) {
		Log.w(TAG, text(tr), tr);
	}

	public static void e(String msg) {
		Log.e(TAG, text(msg));
	}

	public static void e(Throwable tr) {
		Log.e(TAG, text(tr), tr);
	}

	// Log refuses a null message, so null is written as the text "null".
	private static String text(String msg) {
		return msg == null ? "null" : msg;
	}

	/**
	 * For a throwable, the message line is its getMessage(), which may itself be null and is then
	 * written as "null". The stack trace goes as the third argument.
	 */
	private static String text(Throwable tr) {
		return tr == null ? "null" : String.valueOf(tr.getMessage());
	}
}
