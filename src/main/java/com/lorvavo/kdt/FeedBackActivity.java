/*
 * Collects a rating, contact details and feedback text and sends them through DataManager,
 * finishing on success. waitFeedBack blocks repeat submits until the FEED_BACK reply arrives.
 */
package com.lorvavo.kdt;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import com.lorvavo.kdt.courier.DataManager;
import com.lorvavo.kdt.courier.RequestManager;
import com.lorvavo.kdt.courier.RequestToken;
import com.lorvavo.xdcommonapp.XDBaseActivity;

/**
 * 意见反馈
 * */
public class FeedBackActivity extends XDBaseActivity implements
		RequestManager.OnGetDataResult {

	private EditText contact;
	private EditText content;
	private boolean waitFeedBack;
	private RatingBar rate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feed_back);
		contact = (EditText) findViewById(R.id.contact);
		content = (EditText) findViewById(R.id.content);
		rate = (RatingBar) findViewById(R.id.rate);
	}

	public void onCommitClicked(View v) {
		if (!waitFeedBack && checkInput()) {
			waitFeedBack = true;
			// The rating is truncated to an integer string, so 3.5 stars is sent as "3".
			String level = Integer.toString((int) rate.getRating());
			DataManager.getInstance().feedBack(level,contact.getText().toString(),
					content.getText().toString(), this);
			showToast("正在发送请求");
		}
	}

	private boolean checkInput() {
		boolean check = true;
		// Only the content field is required; contact may be empty.
		if (TextUtils.isEmpty(content.getText())) {
			content.setError("请输入您的建议");
			check = false;
		}
		return check;
	}

	@Override
	public void onRequestResult(RequestToken requestToken, int resultCode,
			Object data) {
		// Cleared for any reply before the token is checked, so the user can submit again after a
		// failure.
		waitFeedBack = false;
		if (RequestToken.FEED_BACK.equals(requestToken)) {
			if (RESULT_OK == resultCode) {
				showToast("发送成功");
				finish();
			} else {
				showToast(data.toString());
			}
		}
	}
}
