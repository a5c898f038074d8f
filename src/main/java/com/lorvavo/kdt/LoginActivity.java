/*
 * Signs a courier account in, either with a digits-only account and password or through QQ, and
 * hands the result back to whoever started this screen. Both paths end in DataManager.login with a
 * device id from getImei. DataManager answers through onRequestResult, which closes the progress
 * dialog and, on success, finishes with result code 10 and a "success" extra. The activity's
 * private preferences carry the remembered account, password, the is_save flag and the cached
 * device id between launches. The checkbox decides on each login attempt whether those values are
 * written or wiped.
 */
package com.lorvavo.kdt;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.lorvavo.app.IntentUtils;
import com.lorvavo.kdt.courier.DataManager;
import com.lorvavo.kdt.courier.RequestManager;
import com.lorvavo.kdt.courier.RequestToken;
import com.lorvavo.other.PhoneUtil;
import com.lorvavo.xdcommonapp.XDBaseActivity;

import org.json.JSONObject;

public class LoginActivity extends XDBaseActivity implements RequestManager.OnGetDataResult {

	private CheckBox saveLogInfoCb;
	private EditText account;
	private EditText pwd;

	private View loginByQQBtn;
	private Tencent mTencent;
	private Dialog loginDialog;
	/**
	 * Assigned in onCreate before getLogInfo runs; every other method here that touches sp relies
	 * on that order.
	 */
	private SharedPreferences sp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		account = (EditText) findViewById(R.id.login_account);
		pwd = (EditText) findViewById(R.id.login_pwd);
		saveLogInfoCb = (CheckBox) findViewById(R.id.cb_save_log_info);
		loginByQQBtn = findViewById(R.id.btn_login_by_qq);
		loginByQQBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				loginByQQ();
			}
		});
		sp = getPreferences(MODE_PRIVATE);
		// Must follow the view lookups above, because it fills account, pwd and the checkbox from
		// the saved values.
		getLogInfo();
	}

	private void getLogInfo() {
		// Without is_save nothing is restored, and the checkbox is left unchecked.
		boolean isSave = sp.getBoolean("is_save", false);
		if (isSave) {
			String user = sp.getString("user", "");
			String pswd = sp.getString("password", "");
			account.setText(user);
			pwd.setText(pswd);
			saveLogInfoCb.setChecked(true);
		} else {
			saveLogInfoCb.setChecked(false);
		}
	}

	public void onForgetClicked(View v) {
		startActivity(IntentUtils.getBtnClickOpenIntent(getBaseContext(),
				ForgetPwdActivity.class));
	}

	public void onLoginClicked(View v) {
		login();
	}

	private void login() {

		// The remembered values follow the checkbox before validation runs, so typed text is saved
		// or cleared even when the checks below reject it.
		if (saveLogInfoCb.isChecked()) {
			saveInfo();
		} else {
			cleanSaveInfo();
		}
		// The && short-circuits, so when the account fails, only the account field shows an error
		// and takes focus.
		if (checkAccount() && checkPwd()) {
			showLoginDialog();
			// Empty trailing strings mark a plain password login; loginByQQ passes a token and "Q"
			// in the same slots.
			DataManager.getInstance().login(getAccount(), getPwd(), getImei(), this, new String(), new String());
		}
	}

	private void cleanSaveInfo() {
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("is_save", false);
		editor.putString("user", "");
		editor.putString("password", "");
		editor.commit();
	}

	private void saveInfo() {
		String user = getAccount();
		String pswd = getPwd();
		SharedPreferences sp = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("is_save", true);
		editor.putString("user", user);
		editor.putString("password", pswd);
		editor.commit();
	}

	private String getAccount() {
		return account.getText().toString();
	}

	private String getPwd() {
		return pwd.getText().toString();
	}

	/**
	 * Reads the device id from the telephony service once and then serves it from the "imei"
	 * preference; an empty stored value triggers a fresh lookup.
	 */
	private String getImei() {
		String imei = sp.getString("imei", "");
		if (TextUtils.isEmpty(imei)) {
			imei = PhoneUtil
					.getDeviceId((TelephonyManager) getSystemService(TELEPHONY_SERVICE));
			sp.edit().putString("imei", imei).commit();
		}
		return imei;
	}

	private boolean checkAccount() {
		boolean result = false;
		Editable check = account.getText();
		if (TextUtils.isEmpty(check)) {
			account.setError("请输入账号");
			account.requestFocus();
		} else {
			// Any non-digit character is rejected with a format error, e.g. "12a" fails and "123"
			// passes.
			if (TextUtils.isDigitsOnly(check)) {
				result = true;
			} else {
				account.setError("账号格式错误");
				account.requestFocus();
			}
		}
		return result;
	}

	private boolean checkPwd() {
		boolean result = false;
		Editable check = pwd.getText();
		if (TextUtils.isEmpty(check)) {
			pwd.setError("请输入密码");
			pwd.requestFocus();
		} else {
			result = true;
		}
		return result;
	}

	public void onRegistClicked(View v) {
		startActivity(IntentUtils.getBtnClickOpenIntent(this,
				RegistActivity.class));
	}

	@Override
	public void onRequestResult(final RequestToken requestToken,
			final int resultCode, final Object data) {
		// A result that arrives after the activity began finishing is dropped, with no toast and
		// no dialog change.
		if (!this.isFinishing()) {
			if (resultCode == RESULT_OK) {
				showToast("登录成功!");
				KDTApplication application = (KDTApplication) getApplication();
				application.setJPushUid(DataManager.getInstance().getUserId());
				Intent intent = getIntent();
				intent.putExtra("success", true);
				// MainActivity reads this "success" extra when it opened this screen with request
				// code 2.
				setResult(10, intent);
				finish();
			} else {
				// On failure, data is shown as its string form in a toast.
				showToast(data.toString());
			}
			if (loginDialog != null) {
				loginDialog.dismiss();
			}
		}

	}

	private void showLoginDialog() {
		// The dialog is created once and reused for every later attempt, QQ logins included.
		if (loginDialog == null) {
			loginDialog = ProgressDialog.show(this, "", "登录中...");
		}
		loginDialog.show();
	}

	private void loginByQQ() {
		// A new Tencent instance is made on each tap; onActivityResult forwards to whichever
		// instance is current.
		mTencent = Tencent.createInstance("YOUR_QQ_APP_ID",
				getApplicationContext());
		IUiListener listener = new BaseUiListener() {

			@Override
			protected void doComplete(JSONObject values) {
				// The QQ access token goes to the server with an empty account and password plus
				// the "Q" marker, so the same onRequestResult handles both login paths.
				String token = mTencent.getAccessToken();
				log.i("token received");
				showLoginDialog();

				DataManager.getInstance().login("", "", getImei(),
						LoginActivity.this, token, "Q");
			}
		};
		mTencent.login(this, "all", listener);

	}

	/**
	 * Forwards a completed QQ response to doComplete, which subclasses override. Errors and
	 * cancels are only logged, so no dialog appears and no server login starts for them.
	 */
	private class BaseUiListener implements IUiListener {

		@Override
		public void onComplete(JSONObject response) {
			log.i("onComplete:");
			doComplete(response);
		}

		protected void doComplete(JSONObject values) {

		}

		@Override
		public void onError(UiError e) {
			log.i("onError:" + "code:" + e.errorCode + ", msg:"
					+ e.errorMessage + ", detail:" + e.errorDetail);
		}

		@Override
		public void onCancel() {
			log.i("onCancel");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Before any QQ login, mTencent is null and the result is ignored.
		if (mTencent != null) {
			if (mTencent.onActivityResult(requestCode, resultCode, data)) {
				return;
			}
		}
	}
}
