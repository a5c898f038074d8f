/*
 * Hosts the main screen, where a menu group switches one shared container between four page
 * objects and a create-order button starts OrderActivity. On start it silently logs in with the
 * credentials LoginActivity remembered and asks DataManager for an update check; both answers come
 * back through onRequestResult. Lifecycle and back events go to whichever page curFrag holds.
 * Results from OrderActivity (CREATE_ORDER) and LoginActivity (request code 2) decide which tab is
 * shown next. A static field keeps the latest instance for getInstens.
 */
package com.lorvavo.kdt;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import cn.sharesdk.framework.ShareSDK;

import com.lorvavo.app.IFragment;
import com.lorvavo.kdt.courier.DataManager;
import com.lorvavo.kdt.courier.RequestManager;
import com.lorvavo.kdt.courier.RequestToken;
import com.lorvavo.kdt.widget.CheckGroup;
import com.lorvavo.log.LogUtil;
import com.lorvavo.other.PhoneUtil;
import com.lorvavo.xdcommonapp.XDBaseActivity;

public class MainActivity extends XDBaseActivity implements RequestManager.OnGetDataResult {

	ViewGroup container;
	private AlertDialog update;
	/**
	 * Set in onCreate and returned by getInstens; it is null until the first onCreate.
	 */
	private static MainActivity instents;

	/**
	 * Compared as a string against the server's version in showUpdateDialog.
	 */
	public static final String VERSION = "A_1.0.1";
	public static final int SELECT_COURIER = 3;
	private Button creatOrderBtn;
	/**
	 * 创建订单时的请求码
	 */
	public static final int CREATE_ORDER = 1;

	KDFragment kdFrag;
	IFragment orderListFrag;
	IFragment grFrag;
	IFragment searchFrag;
	/**
	 * The page currently shown; every lifecycle forward and every checkView switch goes through
	 * it, so it must be set before onCreate returns.
	 */
	IFragment curFrag;
	CheckGroup menuGroup;
	/**
	 * Menu id of the last tab actually switched to; it starts at 0, so the first check of any tab
	 * passes the listener guard.
	 */
	int lastCheckedID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instents = this;
		setContentView(R.layout.activity_main);
		ShareSDK.initSDK(this);
		// Reads the preferences named after LoginActivity's simple name, using the same user,
		// password and imei keys it writes; auto-login runs only when both user and password are
		// non-empty.
		SharedPreferences sp = getSharedPreferences(
				LoginActivity.class.getSimpleName(), MODE_PRIVATE);
		String user = sp.getString("user", "");
		String pswd = sp.getString("password", "");
		if (!TextUtils.isEmpty(user) && !TextUtils.isEmpty(pswd)) {
			DataManager.getInstance().login(user, pswd,
					getImei(sp), this, new String(), new String());
		}

