/*
 * Drives the search tab of MainActivity and the screens it starts: keyword search by province and
 * city, search by area and company, and the favourite heart on result rows. pick taps a button on
 * main, sets up to three wheels in the popup by index and confirms, so a test must set main before
 * calling it. Result screens are opened from the intent main started, and rows waits until the
 * adapter holds the expected count, because results arrive from the stub server through the main
 * looper.
 */
package com.lorvavo.kdt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorvavo.kdt.courier.DataManager;

import kankan.wheel.widget.WheelView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Finding couriers and sites by city and keyword, by area and company, and following them. */
public class CourierSearchTest extends KdtTestCase {

	private MainActivity main;

	/** The heart of row i as the list binds it now. */
	private static int heart(ListView list, int i) {
		// Binds a new row on each call, so the heart reflects the adapter's current data rather
		// than a row built earlier.
		return image((ImageView) list.getAdapter().getView(i, null, list).findViewById(R.id.favourite));
	}

	/** Picks the given wheel items in the picker that the view with id opens, then OK. */
	private void pick(int id, int... items) {
		tap(main, id);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		// Items map to wheels by position: one item sets only the province, two also the city,
		// three also the area; wheels not given keep their current item.
		int[] wheels = { R.id.province, R.id.city, R.id.area };
		for (int i = 0; i < items.length; i++) {
			((WheelView) popup.getContentView().findViewById(wheels[i])).setCurrentItem(items[i]);
		}
		popup.getContentView().findViewById(R.id.ok_btn).performClick();
		assertFalse(popup.isShowing());
	}

	@Test
	public void aCityAndKeywordListTheMatchingCouriersAndSites() throws Exception {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		tap(main, R.id.search_btn);
		assertEquals("请选择省市", ShadowToast.getTextOfLatestToast());
		// Province 3 with city 1 shows its names; then picking only province 0 is enough for the
		// search to go out with cid 110100.
		pick(R.id.province_city_btn, 3, 1);
		assertEquals("广东省 深圳市", text(main.findViewById(R.id.search_area), R.id.province_city_btn));
		pick(R.id.province_city_btn, 0);
		// Search checks its inputs in order, city before keyword, and shows a toast for the first
		// one missing.
		tap(main, R.id.search_btn);
		assertEquals("请输入关键字", ShadowToast.getTextOfLatestToast());
		((EditText) main.findViewById(R.id.search_text)).setText("中关村");
		tap(main, R.id.search_btn);

		Intent search = shadowOf(main).getNextStartedActivity();
		assertEquals("110100", search.getStringExtra("cid"));
		SearchResultActivity result = open(SearchResultActivity.class, search);
		View[] rows = rows((ListView) result.findViewById(R.id.list), 2);
		assertEquals("顺丰海淀中关村站", text(rows[0], R.id.name));
		// A site row hides its heart, while a courier row shows the not-followed heart.
		assertEquals(View.INVISIBLE, rows[0].findViewById(R.id.favourite).getVisibility());
		assertEquals("王强", text(rows[1], R.id.name));
		assertEquals("(顺丰速运)", text(rows[1], R.id.company));
		assertEquals("中关村大街1-100号", text(rows[1], R.id.tv_scope));
		// The number is read from the first child of the row's phone container, which holds the
		// numbers as child views.
		assertEquals("13900000001", ((TextView) ((LinearLayout) rows[1].findViewById(R.id.phone_container)).getChildAt(0)).getText());
		assertEquals(R.drawable.ac_fav_no, image((ImageView) rows[1].findViewById(R.id.favourite)));

		// the tab keeps what was searched when it opens again
		tap(main, R.id.main_menu_gr);
		// Leaving the tab and coming back must rebuild it with the picked city and keyword.
		tap(main, R.id.main_menu_kd);
		assertEquals("北京市 北京市", text(main.findViewById(R.id.search_area), R.id.province_city_btn));
		assertEquals("中关村", text(main.findViewById(R.id.search_area), R.id.search_text));
	}

