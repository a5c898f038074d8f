/*
 * Runs a three-step courier order form. Page 0 collects the receiver, page 1 the sender, and page
 * 2 shows the result once the server accepts the order. onCreate wires the views and takes the
 * courier from the launching intent, or opens a courier picker when there is none. The field
 * curPage decides where the import button, the shared area picker and back navigation act. The
 * receiver and sender Address objects hold area ids from the picker or from an address book.
 * waitCommit blocks a second submit until onRequestResult answers.
 */
package com.lorvavo.kdt;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lorvavo.app.IntentUtils;
import com.lorvavo.kdt.courier.Address;
import com.lorvavo.kdt.courier.Courier;
import com.lorvavo.kdt.courier.DataManager;
import com.lorvavo.kdt.courier.RequestManager;
import com.lorvavo.kdt.courier.RequestToken;
import com.lorvavo.kdt.widget.ProvinceAreaPickerWindow;
import com.lorvavo.log.LogUtil;
import com.lorvavo.xdcommonapp.XDBaseActivity;

public class OrderActivity extends XDBaseActivity implements RequestManager.OnGetDataResult {

	/**
	 * The pages are switched only by toggling visibility, and importBtn is hidden once the order
	 * succeeds.
	 */
	private View importBtn, firstPage, secondPage, thirdPage;
	/**
	 * 0 is the receiver page, 1 the sender page and 2 the result page; import, the area picker's
	 * dismiss handler and back handling all branch on it.
	 */
	private int curPage = 0;

	private EditText rName, rPhone;// 收件人姓名\联系方式
	private EditText rAddress;// 收件人地址
	private RadioGroup packageType;// 包裹类型
	private EditText sNote;// 备注
	private CheckBox saveReceiverCb;// 保存收件人
	private TextView rCityBtn;// 收件人区域
	private EditText sName, sPhone;// 发件人姓名\联系方式
	private EditText sAddress;// 发件人地址
	private CheckBox saveSenderCb;// 保存发件人

	private TextView resultRaddress, resultRarea, resultRname, resultRphone,
			resultNote, resultPackageType, resultSname, resultSaddress,
			resultSarea, resultSphone, resultCname, resultCphone,
			courierComName;// 成功页面

	private TextView sCityBtn;// 发件人区域

	private ProvinceAreaPickerWindow areaPicker;

	private Courier courier;

