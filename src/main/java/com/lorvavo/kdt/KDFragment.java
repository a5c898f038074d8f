/*
 * Builds the courier tab, where a radio group switches between three views held in tab: area
 * search, site search and the favourites list. Area and site searches check their inputs, save
 * them to the "search" preferences (restored in fillIn) and open a results activity. A company
 * pick comes back through onResult. Favourite couriers are loaded through DataManager, which
 * replies through onRequestResult. Only logged-in users can open the favourites view.
 */
package com.lorvavo.kdt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.lorvavo.app.IFragment;
import com.lorvavo.app.IntentUtils;
import com.lorvavo.kdt.courier.CourierAdapter;
import com.lorvavo.kdt.courier.DataManager;
import com.lorvavo.kdt.courier.RequestManager;
import com.lorvavo.kdt.courier.RequestToken;
import com.lorvavo.kdt.widget.ProvinceAreaPickerWindow;
import com.lorvavo.kdt.widget.ProvincePickerWindow;
import com.lorvavo.kdt.widget.PullToRefreshListView;
import com.lorvavo.xdcommonapp.XDBaseActivity;

import java.util.List;

public class KDFragment extends IFragment implements RequestManager.OnGetDataResult {

	/**
	 * Used as index 1 in tab (searchSiteArea) and as the request code for the company picker that
	 * onResult checks.
	 */
	private static final int SEARCH_AREA = 1;
	/**
	 * Index 2 in tab, the favourites list.
	 */
	private static final int FAV_LIST = 2;

	KLocationListener listener = new KLocationListener();
	private EditText search;
	private TextView provinceBtn;
	private PullToRefreshListView nearLv;