	@Test
	public void noMatchShowsTheHintAndThePicture() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchResultActivity.class);
		// This city has no match for the keyword on the stub server, so the list stays empty and
		// its background is the no-result picture.
		intent.putExtra("cid", "440300").putExtra("key", "中关村");
		SearchResultActivity result = open(SearchResultActivity.class, intent);
		ListView list = (ListView) result.findViewById(R.id.list);
		rows(list, 0);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("无搜索结果"));
		assertEquals(R.drawable.no_result, shadowOf(list.getBackground()).getCreatedFromResId());
	}

	@Test
	public void anAreaAndACompanyListThatCompanysSitesAndCouriersThere() throws Exception {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Switching to this mode shows the area panel; both buttons then check area before
		// company.
		tap(main, R.id.call_search_btn);
		assertEquals(View.VISIBLE, main.findViewById(R.id.search_site_area).getVisibility());
		tap(main, R.id.search_company);
		assertEquals("请选择区域", ShadowToast.getTextOfLatestToast());
		tap(main, R.id.search_site);
		assertEquals("选择区域", ShadowToast.getTextOfLatestToast());
		// Shanghai after Beijing: the city wheel stays at its first item, the areas still change
		pick(R.id.search_site_btn, 1);
		assertEquals("上海市/上海市/徐汇区", text(main.findViewById(R.id.search_site_area), R.id.search_site_btn));
		// Province 0, city 0 and area 3 give aid 110108, which goes to the company picker.
		pick(R.id.search_site_btn, 0, 0, 3);
		assertEquals("北京市/北京市/海淀区", text(main.findViewById(R.id.search_site_area), R.id.search_site_btn));
		tap(main, R.id.search_site);
		assertEquals("请选择快递公司", ShadowToast.getTextOfLatestToast());

		tap(main, R.id.search_company);
		Intent pickCompany = shadowOf(main).getNextStartedActivity();
		assertEquals("110108", pickCompany.getStringExtra("aid"));
		SiteCompanyPickerActivity picker = open(SiteCompanyPickerActivity.class, pickCompany);
		ListView companies = (ListView) picker.findViewById(R.id.list);
		View[] rows = rows(companies, 2);
		assertEquals("顺丰速运", text(rows[0], R.id.name));
		assertEquals("95554", text(rows[1], R.id.phone));
		companies.performItemClick(rows[1], 1, 1);
		assertTrue(picker.isFinishing());
		// Robolectric does not pass the picker's result back by itself, so it is handed to main
		// with the same request intent.
		shadowOf(main).receiveResult(pickCompany, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertEquals("圆通速递", text(main.findViewById(R.id.search_site_area), R.id.search_company));

		tap(main, R.id.search_site);
		SearchSiteResultActivity result = open(SearchSiteResultActivity.class, shadowOf(main).getNextStartedActivity());
		rows = rows((ListView) result.findViewById(R.id.list), 2);
		assertEquals("圆通海淀学院路站", text(rows[0], R.id.name));
		// The site row lists two numbers in its phone container.
		assertEquals(2, ((LinearLayout) rows[0].findViewById(R.id.phone_container)).getChildCount());
		assertEquals("李明", text(rows[1], R.id.name));
	}

	@Test
	public void anAreaWithoutSitesHasNoCompanies() throws Exception {
		// This area has no sites on the stub server, so the picker's list stays empty and a
		// no-data toast shows.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SiteCompanyPickerActivity.class).putExtra("aid", "440305");
		SiteCompanyPickerActivity picker = open(SiteCompanyPickerActivity.class, intent);
		rows((ListView) picker.findViewById(R.id.list), 0);
		assertEquals("暂无数据", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theHeartFollowsACourierWhoThenListsUnderFavourites() throws Exception {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		tap(main, R.id.call_favourite_btn);
		// Favourites without a login start LoginActivity and leave the search area showing.
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertEquals(View.VISIBLE, main.findViewById(R.id.search_area).getVisibility());

		login("13800000041", "pw");
		// The site result screen takes the area id under id and the company code under cid.
		Intent intent = new Intent(main, SearchSiteResultActivity.class).putExtra("id", "110108").putExtra("cid", "YTO");
		SearchSiteResultActivity result = open(SearchSiteResultActivity.class, intent);
		ListView list = (ListView) result.findViewById(R.id.list);
		// Row 1 is the courier; clicking its heart follows it, and the heart is read from a newly
		// bound row until the server's answer arrives.
		rows(list, 2)[1].findViewById(R.id.favourite).performClick();
		await(() -> heart(list, 1) == R.drawable.ac_fav_yes);
		assertEquals("[C2]", server.couriers.favourites.get(DataManager.getInstance().getUserId()).toString());

		tap(main, R.id.call_favourite_btn);
		ListView favourites = (ListView) main.findViewById(R.id.fav_list);
		assertEquals(View.VISIBLE, favourites.getVisibility());
		// The favourites list shows the followed courier with a filled heart; clicking it
		// unfollows and empties the server's set.
		ImageView heart = (ImageView) rows(favourites, 1)[0].findViewById(R.id.favourite);
		assertEquals(R.drawable.ac_fav_yes, image(heart));
		heart.performClick();
		await(() -> heart(favourites, 0) == R.drawable.ac_fav_no);
		assertEquals("[]", server.couriers.favourites.get(DataManager.getInstance().getUserId()).toString());
	}
}
