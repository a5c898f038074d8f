// Stand-in for the QQ sign-in SDK (Tencent): login completes at once with a generated access token
// ("QQ" + a random UUID without dashes); no QQ app, no network.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class Tencent {

	/** Seconds a generated token is said to last. */
	public static final long EXPIRES_IN = 7776000L;

	private static String lastAccessToken;

	private final String appId;
	private String accessToken;
	private String openId;

	private Tencent(String appId) {
		this.appId = appId;
	}

	public static Tencent createInstance(String appId, Context context) {
		// context goes unused and every call makes a new instance; the QQ SDK uses the context to
		// start its sign-in.
		return new Tencent(appId);
	}

	/**
	 * Signs in at once: issues a new token and open id and hands them to listener.onComplete as
	 * "access_token", "openid" and "expires_in" (with "ret" 0). Returns 0.
	 */
	public int login(Activity activity, String scope, IUiListener listener) {
		String token = "QQ" + UUID.randomUUID().toString().replace("-", "");
		String openid = UUID.randomUUID().toString().replace("-", "").toUpperCase();
		synchronized (Tencent.class) {
			lastAccessToken = token;
		}
		accessToken = token;
		openId = openid;
		if (listener != null) {
			try {
				JSONObject values = new JSONObject();
				values.put("ret", 0);
				values.put("openid", openid);
				values.put("access_token", token);
				values.put("expires_in", EXPIRES_IN);
				listener.onComplete(values);
			} catch (JSONException e) {
				listener.onError(new UiError(-1, "json", e.getMessage()));
			}
		}
		return 0;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String getOpenId() {
		return openId;
	}

	public String getAppId() {
		return appId;
	}

	/** login never opens a screen, so no result is ever its own: always false. */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	/** The token issued by the latest login of any instance, or null; for a stub server or a test. */
	public static synchronized String lastAccessToken() {
		return lastAccessToken;
	}
}
