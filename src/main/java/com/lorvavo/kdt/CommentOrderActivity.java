/*
 * Submits a new rating and text comment, or edits an existing one, for the order whose id arrives
 * as the "id" extra. When "update" is set, the previous ratings and text fill the form and the
 * UPDATE_ORDER_COMMENT request is used; otherwise ADD_ORDER_COMMENT is sent. Both requests carry
 * the id, two whole-number ratings, the text and the DataManager token. waitCommit ignores further
 * taps until a result arrives.
 */
package com.lorvavo.kdt;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import com.lorvavo.kdt.courier.DataManager;
import com.lorvavo.kdt.courier.RequestManager;
import com.lorvavo.kdt.courier.RequestToken;
import com.lorvavo.log.LogUtil;
import com.lorvavo.xdcommonapp.XDBaseActivity;

public class CommentOrderActivity extends XDBaseActivity implements
		RequestManager.OnGetDataResult {
	private RatingBar time, atti;
	private EditText content;
	/**
	 * Fallbacks of 5 for missing update extras; only the update path copies them into the rating
	 * bars.
	 */
	private float start = 5.0f, leave = 5.0f;
	private long id;
	private boolean waitCommit, update;
	private String lastContent=new String();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment_order);
		time = (RatingBar) findViewById(R.id.time_rate);
		atti = (RatingBar) findViewById(R.id.atti_rate);
		content = (EditText) findViewById(R.id.content);
		Intent intent = getIntent();
		// Becomes -1 when the extra is absent, and that value is still sent unchanged with the
		// request.
		id = intent.getLongExtra("id", -1);
		update = intent.getBooleanExtra("update", false);
		if (update) {
			start = intent.getFloatExtra("start", 5.0f);
			leave = intent.getFloatExtra("leave", 5.0f);
			lastContent = intent.getStringExtra("content");
			time.setRating(start);
			atti.setRating(leave);
			content.setText(lastContent);
		}
	}

	public void onCommitClicked(View v) {
		if (!waitCommit) {
			if (TextUtils.isEmpty(content.getText())) {
				content.setError("请输入您的评价");
			} else {
				waitCommit = true;
				// The cast truncates ratings to whole numbers, so 3.5 stars is sent as 3.
				int eTime = (int) time.getRating();
				int eService = (int) atti.getRating();
				LogUtil.i("评论等级:" + eTime + "~~~" + eService);
				if (update) {
					DataManager.getInstance().requestForResult(
							RequestToken.UPDATE_ORDER_COMMENT,
							this,
							RequestToken.UPDATE_ORDER_COMMENT.makeRequestParam(
									id, eTime, eService, content.getText(),
									DataManager.getInstance().getToken()));
				} else {
					DataManager.getInstance().requestForResult(
							RequestToken.ADD_ORDER_COMMENT,
							this,
							RequestToken.ADD_ORDER_COMMENT
							.makeRequestParam(
									id,
									eTime,
									eService,
									content.getText(),
									DataManager
									.getInstance()
									.getToken()));
				}
			}
		}
	}

	@Override
	public void onRequestResult(RequestToken requestToken, int resultCode,
			Object data) {
		// Cleared on any result so a failed submission can be sent again.
		waitCommit = false;
		if (resultCode == RESULT_OK) {
			showToast("提交成功");
			finish();
		} else {
			showToast(data.toString());
		}
	}
}
