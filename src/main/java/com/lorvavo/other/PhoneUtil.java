/*
 * Returns the telephony device id. When the manager is null, refuses access, throws or gives an
 * empty id, it returns a fresh 32-character hex string from a random UUID with its hyphens
 * removed, different on every such call.
 */
package com.lorvavo.other;

import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.UUID;

public class PhoneUtil {

	/**
	 * 设备号。没有电话服务、没有权限或系统不给出设备号时(新系统上普通应用拿不到),
	 * 返回一个新生成的随机id,调用者负责保存它以保持不变。返回值不会为空。
	 */
	public static String getDeviceId(TelephonyManager tm) {
		String id = null;
		if (tm != null) {
			try {
				id = tm.getDeviceId();
			} catch (SecurityException e) {
				id = null;
			} catch (RuntimeException e) {
				id = null;
			}
		}
		if (TextUtils.isEmpty(id)) {
			id = UUID.randomUUID().toString().replace("-", "");
		}
		return id;
	}
}
