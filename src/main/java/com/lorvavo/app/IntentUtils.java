/*
 * Builds ready-made Intents for the caller to start: an explicit one for a screen class, and dial
 * and SMS screens that come prefilled but wait for the user to confirm.
 */
package com.lorvavo.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * 常用Intent
 */
public class IntentUtils {

	/**
	 * 打开指定界面的显式Intent
	 */
	public static Intent getBtnClickOpenIntent(Context context, Class<?> cls) {
		return new Intent(context, cls);
	}

	/**
	 * 拨号界面,号码已填好,由用户确认拨出
	 */
	public static Intent getDialIntent(String phone) {
		// A null phone gives a bare "tel:" URI, so the dialer opens with no number.
		return new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + (phone == null ? "" : phone)));
	}

	/**
	 * 短信编辑界面,收件人和内容已填好
	 */
	public static Intent sendSMS(String phone, String text) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + (phone == null ? "" : phone)));
		intent.putExtra("sms_body", text);
		return intent;
	}
}