	/**
	 * Text snapshots taken by checkFirstPage and checkSecondPage, copied into the Address objects
	 * when the save checkboxes are ticked.
	 */
	private String receiverName;
	private String receiverPhone;
	private String receiverLocation;
	private String receiverAddr;
	private String senderName;
	private String senderPhone;
	private String senderAddr;
	/**
	 * These carry the province, city and area ids sent with the order; onActivityResult can
	 * replace either object wholesale with a picked address.
	 */
	private Address sender;
	private Address receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order);
		// Created up front so the area picker can write province, city and area before any address
		// has been picked.
		receiver = new Address();
		sender = new Address();

		firstPage = findViewById(R.id.first_page);
		secondPage = findViewById(R.id.second_page);
		thirdPage = findViewById(R.id.third_page);
		saveReceiverCb = (CheckBox) findViewById(R.id.cb_save_receiver);
		saveSenderCb = (CheckBox) findViewById(R.id.cb_save_sender);

		// Both pages use the same child ids, so lookups are scoped to each page view to get the
		// right instance.
		rName = (EditText) firstPage.findViewById(R.id.name);
		rPhone = (EditText) firstPage.findViewById(R.id.phone);
		rAddress = (EditText) firstPage.findViewById(R.id.address);
		rCityBtn = (TextView) firstPage.findViewById(R.id.area_btn);
		sNote = (EditText) firstPage.findViewById(R.id.note);
		packageType = (RadioGroup) firstPage.findViewById(R.id.package_type);

		rCityBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the same picker as the sender button; which Address gets the choice is
				// decided by curPage when the picker closes.
				showPickerWindow();
			}
		});

		sName = (EditText) secondPage.findViewById(R.id.name);
		sPhone = (EditText) secondPage.findViewById(R.id.phone);
		sAddress = (EditText) secondPage.findViewById(R.id.address);
		sCityBtn = (TextView) secondPage.findViewById(R.id.area_btn);
		sCityBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showPickerWindow();
			}
		});

		// Must run before setCourier below, which writes into these result-page views.
		findThirdPageView();

		// Without a courier extra, request code 5 opens the courier picker and onActivityResult
		// handles what comes back.
		courier = (Courier) getIntent().getSerializableExtra("courier");
		if (courier != null) {
			setCourier();
		} else {// 没有选择快递员
			Intent intent = new Intent(this, SelectCourierActivity.class);
			startActivityForResult(intent, 5);
		}

		importBtn = findViewById(R.id.import_btn);
		showFirstPage();
	}

	private void setCourier() {
		resultCname.setText(courier.name);
		resultCphone.setText(courier.phone);
		courierComName.setText(courier.companyName);
	}

	private void findThirdPageView() {
		resultRname = (TextView) thirdPage
				.findViewById(R.id.result_receive_name);
		resultRaddress = (TextView) thirdPage
				.findViewById(R.id.result_receive_address);
		resultRarea = (TextView) thirdPage
				.findViewById(R.id.result_receive_area);
		resultRphone = (TextView) thirdPage
				.findViewById(R.id.result_receive_phone);
		resultNote = (TextView) thirdPage.findViewById(R.id.result_note);
		resultPackageType = (TextView) thirdPage
				.findViewById(R.id.result_package_type);

		resultSname = (TextView) thirdPage.findViewById(R.id.result_send_name);
		resultSaddress = (TextView) thirdPage
				.findViewById(R.id.result_send_address);
		resultSarea = (TextView) thirdPage.findViewById(R.id.result_send_area);
		resultSphone = (TextView) thirdPage
				.findViewById(R.id.result_send_phone);

		resultCname = (TextView) thirdPage.findViewById(R.id.result_courier_name);
		resultCphone = (TextView) thirdPage
				.findViewById(R.id.result_courier_phone);
		courierComName = (TextView) thirdPage.findViewById(R.id.result_courier_company);
	}

	public void onViewOrderClicked(View v) {

	}

	/**
	 * Receiver fields are copied to the result page here because page 0 is not validated again at
	 * submit time.
	 */
	public void onNextClicked(View v) {
		if (checkFirstPage()) {
			if (saveReceiverCb.isChecked()) {
				saveReceiver();
			}

			showSecondPage();

			resultRaddress.setText(rAddress.getText());
			resultRarea.setText(rCityBtn.getText());
			resultRname.setText(rName.getText());
			resultRphone.setText(rPhone.getText());
			resultNote.setText(sNote.getText());
			// Any checked id other than the file button, including no selection, gives the second
			// label.
			resultPackageType.setText((packageType.getCheckedRadioButtonId() == R.id.package_type_file) ? "文件"
					: "包裹");
		}
	}

	/**
	 * On the result page (curPage 2) neither branch matches, so the click does nothing.
	 */
	public void onImportClicked(View v) {
		if (curPage == 0) {
			onPickReceiverClicked(v);
		} else if (curPage == 1) {
			onPickSendClicked(v);
		}
	}

	private void showPickerWindow() {
		// Hides the soft keyboard first so it does not cover the popup.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm.isAcceptingText()) {
			if (getCurrentFocus() != null) {
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}

		// The picker is created once and reused, so its single dismiss listener reads curPage at
		// each dismiss instead of fixing a page at creation.
		if (areaPicker == null) {
			areaPicker = new ProvinceAreaPickerWindow(getWindow()
					.getDecorView());
			areaPicker.setOnDismissListener(new PopupWindow.OnDismissListener() {

				@Override
				public void onDismiss() {
					// A dismiss without OK leaves both Address objects unchanged.
					if (areaPicker.isOkClicked()) {
						if (curPage == 0) {
							receiver.province = areaPicker.getProvince();
							receiver.city = areaPicker.getCity();
							receiver.area = areaPicker.getArea();
							showReceiveAddress();
						} else {
							sender.province = areaPicker.getProvince();
							sender.city = areaPicker.getCity();
							sender.area = areaPicker.getArea();
							showSendAddress();
						}
					}
				}
			});
		}
		areaPicker.show();
	}

	private void showSendAddress() {
		// The button text changes only when all three parts are set; checkSecondPage tests this
		// text, so an empty button blocks the submit.
		if (sender != null && sender.province != null && sender.city != null
				&& sender.area != null) {
			sCityBtn.setText(sender.province.name + "/" + sender.city.name
					+ "/" + sender.area.name);
		}
	}

	private void showReceiveAddress() {
		if (receiver != null && receiver.province != null
				&& receiver.city != null && receiver.area != null) {
			rCityBtn.setText(receiver.province.name + "/" + receiver.city.name
					+ "/" + receiver.area.name);
		}
	}

	public void onCommitClicked(View v) {
		// waitCommit stays true while the order request is pending and is reset only on failure in
		// onRequestResult.
		if (!waitCommit && checkSecondPage()) {
			if (saveSenderCb.isChecked()) {
				saveSender();
			}

			waitCommit = true;
			commit();
		}
	}

	private void saveSender() {
		sender.detailAddress = senderAddr;
		sender.name = senderName;
		sender.phone = senderPhone;
		// This activity is passed as the listener; onRequestResult ignores any result whose token
		// is not TAKE_ORDER.
		DataManager.getInstance().addSendAddress(sender,this);
	}

	private void saveReceiver() {
		receiver.detailAddress = receiverAddr;
		receiver.name = receiverName;
		receiver.phone = receiverPhone;
		DataManager.getInstance().addReceiveAddress(receiver,this);
	}

	private boolean waitCommit;

	private void commit() {
		// F marks a file; every other case is sent as P.
		String packageTypeCode = (this.packageType.getCheckedRadioButtonId() == R.id.package_type_file) ? "F"
				: "P";
		// The parameters read area ids from receiver and sender, the courier's cid and the stored
		// token; the validation only checks the area button text, not these ids.
		DataManager
				.getInstance()
				.requestForResult(
						RequestToken.TAKE_ORDER,
						this,
						RequestToken.TAKE_ORDER.makeRequestParam(
								rName.getText(), rPhone.getText(),
								receiver.province.id, receiver.city.id,
								receiver.area.id, rAddress.getText(),
								packageTypeCode, sNote.getText(), sName.getText(),
								sPhone.getText(), sender.province.id,
								sender.city.id, sender.area.id,
								sAddress.getText(), courier.cid,
								DataManager.getInstance().getToken()));
		// Sender fields go to the result page as soon as the request is sent, but that page
		// becomes visible only on success.
		resultSaddress.setText(sAddress.getText());
		resultSarea.setText(sCityBtn.getText());
		resultSname.setText(sName.getText());
		resultSphone.setText(sPhone.getText());
	}

	private void showFirstPage() {
		curPage = 0;
		firstPage.setVisibility(View.VISIBLE);
		secondPage.setVisibility(View.GONE);
	}

	/**
	 * Fields are checked in order name, phone, area, detail address, and only the first empty one
	 * is flagged; for example, with both name and phone empty only the name gets the error and
	 * focus.
	 */
	private boolean checkFirstPage() {
		boolean check = false;
		receiverName = rName.getText().toString();
		receiverPhone = rPhone.getText().toString();
		// The area check uses the button's text, not the receiver's ids.
		receiverLocation = rCityBtn.getText().toString();
		receiverAddr = rAddress.getText().toString();

		if (TextUtils.isEmpty(receiverName)) {
			showError(rName, "请输入收件人姓名");
		} else if (TextUtils.isEmpty(receiverPhone)) {
			showError(rPhone, "请输入收件人联系方式");
		} else if (TextUtils.isEmpty(receiverLocation)) {
			showToast("请选择收件人所在区域");
		} else if (TextUtils.isEmpty(receiverAddr)) {
			showError(rAddress, "请输入详细地址");
		} else {
			check = true;
		}

		return check;
	}

	/**
	 * setError shows an inline message on the field, and requestFocus moves the cursor there.
	 */
	private void showError(EditText edit, String msg) {
		edit.setError(msg);
		edit.requestFocus();
	}

	private void showSecondPage() {
		curPage = 1;
		firstPage.setVisibility(View.GONE);
		secondPage.setVisibility(View.VISIBLE);
	}

	/**
	 * Mirrors checkFirstPage, in the same field order.
	 */
	private boolean checkSecondPage() {
		boolean check = false;

		senderName = sName.getText().toString();
		senderPhone = sPhone.getText().toString();
		senderAddr = sAddress.getText().toString();

		if (TextUtils.isEmpty(senderName)) {
			showError(sName, "请输入寄件人姓名");
		} else if (TextUtils.isEmpty(senderPhone)) {
			showError(sPhone, "请输入寄件人联系方式");
		} else if (TextUtils.isEmpty(sCityBtn.getText())) {
			showToast("请选择寄件人所在地区");
		} else if (TextUtils.isEmpty(senderAddr)) {
			showError(sAddress, "请输入寄件人详细地址");
		} else {
			check = true;
		}
		return check;
	}

	/**
	 * Sent back as the success extra whenever the activity closes through back navigation.
	 */
	private boolean createSuccess = false;

	/**
	 * Hiding the import button stops an address from being pulled into an order that is already
	 * placed.
	 */
	private void showThirdPage() {
		createSuccess = true;
		curPage = 2;
		showToast("您订单已提交,快递员将主动联系您!");
		firstPage.setVisibility(View.GONE);
		secondPage.setVisibility(View.GONE);
		thirdPage.setVisibility(View.VISIBLE);
		importBtn.setVisibility(View.GONE);
	}

	@Override
	public void onTitleBackClicked(View v) {
		// From the sender page, back returns to the receiver page and keeps what was typed. From
		// pages 0 and 2 it finishes with result code 10, reusing the launching intent with the
		// success flag added.
		if (curPage == 1) {
			showFirstPage();
		} else {
			Intent intent = getIntent();
			intent.putExtra("success", createSuccess);
			setResult(10, intent);
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		if (curPage == 1) {
			showFirstPage();
		} else {
			Intent intent = getIntent();
			intent.putExtra("success", createSuccess);
			setResult(10, intent);
			finish();
		}
	}

	/**
	 * The action and the address_type extra tell AddressActivity which list to show; request codes
	 * 1 and 2 route the result back.
	 */
	public void onPickReceiverClicked(View v) {
		Intent intent = IntentUtils
				.getBtnClickOpenIntent(this, AddressActivity.class);
		intent.setAction("con.lorvavo.kdt.PICK_ADDRESS");
		intent.putExtra("address_type", "receive");
		startActivityForResult(intent, 1);
	}

	public void onPickSendClicked(View v) {
		Intent intent = IntentUtils
				.getBtnClickOpenIntent(this, AddressActivity.class);
		intent.setAction("con.lorvavo.kdt.PICK_ADDRESS");
		intent.putExtra("address_type", "sender");
		startActivityForResult(intent, 2);
	}

	@Override
	public void onRequestResult(RequestToken requestToken, int resultCode,
			Object result) {
		if (RequestToken.TAKE_ORDER.equals(requestToken)) {
			// Only RESULT_OK moves on to the result page; any other code shows result's text as
			// the message.
			if (RESULT_OK == resultCode) {
				showThirdPage();
			} else {
				// allow the order to be submitted again
				waitCommit = false;
				showToast(result.toString());
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// The picked Address replaces receiver entirely, ids included. The save box is cleared, so
		// onNextClicked stores it again only if the user re-ticks it.
		if (requestCode == 1) {// 选择的收件人地址
			if (resultCode == RESULT_OK) {
				receiver = (Address) data.getSerializableExtra("address");
				if (receiver != null) {
					saveReceiverCb.setChecked(false);
					showReceiveAddress();
					showReceiverAddr(receiver);
				}
			}
		} else if (requestCode == 2) {// 选择的寄件人地址
			if (resultCode == RESULT_OK) {
				sender = (Address) data.getSerializableExtra(
						"address");
				if (sender != null) {
					saveSenderCb.setChecked(false);
					showSendAddress();
					showSendAddress(sender);
				}
			}
		} else if (requestCode == 5) {
			// 选择的快递员
			if (data != null) {
				int action = data.getIntExtra("action", 0);
				if (action == 1) {
					courier = (Courier) data
							.getSerializableExtra("courier");
					if (courier != null) {
						setCourier();
					} else {
						LogUtil.i("选择的快递员为空");
						finish();
					}
				} else if (action == 2) {
					Intent intent = new Intent();// 直接结束当前界面
					intent.putExtra("success", false);
					intent.putExtra("action", R.id.main_menu_kd);
					setResult(1, intent);
					finish();
				}
			} else {
				LogUtil.i("选择的快递员为空");
				finish();
			}
		}
	}

	/**
	 * Fills the sender fields from a picked address and puts the cursor at name length minus one;
	 * a three-character name puts it at index 2, before the last character.
	 */
	private void showSendAddress(Address add) {
		sName.setText(add.name);
		sName.setSelection(add.name.length() - 1);
		sPhone.setText(add.phone);
		sAddress.setText(add.detailAddress);
	}

	/**
	 * Same as the sender version, but for the receiver page's fields.
	 */
	private void showReceiverAddr(Address add) {
		rName.setText(add.name);
		rName.setSelection(add.name.length() - 1);
		rPhone.setText(add.phone);
		rAddress.setText(add.detailAddress);
	}
}
