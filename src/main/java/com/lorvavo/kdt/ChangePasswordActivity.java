/*
 * Changes the logged-in user's password. The screen shows the phone number stored in DataManager
 * and validates three fields. It then calls DataManager.changePwd with the current and new
 * passwords. waitCommit ignores further taps until onRequestResult, which finishes the screen on
 * success or shows the error text.
 */
package com.lorvavo.kdt;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lorvavo.kdt.courier.DataManager;
import com.lorvavo.kdt.courier.RequestManager;
import com.lorvavo.kdt.courier.RequestToken;
import com.lorvavo.log.LogUtil;
import com.lorvavo.xdcommonapp.XDBaseActivity;

public class ChangePasswordActivity extends XDBaseActivity implements
		RequestManager.OnGetDataResult {
	private TextView phone;
	private EditText pwd, npwd, cpwd;
	private boolean waitCommit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_pwd);
		phone = (TextView) findViewById(R.id.phone);
		pwd = (EditText) findViewById(R.id.nowPwd);
		npwd = (EditText) findViewById(R.id.newPwd);
		cpwd = (EditText) findViewById(R.id.confirmPwd);
		phone.setText(DataManager.getInstance().getPhone());
		LogUtil.e("phone:" + DataManager.getInstance().getPhone());
	}

	public void onChangeClicked(View v) {
		if (!waitCommit) {
			if (checkInput()) {
				waitCommit = true;
				DataManager.getInstance().changePwd(
						pwd.getText().toString(),
						npwd.getText().toString(),
						this);
			}
		}
	}

	/**
	 * Reports only the first problem found. The new and confirmation passwords must match exactly
	 * with no trimming, and the new password is never compared with the current one.
	 */
	private boolean checkInput() {
		boolean result = false;
		String pwdText = pwd.getText().toString();
		String newText = npwd.getText().toString();
		String confirmText = cpwd.getText().toString();
		if (TextUtils.isEmpty(pwdText)) {
			pwd.setError("请输入密码");
		} else if (TextUtils.isEmpty(newText)) {
			npwd.setError("请输入新密码");
		} else if (TextUtils.isEmpty(confirmText)) {
			cpwd.setError("请输入确认密码");
		} else if (!newText.equals(confirmText)) {
			cpwd.setError("两次输入的密码不一致");
		} else {
			result = true;
		}
		return result;
	}

	@Override
	public void onRequestResult(RequestToken requestToken, int resultCode,
			Object data) {
		// Cleared before the result is checked, so the user can retry after a failure; unlike the
		// address screens, this runs even when the activity is finishing.
		waitCommit = false;
		if (resultCode == RESULT_OK) {
			showToast("修改成功");
			finish();
		} else {
			showToast(data.toString());
		}
	}

}