	LocationManager loctionManager = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);

	ListView favList;

	private ProvincePickerWindow provincePicker;

	private RadioGroup group;

	private Button searchBtn;
	ViewGroup searchArea;
	ViewGroup searchSiteArea;
	private Toast toast;
	private CourierAdapter nearAdapter;
	private CourierAdapter favAdapter;
	/**
	 * Static coordinates stay at -1 until KLocationListener receives a location it accepts.
	 */
	public static double lon = -1;
	public static double lat = -1;
	private String cid;
	private String companyId;
	private String companyName;

	/**
	 * Index 0 in tab, which is searchArea.
	 */
	private static final int NEAR_LIST = 0;
	/**
	 * Indexed by curPosition; setCurrent hides one entry and shows one, so at most one of the
	 * three areas is visible after each switch.
	 */
	private View[] tab;
	private int curId = R.id.call_near_btn;
	private int curPosition;

	private TextView searchCompTV;
	private TextView searchSiteTV;
	/**
	 * Holds the last inputs: cid, name and key from the area search, plus company_id,
	 * company_name, site_id and site_name from the site search.
	 */
	private SharedPreferences sp = context().getSharedPreferences("search", Context.MODE_PRIVATE);
	private String siteId;
	protected String siteName;
	private ProvinceAreaPickerWindow areaWindow;

	public KDFragment(ViewGroup parent) {
		super(parent, R.layout.fragment_jkd);
	}

	@Override
	protected void fillIn(ViewGroup parent) {
		search = (EditText) id(R.id.search_text);

		searchSiteArea = (ViewGroup) id(R.id.search_site_area);
		searchSiteTV = (TextView) id(R.id.search_site_btn);
		searchSiteTV.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showSitePicker();
			}
		});
		searchCompTV = (TextView) id(R.id.search_company);
		searchCompTV.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A company can only be picked after an area is chosen, because the area id is
				// passed to the picker as "aid".
				if (TextUtils.isEmpty(siteId)) {
					showToast("请选择区域");
					return;
				}
				Intent i = IntentUtils.getBtnClickOpenIntent(context(), SiteCompanyPickerActivity.class);
				i.putExtra("aid", siteId);
				((Activity) context()).startActivityForResult(i, SEARCH_AREA);
			}
		});
		id(R.id.search_site).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				searchSite();
			}
		});
		nearLv = new PullToRefreshListView(context());
		nearLv.setonRefreshListener(new PullToRefreshListView.OnPullDownRefreshListener() {

			@Override
			public void onRefresh() {
			}
		});
		favList = (ListView) id(R.id.fav_list);
		searchBtn = (Button) id(R.id.search_btn);
		searchBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				findCourierByArea();
			}
		});
		provinceBtn = (TextView) id(R.id.province_city_btn);
		provinceBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showProvincePicker();
			}
		});
		searchArea = (ViewGroup) id(R.id.search_area);
		tab = new View[] { searchArea, searchSiteArea, favList };
		group = (RadioGroup) id(R.id.radio_group);
		// curPosition must be set before the group fires its listener, because setCurrent first
		// hides tab[curPosition].
		curPosition = NEAR_LIST;
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
				setCurrent(checkedId);
			}
		});
		nearLv.setAdapter(nearAdapter);
		favList.setAdapter(favAdapter);
		// Checking the initial button through the listener set above runs setCurrent, so the
		// starting tab is shown through the same path as a user tap.
		group.check(curId);
		// Restores the saved inputs; each value falls back to an empty string when nothing has
		// been saved.
		showSearchHistory();
	}

	public void setCurrent(int checkedId) {
		// The current area is hidden first and the area chosen below is shown at the end; if
		// curPosition does not change (default case or no token), the same area is shown again.
		tab[curPosition].setVisibility(View.GONE);
		switch (checkedId) {
		case R.id.call_near_btn:
			curId = checkedId;
			curPosition = NEAR_LIST;
			group.check(curId);
			break;
		case R.id.call_search_btn:
			curId = checkedId;
			curPosition = SEARCH_AREA;
			group.check(curId);
			break;
		case R.id.call_favourite_btn:
			String token = getToken();
			// Without a token the login screen opens and the previous button is checked again, so
			// the favourites tab is not left selected and curPosition stays as it was.
			if (TextUtils.isEmpty(token)) {
				startActivity(IntentUtils.getBtnClickOpenIntent(context(), LoginActivity.class));
				group.check(curId);
				break;
			}
			curId = checkedId;
			curPosition = FAV_LIST;
			// The list fills in later, when onRequestResult receives FAV_COURIER.
			getFavouriteCourier();
			break;
		default:
			break;
		}
		tab[curPosition].setVisibility(View.VISIBLE);
	}

	private void showSearchHistory() {
		cid = sp.getString("cid", "");
		provinceBtn.setText(sp.getString("name", ""));
		search.setText(sp.getString("key", ""));
		companyId = sp.getString("company_id", "");
		companyName = sp.getString("company_name", "");
		searchCompTV.setText(companyName);
		siteId = sp.getString("site_id", "");
		siteName = sp.getString("site_name", "");
		searchSiteTV.setText(siteName);
	}

	private void showProvincePicker() {
		InputMethodManager inputMethodManager = (InputMethodManager) context().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (inputMethodManager.isAcceptingText()) { // 隐藏软键盘
			// Hiding the keyboard needs a focused view's window token; with no focus, this step is
			// skipped.
			if (((Activity) context()).getCurrentFocus() != null) {
				inputMethodManager.hideSoftInputFromWindow(((Activity) context()).getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
		// The picker is created once and reused, so its dismiss listener is attached only once.
		if (provincePicker == null) {
			provincePicker = new ProvincePickerWindow(findDecorView());
			provincePicker.setOnDismissListener(new PopupWindow.OnDismissListener() {

				@Override
				public void onDismiss() {
					// Only a confirmed pick changes cid and the label, for example province "A"
					// and city "B" give the label "A B"; a dismiss without OK keeps the previous
					// choice.
					if (provincePicker.isOkClicked()) {
						cid = Integer.toString(provincePicker.getCity().id);
						provinceBtn.setText(provincePicker.getProvince().name + " " + provincePicker.getCity().name);
					}
				}
			});
		}
		provincePicker.show();
	}

	private View findDecorView() {
		View v = content();
		ViewParent parent = v.getParent();

		// Climbs the parent chain until the parent is not a View, returning the topmost View that
		// holds the content, which the province picker uses as its anchor.
		while (parent != null && parent instanceof View) {
			v = (View) parent;
			parent = v.getParent();
		}

		return v;
	}

	@Override
	public boolean onBackPressed() {
		boolean ret;
		// Back is consumed only to close the province picker; otherwise the parent class decides.
		if (provincePicker != null && provincePicker.isShowing()) {
			provincePicker.dismiss();
			ret = true;
		} else {
			ret = super.onBackPressed();
		}
		return ret;
	}

	private void findCourierByGPS() {
		findCourierByGPS(true);
	}

	private void findCourierByGPS(boolean needToast) {
	}

	private void findCourierByArea() {
		Intent i = IntentUtils.getBtnClickOpenIntent(context(), SearchResultActivity.class);
		String key = search.getText().toString();

		// The city is checked before the keyword, so with both missing only the province message
		// appears.
		if (TextUtils.isEmpty(cid)) {
			Toast.makeText(context(), "请选择省市", Toast.LENGTH_LONG).show();
			return;
		} else if (TextUtils.isEmpty(key)) {
			Toast.makeText(context(), "请输入关键字", Toast.LENGTH_LONG).show();
			return;
		}
		i.putExtra("key", key);
		i.putExtra("cid", cid);

		SharedPreferences.Editor edi = sp.edit();
		edi.putString("cid", cid);
		edi.putString("key", key);
		// The saved name is the button label, so the restored label matches what the user last
		// saw.
		edi.putString("name", provinceBtn.getText().toString());
		edi.commit();

		context().startActivity(i);
	}

	private void getFavouriteCourier() {
		String token = getToken();
		DataManager.getInstance().requestForResult(RequestToken.FAV_COURIER, this, RequestToken.FAV_COURIER.makeRequestParam(token));
	}

	private String getToken() {
		return DataManager.getInstance().getToken();
	}

	/**
	 * A single Toast is reused, so a new message replaces the text on screen instead of queuing
	 * behind the old one.
	 */
	private void showToast(String msg) {
		if (toast == null) {
			toast = Toast.makeText(context(), msg, Toast.LENGTH_SHORT);
		}
		toast.setText(msg);
		toast.show();
	}

	@Override
	public void onRequestResult(RequestToken requestCode, int resultCode, Object data) {
		if (RequestToken.FIND_BY_GPS.equals(requestCode)) { // GPS
			if (resultCode == Activity.RESULT_OK) {
				// On success data must be a List; on failure data is shown as text, so it must be
				// non-null.
				nearAdapter = new CourierAdapter((XDBaseActivity) context(), (List) data);
				nearLv.setAdapter(nearAdapter);
				nearLv.setOnItemClickListener(nearAdapter);
			} else {
				showToast(data.toString());
			}
			// The pull-to-refresh indicator is stopped for success and failure alike.
			nearLv.onRefreshComplete();
		} else if (RequestToken.FAV_COURIER.equals(requestCode)) { // Fav
			if (resultCode == Activity.RESULT_OK) {
				favAdapter = new CourierAdapter((XDBaseActivity) context(), (List) data);
				favList.setAdapter(favAdapter);
				favList.setOnItemClickListener(favAdapter);
			} else {
				showToast(data.toString());
			}
		}
	}

	@Override
	public void onResume() {
		// Favourites are fetched again on every resume while a token exists; without a token
		// nothing is requested.
		if (!TextUtils.isEmpty(DataManager.getInstance().getToken())) { // 登陆用户
			getFavouriteCourier();
		}

	}

	@Override
	public void onPause() {

	}

	@Override
	public void onDestroy() {

	}

	@Override
	public void onStop() {

	}

	@Override
	public void onResult(int requestCode, int resultCode, Intent data) {
		// Only the company picker's OK result is handled; it carries the company in the "id" and
		// "name" extras.
		if (requestCode == SEARCH_AREA && resultCode == Activity.RESULT_OK) {
			companyId = data.getStringExtra("id");
			companyName = data.getStringExtra("name");
			searchCompTV.setText(companyName);
		}
	}

	private void showSitePicker() {

		InputMethodManager inputMethodManager = (InputMethodManager) context().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (inputMethodManager.isAcceptingText()) { // 隐藏软键盘
			if (((Activity) context()).getCurrentFocus() != null) {
				inputMethodManager.hideSoftInputFromWindow(((Activity) context()).getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}

		// Like the province picker, the area window is built once, anchored on content(), and
		// reused.
		if (areaWindow == null) {
			areaWindow = new ProvinceAreaPickerWindow(content());
			areaWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

				@Override
				public void onDismiss() {
					if (areaWindow.isOkClicked()) {
						siteName = areaWindow.toDisplayString();
						searchSiteTV.setText(siteName);
						// The area id is stored as a decimal string so that the TextUtils.isEmpty
						// checks and the saved preferences can use it.
						siteId = Integer.toString(areaWindow.getArea().id);
					}
				}
			});
		}
		areaWindow.show();
	}

	private void searchSite() {
		// The area is checked before the company, matching the order in which the user must choose
		// them.
		if (TextUtils.isEmpty(siteId)) {
			showToast("选择区域");
			return;
		} else if (TextUtils.isEmpty(companyId)) {
			showToast("请选择快递公司");
			return;
		}
		SharedPreferences.Editor editor = sp.edit();

		editor.putString("company_id", companyId);
		editor.putString("company_name", companyName);
		editor.putString("site_id", siteId);
		editor.putString("site_name", siteName);
		editor.commit();

		Intent intent = IntentUtils.getBtnClickOpenIntent(context(), SearchSiteResultActivity.class);
		// Here "cid" carries the company id, while the area search uses the same key for the city
		// id.
		intent.putExtra("cid", companyId);
		intent.putExtra("id", siteId);
		startActivity(intent);

	}

	private class KLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			// Location types 163 through 167 inclusive are treated as failures: the refresh ends
			// and lon and lat keep their old values; any other type stores the coordinates and
			// starts the GPS lookup.
			if (location.getLocType() >= 163 && location.getLocType() <= 167) { // 错误error码
				Toast.makeText(context(), "获取位置信息失败", Toast.LENGTH_SHORT).show();
				nearLv.onRefreshComplete();
			} else {
				lon = location.getLongitude();
				lat = location.getLatitude();
				KDFragment.this.findCourierByGPS();
			}
		}

		@Override
		public void onReceivePoi(BDLocation location) {
		}

	}

}
