/*
 * Drives waybill tracking through MainActivity's search tab against the stub server's orders.
 * openSearchWithCompany builds main, checks the form's two validations and picks a company through
 * CompanyPickerActivity, whose result it hands back by hand. search then only retypes the number
 * and opens the result screen from the intent main starts. The tests cover entry order and the
 * sort toggle, a failed lookup retried after the server's order advances, and the search history
 * list with its reopen.
 */
package com.lorvavo.kdt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.lorvavo.kdt.courier.DataManager;
import com.lorvavo.kdt.courier.RequestToken;

import kdtserver.Orders.Order;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** Tracking a waybill from the search tab, the search history and the scanner. */
public class TrackingTest extends KdtTestCase {

	/**
	 * Set by openSearchWithCompany; search reads it, so a test must call openSearchWithCompany
	 * first.
	 */
	private MainActivity main;

	/** Opens the search tab and picks the company in row i of the company picker. */
	private void openSearchWithCompany(int i) throws Exception {
		// Builds a new MainActivity on each call, so each test starts with an empty form.
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		click(main.findViewById(R.id.main_menu_gr));
		// A search needs the number, then the company.
		click(main.findViewById(R.id.ok));
		// With no number, the field shows an error and nothing else is checked.
		assertEquals("请输入订单号", ((EditText) main.findViewById(R.id.order_id)).getError().toString());
		type(main, R.id.order_id, "SF1001");
		click(main.findViewById(R.id.ok));
		assertEquals("请选择公司", ShadowToast.getTextOfLatestToast());
		// With a number but no company there is only a toast: no screen is started.
		assertEquals(null, shadowOf(main).getNextStartedActivity());
		click(main.findViewById(R.id.company_picker));
		IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		// Robolectric records the started picker without running it, so the test builds it from
		// that intent. It then clicks row i and feeds the picker's result code and intent back to
		// main; only then does main show the company. The row must be among the first three rows.
		CompanyPickerActivity picker = open(CompanyPickerActivity.class, pick.intent);
		ListView companies = picker.findViewById(R.id.list);
		View[] rows = rows(companies, 3);
		companies.performItemClick(rows[i], i, i);
		shadowOf(main).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	/**
	 * Keeps the company chosen earlier and replaces only the number; it returns the result screen
	 * built from the intent main starts.
	 */
	private SearchOrderResultActivity search(String number) {
		type(main, R.id.order_id, number);
		click(main.findViewById(R.id.ok));
		return open(SearchOrderResultActivity.class, shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void aScannedWaybillListsItsEntriesNewestFirstAndTheSortFlipsThem() throws Exception {
		server.orders.track("SF", "SF1001", "2024-06-01 09:00", "顺丰速运 已收取快件");
		server.orders.track("SF", "SF1001", "2024-06-02 18:30", "已签收,签收人:张三");
		server.orders.track("SF", "SF1001", "2024-06-01 20:00", "快件已到达北京转运中心");
		// Same number under another company; it must not show, which is why exactly three rows are
		// expected for SF.
		server.orders.track("ZTO", "SF1001", "2024-06-03 08:00", "另一家公司的同号运单");
		openSearchWithCompany(0);
		assertEquals("顺丰速运", text(main, R.id.company_name));

		click(main.findViewById(R.id.scan));
		// scan returns the code from the scanner, which fills the number field; OK is then pressed
		// directly rather than through search.
		scan(main, "SF1001");
		assertEquals("SF1001", text(main, R.id.order_id));

		click(main.findViewById(R.id.ok));
		SearchOrderResultActivity result = open(SearchOrderResultActivity.class, shadowOf(main).getNextStartedActivity());
		assertEquals("运单号：SF1001", text(result, R.id.kid));
		assertEquals("顺丰速运", text(result, R.id.comapny));
		ListView log = result.findViewById(R.id.lv_log);
		View[] rows = rows(log, 3);
		// Newest first by time: 06-02 18:30, then 06-01 20:00, then 06-01 09:00.
		assertEquals("已签收,签收人:张三", text(rows[0], R.id.tv_log_content));
		assertEquals("2024-06-02 18:30", text(rows[0], R.id.tv_log_time));
		assertEquals("快件已到达北京转运中心", text(rows[1], R.id.tv_log_content));
		assertEquals(View.GONE, result.findViewById(R.id.retry).getVisibility());

		click(result.findViewById(R.id.ll_sort_btn));
		// After one press the oldest entry (06-01 09:00) is on top, with the label and arrow
		// shown; a second press restores the first order.
		assertEquals("顺丰速运 已收取快件", text(rows(log, 3)[0], R.id.tv_log_content));
		assertEquals("降序", text(result, R.id.tv_sort_label));
		assertEquals(R.drawable.down_point, image((ImageView) result.findViewById(R.id.iv_sort)));
		click(result.findViewById(R.id.ll_sort_btn));
		assertEquals("已签收,签收人:张三", text(rows(log, 3)[0], R.id.tv_log_content));
		assertEquals("升序", text(result, R.id.tv_sort_label));
		assertEquals(R.drawable.up_point, image((ImageView) result.findViewById(R.id.iv_sort)));
	}

	@Test
	public void aFailedSearchShowsTheReasonAndRetriesOnceTheOrderMovesOn() throws Exception {
		login("13800000001", "pw");
		// Logs in and places an order; the UPDATE_ORDER_MONADID request then gives it waybill
		// number SF2002 on the server.
		Order order = OrderTest.placeOrder(server, "");
		OrderTest.request(RequestToken.UPDATE_ORDER_MONADID, order.code, "SF2002", DataManager.getInstance().getToken());
		assertEquals("SF2002", order.barcode);
		// Opens the result screen directly with the cid, kid and cname extras that main itself
		// sends.
		SearchOrderResultActivity result = open(SearchOrderResultActivity.class,
				intent(SearchOrderResultActivity.class).putExtra("cid", "SF")
						.putExtra("kid", "SF2002").putExtra("cname", "顺丰速运"));
		// The answer arrives after the screen opens, so the test waits for the retry button
		// instead of checking at once.
		await(() -> result.findViewById(R.id.retry).getVisibility() == View.VISIBLE);
		assertEquals("暂无该运单的物流信息", ShadowToast.getTextOfLatestToast());

		// The courier answers and picks it up: each step is an entry of its waybill.
		server.orders.advance(order.code);
		// Two steps of the order become two entries; after retry the pickup step is listed first
		// and retry is hidden again.
		server.orders.advance(order.code);
		click(result.findViewById(R.id.retry));
		View[] rows = rows((ListView) result.findViewById(R.id.lv_log), 2);
		assertEquals("顺丰速运快递员王强已取件", text(rows[0], R.id.tv_log_content));
		assertEquals(View.GONE, result.findViewById(R.id.retry).getVisibility());
	}

	@Test
	public void eachSearchIsKeptNewestFirstAndReopens() throws Exception {
		openSearchWithCompany(1);
		search("YT1001");
		// The short sleeps give each search a later time, so the history order does not hang on
		// equal timestamps.
		Thread.sleep(5);
		search("YT2002");
		Thread.sleep(5);
		search("YT1001");
		click(main.findViewById(R.id.history));
		ListView history = main.findViewById(R.id.second_page);
		assertEquals(View.GONE, main.findViewById(R.id.first_page).getVisibility());
		// Three searches leave only two rows: the repeated YT1001 updates its own row and moves to
		// the top rather than adding a third.
		View[] rows = rows(history, 2);
		assertEquals("YT1001", text(rows[0], R.id.content));
		assertEquals("圆通速递", text(rows[0], R.id.cname));
		assertTrue(text(rows[0], R.id.time).startsWith("最后查询时间:"));
		assertEquals("YT2002", text(rows[1], R.id.content));

		// A history row reopens the result screen with its stored company code and number; row 1
		// of the picker is 圆通速递, code YTO.
		history.performItemClick(rows[1], 1, 1);
		Intent reopen = shadowOf(main).getNextStartedActivity();
		assertEquals(SearchOrderResultActivity.class.getName(), reopen.getComponent().getClassName());
		assertEquals("YTO", reopen.getStringExtra("cid"));
		assertEquals("YT2002", reopen.getStringExtra("kid"));

		// The form reopens with the last company and number.
		click(main.findViewById(R.id.main_menu_kd));
		click(main.findViewById(R.id.main_menu_gr));
		assertEquals("圆通速递", text(main, R.id.company_name));
		assertEquals("YT1001", text(main, R.id.order_id));
	}
}
