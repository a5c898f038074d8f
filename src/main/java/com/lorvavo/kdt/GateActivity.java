/*
 * Shows a splash screen, then after two seconds sends the user either to the first-run guide or to
 * the main screen and closes itself. On first launch it also records the launch and sends an
 * install log carrying a device id that is cached in preferences.
 */
package com.lorvavo.kdt;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import cn.jpush.android.api.InstrumentedActivity;

import com.lorvavo.app.IntentUtils;
import com.lorvavo.kdt.courier.DataManager;
import com.lorvavo.kdt.courier.RequestToken;
import com.lorvavo.other.PhoneUtil;

/**
 * 
 * 功能描述 启动页
 */
public class GateActivity extends InstrumentedActivity {
	private Handler handler;
	private MainTask task;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gate);
		task = new MainTask();
		handler = new Handler();
		// The 2000 ms delay is the splash time; MainTask runs on this handler's thread.
		handler.postDelayed(task, 2000);

	}

	@Override
	protected void onDestroy() {
		// Removing the pending task stops it from opening the next screen after the splash has
		// already been destroyed.
		handler.removeCallbacks(task);
		super.onDestroy();
	}

	private String getImei() {
		// The id is cached in the preferences file named after LoginActivity, so the telephony
		// service is queried only while no id has been stored.
		SharedPreferences sp = getSharedPreferences(LoginActivity.class.getSimpleName(), MODE_PRIVATE);
		String imei = sp.getString("imei", "");

		if (TextUtils.isEmpty(imei)) {
			imei = PhoneUtil.getDeviceId((TelephonyManager) getSystemService(TELEPHONY_SERVICE));
			sp.edit().putString("imei", imei).commit();
		}

		return imei;
	}

	private class MainTask implements Runnable {

		@Override
		public void run() {
			SharedPreferences sp = getSharedPreferences("first", MODE_PRIVATE);
			// First launch is detected by whether the key exists, not by its value; the key is
			// written before the guide starts, so the install log is sent only once.
			if (!sp.contains("first")) {
				sp.edit().putBoolean("first", true).commit();
				startActivity(IntentUtils.getBtnClickOpenIntent(getBaseContext(), FirstGuideActivity.class));
				// A null listener means the install-log result is not handled here.
				DataManager.getInstance().requestForResult(RequestToken.INSTALL_LOG, null, RequestToken.INSTALL_LOG.makeRequestParam(getImei()));
			} else {
				startActivity(IntentUtils.getBtnClickOpenIntent(getBaseContext(), MainActivity.class));
			}
			// Finishing removes the splash from the back stack, so Back from the next screen does
			// not return to it.
			GateActivity.this.finish();
		}

	}

}
