/*
 * A form for adding, editing or deleting one entry in the sender or receiver address book. When an
 * Address arrives as KEY_ADDRESS the fields are filled for editing; without one, the delete button
 * is hidden and saving adds a new entry. Province, city and area come from a
 * ProvinceAreaPickerWindow and are held in fields until save. Save and delete go through
 * DataManager, and onRequestResult finishes the screen on success or shows the error text.
 */
package com.lorvavo.kdt;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorvavo.kdt.courier.Address;
import com.lorvavo.kdt.courier.City;
import com.lorvavo.kdt.courier.DataManager;
import com.lorvavo.kdt.courier.RequestManager;
import com.lorvavo.kdt.courier.RequestToken;
import com.lorvavo.kdt.widget.ProvinceAreaPickerWindow;
import com.lorvavo.xdcommonapp.XDBaseActivity;

public class AddressDetailActivity extends XDBaseActivity implements
		RequestManager.OnGetDataResult {
	private TextView addressBtn;
	private Address edit;
	private City area, city, province;
	private EditText phone, detail, name;
	private ProvinceAreaPickerWindow areaWindow;
	/**
	 * True only when KEY_TYPE equals TYPE_SEND; any other value, or none, is handled as a receiver
	 * address.
	 */
	private boolean send;
	private View save;
	/**
	 * The code passed to updateAddress: "S" when send is true, "A" otherwise.
	 */
	private String type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_address_detail);
		name = (EditText) findViewById(R.id.name);
		phone = (EditText) findViewById(R.id.phone);
		detail = (EditText) findViewById(R.id.detail);
		save = findViewById(R.id.save);
		addressBtn = (TextView) findViewById(R.id.address_btn);
		addressBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showPickerWindow();
			}
		});
		edit = (Address) getIntent().getSerializableExtra(
				AddressActivity.KEY_ADDRESS);
		send = AddressActivity.TYPE_SEND.equals(getIntent().getStringExtra(
				AddressActivity.KEY_TYPE));
		type = send ? "S" : "A";
		TextView title = (TextView) findViewById(R.id.title);
		if (send) {
			title.setText("寄件人地址");
		} else {
			title.setText("收件人地址");
		}
		if (edit == null) {
			findViewById(R.id.del_btn).setVisibility(View.GONE);
		} else {
			editAddress(edit);
		}
	}

	public void onProvinceClicked(View v) {
		showPickerWindow();
	}

	/**
	 * Hides the soft keyboard only when it accepts text and some view has focus, since the window
	 * token comes from the focused view. The picker is built once and reused on later calls.
	 */
	private void showPickerWindow() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm.isAcceptingText() && (getCurrentFocus() != null)) {
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
		if (areaWindow == null) {
			areaWindow = new ProvinceAreaPickerWindow(
					findViewById(android.R.id.content));
			// Picked values are copied only when the window closed with OK; any other dismissal
			// keeps the previous selection and label.
			areaWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

				@Override
				public void onDismiss() {
					if (areaWindow.isOkClicked()) {
						addressBtn.setText(areaWindow.toDisplayString());
						area = areaWindow.getArea();
						city = areaWindow.getCity();
						province = areaWindow.getProvince();
					}
				}
			});
		}
		areaWindow.show();
	}

	private void editAddress(Address address) {
		name.setText(address.name);
		// Puts the cursor after the existing name.
		name.setSelection(address.name.length());
		phone.setText(address.phone);
		detail.setText(address.detailAddress);
		addressBtn.setText(address.province.name + "/" + address.city.name + "/"
				+ address.area.name);
		this.area = address.area;
		this.city = address.city;
		this.province = address.province;
	}

	public void onSaveClicked(View v) {
		if (checkInput()) {
			// Save stays disabled until onRequestResult re-enables it, so repeated taps cannot
			// send duplicate requests.
			save.setClickable(false);
			Address add = new Address();
			add.detailAddress = detail.getText().toString();
			add.name = name.getText().toString();
			add.phone = phone.getText().toString();
			add.area = area;
			add.city = city;
			add.province = province;
			if (edit == null) {
				if (send) {
					DataManager.getInstance().addSendAddress(add, this);
				} else {
					DataManager.getInstance().addReceiveAddress(add, this);
				}
			} else {
				// Editing reuses the original id and goes through updateAddress with the type
				// code, rather than the add calls.
				add.id = edit.id;
				DataManager.getInstance().updateAddress(add, type, this);
			}
		}
	}

	/**
	 * Checks in order and flags only the first failure: name present, phone present, phone all
	 * digits, a region picked, then detail address. isDigitsOnly ignores length, so "123" passes.
	 * Only the province is tested, because the picker sets all three regions together.
	 */
	private boolean checkInput() {
		boolean result = false;
		if (checkEditEmpty(name)) {
			name.setError("请输入姓名");
		} else if (checkEditEmpty(phone)) {
			phone.setError("请输入手机号");
		} else if (!TextUtils.isDigitsOnly(phone.getText())) {
			phone.setError("请输入正确的手机号");
		} else if (province == null) {
			showToast("选择地区");
		} else if (checkEditEmpty(detail)) {
			detail.setError("请输入详细地址");
		} else {
			result = true;
		}
		return result;
	}

	private boolean checkEditEmpty(EditText edit) {
		return TextUtils.isEmpty(edit.getText());
	}

	/**
	 * The edit field is non-null here only in edit mode, since the delete button is hidden when no
	 * Address was passed.
	 */
	public void onDelClicked(View v) {
		DataManager.getInstance().delAddress(edit, this);
	}

	@Override
	public void onRequestResult(RequestToken requestToken, int resultCode,
			Object data) {
		if (!isFinishing()) {
			// Re-enables save after any result, including one from delete, so a failed attempt can
			// be retried.
			save.setClickable(true);
			if (resultCode == RESULT_OK) {
				showToast("操作成功");
				finish();
			} else {
				showToast(data.toString());
			}
		}

	}
}
