/*
 * Drives ordering end to end: creating an order across OrderActivity's three pages, paging,
 * refreshing and cancelling in MainActivity's order list, and the detail and comment screens. The
 * static helpers are shared with OrderRulesTest: pickArea fills an area with the picker's
 * defaults, placeOrder and request send requests straight through DataManager, and pull and
 * scrollToEnd feed touch and scroll events to PullToRefreshListView. The server state the tests
 * set up or inspect, such as orders, favourites and addresses, lives on the server object from
 * KdtTestCase. Answers arrive asynchronously, so results are awaited rather than read at once.
 */
package com.lorvavo.kdt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;

import com.lorvavo.kdt.bean.CommentDetail;
import com.lorvavo.kdt.bean.Page;
import com.lorvavo.kdt.courier.Address;
import com.lorvavo.kdt.courier.City;
import com.lorvavo.kdt.courier.DataManager;
import com.lorvavo.kdt.courier.RequestToken;
import com.lorvavo.kdt.net.XMLResponse;
import com.lorvavo.kdt.widget.PullToRefreshListView;

import java.util.Arrays;
import java.util.LinkedHashSet;

import kdtserver.Accounts.Account;
import kdtserver.KdtServer;
import kdtserver.Orders.Order;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** Ordering a pickup, my orders, an order's detail and its comment. */
public class OrderTest extends KdtTestCase {

