/*
 * Lets a user ask for a password reset by phone number: the OK button handler checks the number,
 * sends a FIND_PWD request through DataManager with this activity as the listener, and
 * onRequestResult reports the outcome.
 */
package com.lorvavo.kdt;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.lorvavo.kdt.courier.DataManager;
import com.lorvavo.kdt.courier.RequestManager;
import com.lorvavo.kdt.courier.RequestToken;
import com.lorvavo.xdcommonapp.XDBaseActivity;

public class ForgetPwdActivity extends XDBaseActivity implements RequestManager.OnGetDataResult {

	private EditText phone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget_pwd);
		phone = (EditText) findViewById(R.id.phone);
	}

	public void onOkClicked(View v) {
		findPwd();
	}

	/**
	 * The request is sent only when checkPhone passes; otherwise the field already shows an error
	 * and nothing is sent.
	 */
	private void findPwd() {
		if (checkPhone()) {
			showToast("正在发送数据");
			DataManager.getInstance().requestForResult(RequestToken.FIND_PWD, this, RequestToken.FIND_PWD.makeRequestParam(phone.getText().toString()));
		}
	}

	private boolean checkPhone() {
		boolean ret = false;
		Editable phoneNum = phone.getText();

		// An empty field fails, any non-digit fails (for example "138abc"), and any all-digit
		// string passes whatever its length.
		if (TextUtils.isEmpty(phoneNum)) {
			phone.setError("请输入手机号");
		} else if (!TextUtils.isDigitsOnly(phoneNum)) {
			phone.setError("请输入正确的手机号");
		} else {
			ret = true;
		}

		return ret;
	}

	@Override
	public void onRequestResult(RequestToken requestToken, int resultCode, Object data) {
		// Results for other tokens are ignored; on failure data is shown as text, so a failed
		// result must carry non-null data.
		if (RequestToken.FIND_PWD.equals(requestToken)) {
			if (resultCode == RESULT_OK) {
				showToast("密码将发送至手机");
				finish();
			} else {
				showToast(data.toString());
			}
		}

	}

}
