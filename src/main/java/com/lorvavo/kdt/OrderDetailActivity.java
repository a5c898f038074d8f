/*
 * Shows one courier order's details and lets the user set its waybill number, track it, scan a
 * code into it, or add or edit a review. onCreate takes the order id from the "id" extra and binds
 * the views. Each onResume asks DataManager for ORDER_DETAIL, and a successful reply in
 * onRequestResult calls resetState, which reads the cached detail map and fills the views.
 * resetState also sets companyId, companyName, update, startLv, leave and content, which the track
 * and comment buttons later forward to other screens, so these keep their defaults until a detail
 * reply arrives. Saving the number sends UPDATE_ORDER_MONADID, and its reply only raises a toast.
 */
package com.lorvavo.kdt;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lorvavo.app.IntentUtils;
import com.lorvavo.kdt.courier.City;
import com.lorvavo.kdt.courier.DataManager;
import com.lorvavo.kdt.courier.RequestManager;
import com.lorvavo.kdt.courier.RequestToken;
import com.lorvavo.xdcommonapp.XDBaseActivity;
import com.zxing.activity.CaptureActivity;

import java.util.Map;

public class OrderDetailActivity extends XDBaseActivity implements
		RequestManager.OnGetDataResult {

	/**
	 * Filled by resetState from the detail map; the three comment views show the saved review.
	 */
	private TextView resultOrderId, resultCname, resultCphone, resultNote,
			resultRname, resultRphone, resultRaddress, resultRarea, resultSarea,
			resultPackageType, resultSname, resultSphone, resultSaddress,
			resultState, commentTimeTv, commentContentTv, commentLabelTv;
	// id == order_id_input;
	private EditText orderIdET;
	// id == input_area;
	private View orderIdInputArea;
	// id == track_btn;
	private View trackBtn;
	/**
	 * Text and visibility follow EDITSTATUS: hidden when it is empty, edit mode for "Y", add mode
	 * for "S".
	 */
	private Button addComment;
	private RatingBar efficRb, attitRb;
	/**
	 * Holds -1 when the intent has no "id" extra; onAddCommitClicked ignores ids of zero or less,
	 * but the detail and save requests still send the value.
	 */
	private long orderId;
	/**
	 * Efficiency and attitude ratings stay at 5 until a detail reply parses START and LEAVE, and
	 * are forwarded as "start" and "leave" to the comment screen.
	 */
	private float startLv = 5f;
	private float leave = 5f;
	private String content = new String();
	/**
	 * True when the order already has a review to edit (EDITSTATUS "Y"), false for a new one; sent
	 * as the "update" extra.
	 */
	private boolean update;
	/**
	 * Taken from SEARCHCODE and COMPANY, these are null before the first detail reply and are
	 * passed as "cid" and "cname" to the tracking screen.
	 */
	private String companyId, companyName;
	private View commentContainer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_detail);
		orderId = getIntent().getLongExtra("id", -1);
		findViews();
	}

	private void findViews() {
		resultOrderId = (TextView) findViewById(R.id.result_order_id);
		resultRname = (TextView) findViewById(R.id.result_receive_name);
		resultRaddress = (TextView) findViewById(R.id.result_receive_address);
		resultRarea = (TextView) findViewById(R.id.result_receive_area);
		resultRphone = (TextView) findViewById(R.id.result_receive_phone);
		resultNote = (TextView) findViewById(R.id.result_note);
		resultPackageType = (TextView) findViewById(R.id.result_package_type);

		resultSname = (TextView) findViewById(R.id.result_send_name);

		resultSaddress = (TextView) findViewById(R.id.result_send_address);
		resultSarea = (TextView) findViewById(R.id.result_send_area);
		resultSphone = (TextView) findViewById(R.id.result_send_phone);

		resultCname = (TextView) findViewById(R.id.result_courier_name);
		resultCphone = (TextView) findViewById(R.id.result_courier_phone);

		addComment = (Button) findViewById(R.id.add_comment);
		orderIdInputArea = findViewById(R.id.input_area);

		orderIdET = (EditText) orderIdInputArea
				.findViewById(R.id.order_id_input);

		trackBtn = findViewById(R.id.track_btn);
		resultState = (TextView) findViewById(R.id.result_state);

		efficRb = (RatingBar) findViewById(R.id.rb_comment_effic);
		attitRb = (RatingBar) findViewById(R.id.rb_comment_attit);
		
		commentTimeTv = (TextView) findViewById(R.id.tv_comment_time);
		commentContentTv = (TextView) findViewById(R.id.tv_comment_content);
		commentLabelTv = (TextView)findViewById(R.id.tv_comment_label);
		
		commentContainer = findViewById(R.id.ll_comment_container);
	}

	/**
	 * Reads the detail map DataManager cached for this order, keyed by the intent id as a decimal
	 * string (1234 becomes "1234"); an empty map leaves every view as it was.
	 */
	private void resetState() {
		Map<String, String> data = DataManager.getInstance().getOrderDetail(
				Long.toString(getIntent().getLongExtra("id", -1)));

		if (!data.isEmpty()) {

			String monadID = data.get("BARCODE");

			// Without a barcode the input area is shown so the user can type or scan one; with
			// one, the field is prefilled so tracking and saving work without typing.
			if (TextUtils.isEmpty(monadID)) {
				orderIdInputArea.setVisibility(View.VISIBLE);
				resultOrderId.setVisibility(View.GONE);
			} else {
				resultOrderId.setText("运单号:" + monadID);
				resultOrderId.setVisibility(View.GONE);
				orderIdET.setText(monadID);
			}
			resultCname.setText(data.get("COURIERNAME") + "(" + data.get("COMPANY")
					+ ")");
			final String phone = data.get("COURIERTEL");
			resultCphone.setText(phone);
			// Tapping any of the three phone numbers opens the dialer with that number through
			// IntentUtils.getDialIntent.
			resultCphone.setOnClickListener(
					new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							startActivity(IntentUtils.getDialIntent(phone));
						}
					}
					);
			resultCphone.setTextColor(getResources().getColor(R.color.theme_green));
			resultCphone.setMovementMethod(LinkMovementMethod.getInstance());
			resultNote.setText(data.get("REMARK"));

			// Only "F" maps to the document label; any other value, null included, shows the
			// parcel label.
			resultPackageType
					.setText("F".equals(data.get("TYPE")) ? "文件" : "包裹");

			resultRaddress.setText(data.get("AADDRESS"));
			City cProvince = DataManager.getInstance().getProvince(
					data.get("RPROVINCECODE"));
			City cCity = DataManager.getInstance().getCity(
					data.get("RCITYCODE"));
			City cArea = DataManager.getInstance().getArea(
					data.get("RAREACODE"));

			// The area line is set only when all three codes resolve; otherwise the view keeps its
			// earlier text.
			if (cProvince != null && cCity != null && cArea != null) {
				resultRarea.setText(cProvince.name + "/" + cCity.name + "/"
						+ cArea.name);
			}

			resultRname.setText(data.get("ANAME"));
			final String atel = data.get("ATEL");
			resultRphone.setText(atel);
			resultRphone.setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							startActivity(IntentUtils.getDialIntent(atel));
						}
					}
					);
			resultRphone.setMovementMethod(LinkMovementMethod.getInstance());
			// The same three variables are reused for the sender's codes, whose keys lack the R
			// prefix.
			cProvince = DataManager.getInstance().getProvince(
					data.get("PROVINCECODE"));
			cCity = DataManager.getInstance().getCity(data.get("CITYCODE"));
			cArea = DataManager.getInstance().getArea(data.get("AREACODE"));

			resultSaddress.setText(data.get("SADDRESS"));

			if (cProvince != null && cCity != null && cArea != null) {
				resultSarea.setText(cProvince.name + "/" + cCity.name + "/"
						+ cArea.name);
			}

			resultSname.setText(data.get("SNAME"));
			final String stel = data.get("STEL"); 
			resultSphone.setText(stel);
			resultSphone.setOnClickListener(
					new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							startActivity(IntentUtils.getDialIntent(stel));
						}
					}
					);
			resultSphone.setMovementMethod(LinkMovementMethod.getInstance());
			companyId = data.get("SEARCHCODE");
			companyName = data.get("COMPANY");
			resultState.setText(getState(data.get("STATUS")));
			commentContainer.setVisibility(View.VISIBLE);
			commentLabelTv.setVisibility(View.VISIBLE);
			String edit = data.get("EDITSTATUS");
			String reviewTime = data.get("REVIEWTIME");
			// With no EDITSTATUS no review can be added or changed: the button hides, and the
			// review block stays only when a review time exists.
			if (TextUtils.isEmpty(edit)) {
				addComment.setVisibility(View.GONE);
				if(TextUtils.isEmpty(reviewTime)){
					commentContainer.setVisibility(View.GONE);
					commentLabelTv.setVisibility(View.GONE);
				}
				
			}

			if ("Y".equals(edit)) { // 修改评论
				addComment.setText("修改评论");
				update = true;
				addComment.setVisibility(View.VISIBLE);
			} else if ("S".equals(edit)) { // 添加评论
				addComment.setText("添加评论");
				update = false;
				addComment.setVisibility(View.VISIBLE);
				commentContainer.setVisibility(View.GONE);
				commentLabelTv.setVisibility(View.GONE);
			}
			// Float.parseFloat throws on null or malformed text, so a missing START or LEAVE falls
			// back to 5.
			try {
				startLv = Float.parseFloat(data.get("START"));
			} catch (Exception e) {
				startLv = 5f;
			}
			
			try{
				leave = Float.parseFloat(data.get("LEAVE"));
			}catch(Exception e){
				leave = 5f;
			}
			content = data.get("CONTENT");
			efficRb.setRating(startLv);
			attitRb.setRating(leave);
			commentContentTv.setText(data.get("CONTENT"));
			commentTimeTv.setText(reviewTime);
		}

	}

	/**
	 * Maps status "1" to submitted, "2" to answered and "3" to picked up; any other value, null
	 * included, gives the received label.
	 */
	private String getState(String tempState) {
		//已提交
		return "1".equals(tempState)
				? "已提交"
				: //已应答
				("2".equals(tempState) ? "已应答" : 
					("3".equals(tempState) ? "已取件" : "已收件")
						);
	}

	@Override
	public void onRequestResult(RequestToken requestToken, int resultCode,
			Object result) {
		// 详情
		if (RequestToken.ORDER_DETAIL.equals(requestToken)) {
			// A successful ORDER_DETAIL reply means DataManager now holds the detail map that
			// resetState reads.
			if (RESULT_OK == resultCode) {
				resetState();
			} else {
				showToast(result.toString());
			}
		} else if (RequestToken.UPDATE_ORDER_MONADID.equals(requestToken)) {
			if (RESULT_OK == resultCode) {
				showToast("修改成功");
			} else {
				showToast(result.toString());
			}
		}
	}

	/**
	 * Opens the comment screen with the current ratings, text and update flag, so an edit starts
	 * from the saved review.
	 */
	public void onAddCommitClicked(View view) {
		if (orderId > 0) {
			Intent commitAct = IntentUtils.getBtnClickOpenIntent(this,
					CommentOrderActivity.class);
			commitAct.putExtra("id", orderId);
			commitAct.putExtra("update", update);
			commitAct.putExtra("start", startLv);
			commitAct.putExtra("leave", leave);
			commitAct.putExtra("content", content);
			startActivity(commitAct);
		}

	}

	/**
	 * Request code 0x1 is matched in onActivityResult to take the scanned text.
	 */
	public void onScanClicked(View view) {
		Intent intent = new Intent(this, CaptureActivity.class);
		startActivityForResult(intent, 0x1);
	}

	public void onSaveOrderIdClicked(View view) {
		if (checkInput()) {
			showToast("正在发送数据");
			// Sends the order id, the typed number and the session token; the reply comes back in
			// onRequestResult.
			DataManager.getInstance().requestForResult(
					RequestToken.UPDATE_ORDER_MONADID,
					this,
					RequestToken.UPDATE_ORDER_MONADID.makeRequestParam(orderId,
							orderIdET.getText(), DataManager.getInstance()
									.getToken()));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to this screen, so the details and review state reload after the
		// comment screen closes.
		DataManager.getInstance().requestForResult(
				RequestToken.ORDER_DETAIL,
				this,
				RequestToken.ORDER_DETAIL.makeRequestParam(orderId,
						DataManager.getInstance().getToken()));
	}

	/**
	 * When the field is empty, marks it with an error, focuses it and returns false so nothing is
	 * sent.
	 */
	private boolean checkInput() {
		boolean flag = true;
		if (TextUtils.isEmpty(orderIdET.getText())) {
			orderIdET.setError("请输入订单号");
			orderIdET.requestFocus();
			flag = false;
		}
		return flag;
	}

	/**
	 * Does nothing on an empty field; otherwise passes the typed number with the company id and
	 * name from the last detail reply.
	 */
	public void onTrackClicked(View view) {
		if (!TextUtils.isEmpty(orderIdET.getText())) {
			Intent i = IntentUtils.getBtnClickOpenIntent(this,
					SearchOrderResultActivity.class);
			i.putExtra("cid", companyId);
			i.putExtra("cname", companyName);
			i.putExtra("kid", orderIdET.getText().toString());
			startActivity(i);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful scan is used; the text goes into the field but is not saved until the
		// save button is pressed.
		if (requestCode == 0x1 && resultCode == RESULT_OK) {
			String result = data.getStringExtra("result");
			orderIdET.setText(result);
			resultOrderId.setText("订单号:" + result);
		}
	}
}