	/** Opens the area picker of an order page and takes its first province's middle city and area. */
	static void pickArea(View page) {
		click(page.findViewById(R.id.area_btn));
		// Confirming the latest popup window without changing anything keeps the picker's
		// preselected province, city and area.
		click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.ok_btn));
	}

	/** Places an order with courier C1 through TAKE_ORDER, as the order screen sends it. */
	static Order placeOrder(KdtServer server, String note) throws Exception {
		// The values follow the order screen's request: receiver name, phone, province, city and
		// area codes and address; package type and note; the same fields for the sender; then
		// courier C1 and the token. -1 is the success code.
		assertEquals(-1, request(RequestToken.TAKE_ORDER, "张三", "13911112222", 110000, 110100, 110105, "建国路1号", "P", note, "李四", "13800000009",
				310000, 310100, 310104, "漕溪北路2号", "C1", DataManager.getInstance().getToken())[0]);
		// The new order is the last one the server holds, and callers keep this object to watch
		// its fields change, such as barcode or status.
		return server.orders.all.get(server.orders.all.size() - 1);
	}

	/** The result of one request sent with the app's DataManager: {resultCode, result}. */
	static Object[] request(RequestToken token, Object... values) throws Exception {
		// A two-slot array is used because the lambda can only capture effectively final locals;
		// answer[0] stays null until the listener runs, and await polls for it.
		Object[] answer = new Object[2];
		DataManager.getInstance().requestForResult(token, (t, code, result) -> {
			answer[0] = code;
			answer[1] = result;
		}, token.makeRequestParam(values));
		await(() -> answer[0] != null);
		return answer;
	}

	/** Drags the list down to its top, then on far enough to refresh it. */
	private static void pull(PullToRefreshListView list) {
		// Selecting the first row and laying the list out puts it at its top, which is where a
		// pull starts. The moves then carry the finger from y=10 down to y=800, and the assertion
		// checks that the list did not scroll instead; ACTION_UP releases the pull.
		list.setSelection(0);
		layout(list);
		long t = SystemClock.uptimeMillis();
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y : new int[] { 200, 210, 400, 800 }) {
			list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		assertEquals(0, list.getFirstVisiblePosition());
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 800, 0));
	}

	/** Scrolls the list to its end, which asks for the next page. */
	private static void scrollToEnd(PullToRefreshListView list) {
		// Selecting the last row and laying out makes the last item visible; reporting an idle
		// scroll state is what makes the list ask for the next page.
		list.setSelection(list.getCount() - 1);
		layout(list);
		list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	@Test
	public void theCreateButtonOrdersFromAFollowedCourierAndTheDetailShowsAllThatWasTyped() throws Exception {
		login("13800000001", "pw");
		Account me = server.accounts.byPhone("13800000001");
		server.couriers.favourites.put(me.userId, new LinkedHashSet<String>(Arrays.asList("C3", "C1")));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		click(main.findViewById(R.id.main_menu_xd));
		click(main.findViewById(R.id.btn_create_order));
		IntentForResult create = shadowOf(main).getNextStartedActivityForResult();
		OrderActivity order = open(OrderActivity.class, create.intent);

		// No courier came along: pick one of the followed who take orders (C3 doesn't).
		IntentForResult select = shadowOf(order).getNextStartedActivityForResult();
		SelectCourierActivity selector = open(SelectCourierActivity.class, select.intent);
		ListView favourites = selector.findViewById(R.id.fav_list);
		// C3 and C1 are both followed, but C3 takes no orders, so the picker lists exactly one
		// row, C1, and clicking row 0 picks it.
		View[] couriers = rows(favourites, 1);
		favourites.performItemClick(couriers[0], 0, 0);
		// Robolectric does not deliver results, so the picker's result is handed to the order
		// screen by hand.
		shadowOf(order).receiveResult(select.intent, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());

		View first = order.findViewById(R.id.first_page);
		type(first, R.id.name, "张三");
		type(first, R.id.phone, "13911112222");
		pickArea(first);
		assertEquals("北京市/北京市/朝阳区", text(first, R.id.area_btn));
		type(first, R.id.address, "建国路1号");
		// The file package type shows as "文件" in the detail later, and the save-receiver box makes
		// the receiver go to the address book, which is checked after submitting.
		click(first.findViewById(R.id.package_type_file));
		type(first, R.id.note, "下午三点后上门");
		click(first.findViewById(R.id.cb_save_receiver));
		click(first, "下一步");

		// The sender comes from the address book.
		View second = order.findViewById(R.id.second_page);
		assertEquals(View.VISIBLE, second.getVisibility());
		click(order.findViewById(R.id.import_btn));
		// The import button asks AddressActivity to pick a sender address; the test answers with
		// its own Address instead of opening that screen.
		IntentForResult pick = shadowOf(order).getNextStartedActivityForResult();
		assertEquals(AddressActivity.PICK, pick.intent.getAction());
		assertEquals("sender", pick.intent.getStringExtra("address_type"));
		Address sender = new Address();
		sender.name = "李四";
		sender.phone = "13800000009";
		sender.detailAddress = "漕溪北路2号";
		sender.province = new City(310000, "上海市");
		sender.city = new City(310100, "上海市");
		sender.area = new City(310104, "徐汇区");
		shadowOf(order).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("address", sender));
		assertEquals("上海市/上海市/徐汇区", text(second, R.id.area_btn));
		click(second, "提交订单");

		View result = order.findViewById(R.id.third_page);
		// Submitting is answered asynchronously; the third page then shows the note, the sender
		// area and the courier's name.
		await(() -> result.getVisibility() == View.VISIBLE);
		assertEquals("您订单已提交,快递员将主动联系您!", ShadowToast.getTextOfLatestToast());
		assertEquals("下午三点后上门", text(result, R.id.result_note));
		assertEquals("上海市/上海市/徐汇区", text(result, R.id.result_send_area));
		assertEquals("王强", text(result, R.id.result_courier_name));
		// Saving the receiver completes separately from the order, so the address count is
		// awaited.
		await(() -> server.addresses.of(me.userId).size() == 1);
		assertEquals("张三", server.addresses.of(me.userId).get(0).name);

		// Back: MainActivity shows my orders, holding the new one.
		click(order.findViewById(R.id.btn_back));
		// Leaving the result page reports success in the result intent, and once MainActivity
		// receives it, its order list holds the new order.
		assertTrue(shadowOf(order).getResultIntent().getBooleanExtra("success", false));
		shadowOf(main).receiveResult(create.intent, shadowOf(order).getResultCode(), shadowOf(order).getResultIntent());
		View[] orders = rows((ListView) main.findViewById(R.id.lv_order), 1);
		String code = text(orders[0], R.id.tv_order);

		OrderDetailActivity detail = open(OrderDetailActivity.class,
				new Intent(main, OrderDetailActivity.class).putExtra("id", Long.parseLong(code)));
		// The detail loads asynchronously, and a non-empty state text marks that its fields are
		// filled; the courier's name is then shown with the company in parentheses.
		await(() -> text(detail, R.id.result_state).length() > 0);
		assertEquals("下午三点后上门", text(detail, R.id.result_note));
		assertEquals("文件", text(detail, R.id.result_package_type));
		assertEquals("北京市/北京市/朝阳区", text(detail, R.id.result_receive_area));
		assertEquals("上海市/上海市/徐汇区", text(detail, R.id.result_send_area));
		assertEquals("王强(顺丰速运)", text(detail, R.id.result_courier_name));
	}

	@Test
	public void myOrdersLoadByPagesRefreshCancelAndOpen() throws Exception {
		login("13800000001", "pw");
		// The twelve orders get codes 20001 to 20012. Advancing 20012 once, 20011 twice and 20010
		// three times makes the newest-first first page read answered, picked up, received, then
		// submitted for 20009.
		for (int i = 0; i < 12; i++) {
			placeOrder(server, "第" + i + "单");
		}
		server.orders.advance("20012");
		server.orders.advance("20011");
		server.orders.advance("20011");
		for (int i = 0; i < 3; i++) {
			server.orders.advance("20010");
		}
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		click(main.findViewById(R.id.main_menu_xd));
		PullToRefreshListView list = main.findViewById(R.id.lv_order);
		View[] rows = rows(list, 10);
		assertEquals("20012", text(rows[0], R.id.tv_order));
		assertEquals("已应答", text(rows[0], R.id.state));
		assertEquals("已取件", text(rows[1], R.id.state));
		assertEquals("已收件", text(rows[2], R.id.state));
		assertEquals("已提交", text(rows[3], R.id.state));
		assertEquals("(顺丰速运)", text(rows[3], R.id.courier_company));
		assertEquals("张三", text(rows[3], R.id.name));
		// An answered order can no longer be cancelled, so its cancel button is invisible.
		assertEquals(View.INVISIBLE, rows[0].findViewById(R.id.cancel_order).getVisibility());

		// Scrolled to the end: the next page (2 more of 12).
		scrollToEnd(list);
		// A page holds 10 rows, so the second page adds the remaining 2 and the oldest order,
		// 20001, ends the list.
		rows = rows(list, 12);
		assertEquals("20001", text(rows[11], R.id.tv_order));

		// Cancel the submitted 20009.
		click(rows[3].findViewById(R.id.cancel_order));
		// The row shows cancelled at once, while the server's cancel value 6 arrives
		// asynchronously.
		assertEquals("已取消", text(rows[3], R.id.state));
		await(() -> server.orders.byCode("20009").cancel == 6);
		// Shown again, it stays cancelled.
		await(() -> "已取消".equals(text(rows(list, 12)[3], R.id.state)));
		// The courier took 20008 meanwhile: its cancel is refused, and the reason shown.
		server.orders.advance("20008");
		click(rows[4].findViewById(R.id.cancel_order));
		await(() -> "订单当前状态不允许此操作".equals(ShadowToast.getTextOfLatestToast()));

		// Pulled down: a new order shows first, the first page again.
		placeOrder(server, "新单");
		pull(list);
		// After the pull the list holds only the first page again, 20013 down to 20004, so 20009
		// is now rows[4].
		rows = rows(list, 10);
		assertEquals("20013", text(rows[0], R.id.tv_order));
		assertEquals("已取消", text(rows[4], R.id.state));

		// List positions run one ahead of rows, so rows[4] is position 5, and the click opens the
		// detail with the id 20009.
		list.performItemClick(rows[4], 5, list.getAdapter().getItemId(5));
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(OrderDetailActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(20009L, open.getLongExtra("id", -1));

		// Pulled down while the next page loads: the first page again, not the next one alone.
		placeOrder(server, "又一单");
		scrollToEnd(list);
		pull(list);
		await(() -> "20014".equals(text(rows(list, 10)[0], R.id.tv_order)));

		// A refused list shows the server's reason.
		server.on("ORDER_LIST", request -> KdtServer.Answer.fail(XMLResponse.BAD_TOKEN, ""));
		// From here every list request fails with BAD_TOKEN, and the toast shows XMLResponse's
		// reason phrase for that code.
		pull(list);
		await(() -> XMLResponse.getReasonPhrase(XMLResponse.BAD_TOKEN).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void theDetailSavesScansAndTracksTheWaybillNumber() throws Exception {
		login("13800000001", "pw");
		Order placed = placeOrder(server, "易碎");
		OrderDetailActivity detail = open(OrderDetailActivity.class,
				intent(OrderDetailActivity.class).putExtra("id", Long.parseLong(placed.code)));
		await(() -> text(detail, R.id.result_state).length() > 0);
		assertEquals("13900000001", text(detail, R.id.result_courier_phone));
		// For a submitted order the waybill input is shown and commenting is not offered.
		assertEquals(View.VISIBLE, detail.findViewById(R.id.input_area).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.add_comment).getVisibility());

		click(root(detail), "扫一扫");
		scan(detail, "SF1001");
		assertEquals("SF1001", text(detail, R.id.order_id_input));

		click(root(detail), "保存运单号");
		await(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
		// Saving writes the number onto the server's order object that placeOrder returned.
		assertEquals("SF1001", placed.barcode);

		click(detail.findViewById(R.id.track_btn));
		Intent track = shadowOf(detail).getNextStartedActivity();
		assertEquals(SearchOrderResultActivity.class.getName(), track.getComponent().getClassName());
		// Tracking opens the search result screen with cid and kid extras, kid being the saved
		// number.
		assertEquals("SF", track.getStringExtra("cid"));
		assertEquals("SF1001", track.getStringExtra("kid"));
	}

	@Test
	public void aReceivedOrderIsCommentedThenTheCommentChanged() throws Exception {
		login("13800000001", "pw");
		Order placed = placeOrder(server, "");
		// Three advances make the order received, the state in which commenting is offered.
		for (int i = 0; i < 3; i++) {
			server.orders.advance(placed.code);
		}
		Intent intent = intent(OrderDetailActivity.class).putExtra("id", Long.parseLong(placed.code));
		OrderDetailActivity detail = open(OrderDetailActivity.class, intent);
		await(() -> detail.findViewById(R.id.add_comment).getVisibility() == View.VISIBLE);
		assertEquals("已收件", text(detail, R.id.result_state));
		assertEquals("添加评论", text(detail, R.id.add_comment));
		assertEquals(View.GONE, detail.findViewById(R.id.ll_comment_container).getVisibility());

		click(detail.findViewById(R.id.add_comment));
		CommentOrderActivity comment = open(CommentOrderActivity.class, shadowOf(detail).getNextStartedActivity());
		((RatingBar) comment.findViewById(R.id.time_rate)).setRating(4);
		((RatingBar) comment.findViewById(R.id.atti_rate)).setRating(3);
		// The time rating of 4 and the attitude rating of 3 are kept as start and leave on the
		// server order, which is checked once the screen finishes.
		type(comment, R.id.content, "准时上门,很客气");
		click(root(comment), "提交评价");
		await(() -> comment.isFinishing());
		assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
		assertEquals(4, placed.start);
		assertEquals(3, placed.leave);

		OrderDetailActivity again = open(OrderDetailActivity.class, intent);
		// Opening again with the same intent shows the kept comment; the button now reads modify,
		// and the efficiency rating shows start, 4.
		await(() -> "修改评论".equals(text(again, R.id.add_comment)));
		assertEquals(View.VISIBLE, again.findViewById(R.id.ll_comment_container).getVisibility());
		assertEquals("准时上门,很客气", text(again, R.id.tv_comment_content));
		assertEquals(4f, ((RatingBar) again.findViewById(R.id.rb_comment_effic)).getRating(), 0);

		click(again.findViewById(R.id.add_comment));
		CommentOrderActivity change = open(CommentOrderActivity.class, shadowOf(again).getNextStartedActivity());
		// The change screen is prefilled with the kept text, and clearing it is refused with an
		// inline error.
		assertEquals("准时上门,很客气", text(change, R.id.content));
		type(change, R.id.content, "");
		click(root(change), "提交评价");
		assertEquals("请输入您的评价", ((EditText) change.findViewById(R.id.content)).getError().toString());
		((RatingBar) change.findViewById(R.id.atti_rate)).setRating(5);
		type(change, R.id.content, "准时上门,服务很好");
		click(root(change), "提交评价");
		await(() -> change.isFinishing());
		assertEquals("准时上门,服务很好", placed.content);

		// The courier's comments hold it, once.
		Object[] answer = request(RequestToken.COURIER_COMMENT, "C1", 1, 20, "", "");
		@SuppressWarnings("unchecked")
		Page<CommentDetail> page = (Page<CommentDetail>) answer[1];
		// The first entry in the courier's page is the changed comment: time rating still 4,
		// attitude now 5, and the commenter's phone as its nickname.
		CommentDetail newest = page.getList().get(0);
		assertEquals("13800000001", newest.getNiackName());
		assertEquals("准时上门,服务很好", newest.getComtent());
		assertEquals(4, newest.getStart());
		assertEquals(5, newest.getLeave());
	}
}