		creatOrderBtn = (Button) findViewById(R.id.btn_create_order);
		creatOrderBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(),
						OrderActivity.class);
				startActivityForResult(intent, CREATE_ORDER);

			}
		});
		container = (ViewGroup) findViewById(R.id.main_container);
		// All four pages share the one container, and only curFrag is resumed at a time.
		kdFrag = new KDFragment(container);
		grFrag = new GRFragment(container);
		searchFrag = new SearchOrder(container);
		orderListFrag = new OrderListFragment(container);
		curFrag = kdFrag;
		menuGroup = (CheckGroup) findViewById(R.id.menu_group);
		menuGroup.setOnCheckedChangeListener(new CheckGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CheckGroup group, int checkedId) {
				// Skips re-selecting the tab already shown, which also stops the check at the end
				// of checkView from switching a second time.
				if (lastCheckedID != checkedId) {
					checkView(checkedId);
				}

			}
		});
		menuGroup.check(R.id.main_menu_kd);

		DataManager.getInstance().checkUpdate(this);
	}

	// ================================ 菜单切换
	private void checkView(int checkedId) {
		switch (checkedId) {
		// The order list needs a token. Without one, LoginActivity opens with request code 2 and
		// lastCheckedID keeps the previous tab, which onActivityResult re-checks after a
		// successful login.
		case R.id.main_menu_xd:
			String token = DataManager.getInstance().getToken();
			if (TextUtils.isEmpty(token)) {
				LogUtil.w("未登录，开启登录界面");
				Intent intent = new Intent(this, LoginActivity.class);
				startActivityForResult(intent, 2);
				break;
			}
				// Each switch pauses the old page, refills the new one, makes it current and
				// resumes it; unlike the other tabs, this case leaves the create-order button as
				// it is.
				curFrag.onPause();
				orderListFrag.reFillIn();
				curFrag = orderListFrag;
				curFrag.onResume();
				lastCheckedID = checkedId;
			break;
		case R.id.main_menu_kd:
			hidenCreateOrder();
			curFrag.onPause();
			lastCheckedID = checkedId;
			kdFrag.reFillIn();
			curFrag = kdFrag;
			curFrag.onResume();
			// Leaving for any other tab destroys the order list page; it is refilled with reFillIn
			// when the order tab is chosen again.
			orderListFrag.onDestroy();
			break;
		case R.id.main_menu_gr:
			hidenCreateOrder();
			curFrag.onPause();
			lastCheckedID = checkedId;
			curFrag = searchFrag;
			searchFrag.reFillIn();
			curFrag.onResume();
			orderListFrag.onDestroy();
			break;
		case R.id.main_menu_sz:
			hidenCreateOrder();
			curFrag.onPause();
			grFrag.reFillIn();
			curFrag = grFrag;
			curFrag.onResume();
			lastCheckedID = checkedId;
			orderListFrag.onDestroy();
			break;

		default:
			creatOrderBtn.setVisibility(View.GONE);
			break;
		}
		// Keeps the menu in step when a switch is made from code, such as from onActivityResult.
		menuGroup.check(checkedId);
	}

	private String getImei(SharedPreferences sp) {
		String imei = sp.getString("imei", "");
		if (TextUtils.isEmpty(imei)) {
			imei = PhoneUtil
					.getDeviceId((TelephonyManager) getSystemService(TELEPHONY_SERVICE));
			// Uses the same caching as LoginActivity.getImei, but against the preferences passed
			// in.
			sp.edit().putString("imei", imei).commit();
		}
		return imei;
	}

	@Override
	protected void onResume() {
		super.onResume();
		curFrag.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		curFrag.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		curFrag.onStop();
		hidenCreateOrder();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		curFrag.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// The current page gets the back press first; only when it does not consume it is ShareSDK
		// stopped and the activity closed.
		if (!curFrag.onBackPressed()) {
			ShareSDK.stopSDK(this);
			super.onBackPressed();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The current page sees every result before the request codes below are handled.
		curFrag.onResult(requestCode, resultCode, data);
		LogUtil.e("创建返回");
		switch (requestCode) {
		case CREATE_ORDER:
			if (data != null) {
				boolean success = data.getBooleanExtra("success", false);
				if (success) {
					LogUtil.e("创建成功");
					OrderListFragment oFragment = (OrderListFragment) orderListFrag;
					oFragment.refresh();
					// After a created order, the list is refreshed and the order tab shown;
					// checkView still sends the user to login if no token is held.
					checkView(R.id.main_menu_xd);
				} else {
					LogUtil.e("创建失败");
					// A failed creation can name a menu id in the "action" extra. A value of 0
					// means stay put; any other id switches to that tab and selects the
					// nearby-call control in kdFrag.
					int action = data.getIntExtra("action", 0);
					if (action != 0) {
						checkView(action);
						kdFrag.setCurrent(R.id.call_near_btn);
					}
				}
			}
			break;
		case 2:
			if (data != null) {
				boolean success = data.getBooleanExtra("success", false);
				if (success) {
					// Re-checks the tab that was showing before the login prompt.
					menuGroup.check(lastCheckedID);
				}
			}
			break;

		default:
			break;
		}

	}

	@Override
	public void onRequestResult(RequestToken requestToken, int resultCode,
			Object data) {
		if (RequestToken.CHECK_UPDATE.equals(requestToken)) {
			if (RESULT_OK == resultCode) {
				// For CHECK_UPDATE, data is an Intent carrying the version, desc, date and url
				// extras.
				Intent i = (Intent) data;
				showUpdateDialog(i.getStringExtra("version"),
						i.getStringExtra("desc"), i.getStringExtra("date"),
						i.getStringExtra("url"));
			}
		} else if (RequestToken.LOGIN.equals(requestToken)) {
			if (resultCode == RESULT_OK) {
				LogUtil.i("登录成功");
				KDTApplication application = (KDTApplication) getApplication();
				// A successful silent login registers the user id with the application for push.
				application.setJPushUid(DataManager.getInstance().getUserId());
			} else {
				LogUtil.i("登录失败");
			}
		}

	}

	private void showUpdateDialog(String version, String desc, String time,
			final String url) {
		// The comparison goes character by character, so "A_1.0.1" against "A_1.0.2" is negative
		// and the dialog appears; an equal version shows nothing.
		if (MainActivity.VERSION.compareTo(version) < 0) {
			// The dialog is built only once, so a later check reuses the first version text and
			// download url.
			if (update == null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("检查到新版本" + version);
				builder.setMessage(time + "\n" + desc);
				builder.setPositiveButton("下载",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Opens the url in whatever app handles ACTION_VIEW for it.
								Intent i = new Intent(Intent.ACTION_VIEW);
								i.setData(Uri.parse(url));
								startActivity(i);
							}
						});
				builder.setNegativeButton("取消", null);
				update = builder.create();
			}
			update.show();
		}
	}

	public void showCreateOrder() {
		creatOrderBtn.setVisibility(View.VISIBLE);
	}

	public void hidenCreateOrder() {
		creatOrderBtn.setVisibility(View.GONE);
	}

	public static MainActivity getInstens() {
		return instents;
	}

}
