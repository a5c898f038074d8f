/*
 * Wires the personal-centre tab's entries to their screens and keeps the login entry's visibility
 * in step with the stored token. Every click goes through onClick, and the entries that need an
 * account pass through openWithLogin. openWithLogin reads the token from DataManager at the moment
 * of the click, so a login or logout elsewhere takes effect without rebuilding the view. fillIn
 * and onResume both call resetLogin, the first right after loginBtn is bound.
 */
package com.lorvavo.kdt;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.lorvavo.app.IFragment;
import com.lorvavo.app.IntentUtils;
import com.lorvavo.kdt.courier.DataManager;

/**
 * Personal centre (the fourth tab): personal data, the sender and receiver address books, the
 * message centre, settings, and login while there is no token. The screens that need a login open
 * LoginActivity instead when there is none.
 */
public class GRFragment extends IFragment implements View.OnClickListener {

	/**
	 * Null until fillIn has bound the layout.
	 */
	private View loginBtn;

	public GRFragment(ViewGroup content) {
		super(content, R.layout.fragment_grzx);
	}

	@Override
	protected void fillIn(ViewGroup content) {
		id(R.id.data).setOnClickListener(this);
		id(R.id.send).setOnClickListener(this);
		id(R.id.receive).setOnClickListener(this);
		id(R.id.msg_center).setOnClickListener(this);
		id(R.id.set).setOnClickListener(this);
		loginBtn = id(R.id.login);
		loginBtn.setOnClickListener(this);
		resetLogin();
	}

	@Override
	public void onResume() {
		// Back from LoginActivity the token may have changed.
		resetLogin();
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onStop() {
	}

	@Override
	public void onDestroy() {
	}

	/**
	 * Settings opens without the login check; personal data, both address books and the message
	 * centre require a token.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.data:
			openWithLogin(IntentUtils.getBtnClickOpenIntent(context(), PersonalDataActivity.class));
			break;
		case R.id.send:
			openAddress(AddressActivity.TYPE_SEND);
			break;
		case R.id.receive:
			openAddress(AddressActivity.TYPE_RECEIVE);
			break;
		case R.id.msg_center:
			openWithLogin(IntentUtils.getBtnClickOpenIntent(context(), MessageActivity.class));
			break;
		case R.id.set:
			startActivity(IntentUtils.getBtnClickOpenIntent(context(), SettingActivity.class));
			break;
		case R.id.login:
			jump2Login();
			break;
		default:
			break;
		}
	}

	/**
	 * One AddressActivity serves both books, and the KEY_TYPE extra tells it whether to show send
	 * or receive addresses.
	 */
	private void openAddress(String type) {
		Intent intent = IntentUtils.getBtnClickOpenIntent(context(), AddressActivity.class);
		intent.putExtra(AddressActivity.KEY_TYPE, type);
		openWithLogin(intent);
	}

	/**
	 * Opens the screen when logged in; without a token the user is sent to login first.
	 */
	private void openWithLogin(Intent intent) {
		if (isLogin()) {
			startActivity(intent);
		} else {
			jump2Login();
		}
	}

	private void jump2Login() {
		startActivity(IntentUtils.getBtnClickOpenIntent(context(), LoginActivity.class));
	}

	/** The login entry shows only while there is no token. */
	private void resetLogin() {
		// onResume calls this too, and loginBtn is still null if that happens before fillIn.
		if (loginBtn != null) {
			loginBtn.setVisibility(isLogin() ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * TextUtils.isEmpty is true for both null and "", so either counts as logged out.
	 */
	private boolean isLogin() {
		return !TextUtils.isEmpty(DataManager.getInstance().getToken());
	}
}
