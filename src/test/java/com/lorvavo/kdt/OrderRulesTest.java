/*
 * Exercises the rules around placing and managing orders by driving the real activities under
 * Robolectric against the test server that KdtTestCase provides. The form test walks both order
 * pages one refused "next" or "submit" at a time, checking each field's error before filling it
 * in. The dialog test passes activity results by hand from the courier picker back to
 * MainActivity. The last test sends raw requests through OrderTest.request and moves orders on
 * with server.orders.advance. Every test logs in first, because the requests carry the token that
 * DataManager holds after login.
 */
package com.lorvavo.kdt;

import static com.lorvavo.kdt.OrderTest.pickArea;
import static com.lorvavo.kdt.OrderTest.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.lorvavo.kdt.courier.Courier;
import com.lorvavo.kdt.courier.DataManager;
import com.lorvavo.kdt.courier.RequestToken;

import java.util.ArrayList;
import java.util.List;

import kdtserver.Messages.Message;
import kdtserver.Orders.Order;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The rules under ordering: the form's checks, the courier choice, and the server's order rules. */
public class OrderRulesTest extends KdtTestCase {

	/**
	 * Gives null when the field carries no error, so assertNull and assertEquals can both be used
	 * on the result.
	 */
	private static String error(View page, int id) {
		CharSequence error = ((EditText) page.findViewById(id)).getError();
		return error == null ? null : error.toString();
	}

	@Test
	public void theFormChecksEachFieldInTurnAndARefusedOrderCanBeSentAgain() throws Exception {
		login("13800000001", "pw");
		Courier courier = new Courier();
		courier.cid = "C3";
		courier.name = "张伟";
		courier.companyName = "中通快递";
		OrderActivity order = open(OrderActivity.class,
				intent(OrderActivity.class).putExtra("courier", courier));
		// The courier arrives in the intent, so the order screen starts no courier picker.
		assertNull(shadowOf(order).getNextStartedActivity());

		View first = order.findViewById(R.id.first_page);
		click(first, "下一步");
		assertEquals("请输入收件人姓名", error(first, R.id.name));
		type(first, R.id.name, "张三");
		click(first, "下一步");
		assertEquals("请输入收件人联系方式", error(first, R.id.phone));
		type(first, R.id.phone, "13911112222");
		click(first, "下一步");
		assertEquals("请选择收件人所在区域", ShadowToast.getTextOfLatestToast());
		// After a refused "next" the area picked is still the receiver's.
		pickArea(first);
		assertEquals("北京市/北京市/朝阳区", text(first, R.id.area_btn));
		click(first, "下一步");
		assertEquals("请输入详细地址", error(first, R.id.address));
		type(first, R.id.address, "建国路1号");
		click(first, "下一步");

		View second = order.findViewById(R.id.second_page);
		type(second, R.id.name, "李四");
		type(second, R.id.phone, "13800000009");
		type(second, R.id.address, "漕溪北路2号");
		click(second, "提交订单");
		assertEquals("请选择寄件人所在地区", ShadowToast.getTextOfLatestToast());
		pickArea(second);
		assertEquals("北京市/北京市/朝阳区", text(second, R.id.area_btn));

		// C3 takes no orders: the server's reason, and the order can be sent again.
		for (int i = 0; i < 2; i++) {
			// The toast is reset first so that each await waits for this round's answer; otherwise
			// the second round would pass on the first round's toast, and the second round is what
			// shows that a refused order can be submitted again.
			ShadowToast.reset();
			click(second, "提交订单");
			await(() -> "该快递员暂不接单".equals(ShadowToast.getTextOfLatestToast()));
		}

		// Back on page two goes to page one.
		click(order.findViewById(R.id.btn_back));
		assertEquals(View.VISIBLE, first.getVisibility());
		assertEquals(View.GONE, second.getVisibility());
	}

	@Test
	public void withNoCourierToOrderFromTheDialogLeadsToTheCourierTab() throws Exception {
		login("13800000001", "pw");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		click(main.findViewById(R.id.main_menu_xd));
		click(main.findViewById(R.id.btn_create_order));
		IntentForResult create = shadowOf(main).getNextStartedActivityForResult();
		OrderActivity order = open(OrderActivity.class, create.intent);
		IntentForResult select = shadowOf(order).getNextStartedActivityForResult();
		SelectCourierActivity selector = open(SelectCourierActivity.class, select.intent);
		// The dialog appears asynchronously, so it is awaited rather than read at once.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("没有可下单的快递员，是否现在去搜索？", shadowOf(dialog).getMessage().toString());
		click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));

		// Robolectric does not pass results between activities, so each result is handed on by
		// hand. The picker's result goes to the order screen, which then finishes, and the order
		// screen's result goes to MainActivity, which switches to the courier search tab: the
		// search button is present and the order list is gone.
		shadowOf(order).receiveResult(select.intent, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
		assertTrue(order.isFinishing());
		shadowOf(main).receiveResult(create.intent, shadowOf(order).getResultCode(), shadowOf(order).getResultIntent());
		assertTrue(main.findViewById(R.id.search_btn) != null);
		assertEquals(null, main.findViewById(R.id.lv_order));
	}

	@Test
	public void ordersKeepToTheirAccountAndTheirStatusOrder() throws Exception {
		login("13800000001", "pw");
		Order first = OrderTest.placeOrder(server, "");
		Order second = OrderTest.placeOrder(server, "");
		String token = DataManager.getInstance().getToken();
		// Index 0 is the result code, where -1 means success as in placeOrder; the server then
		// marks the order with cancel value 6, and a second cancel is refused because of its
		// status.
		assertEquals(-1, request(RequestToken.CANCEL_ORDER, second.code, token)[0]);
		assertEquals(6, second.cancel);
		assertEquals("订单当前状态不允许此操作", request(RequestToken.CANCEL_ORDER, second.code, token)[1]);
		try {
			server.orders.advance(second.code);
			fail("a cancelled order moved on");
		} catch (IllegalStateException expected) {
		}

		// After one advance the order is past submitted, so cancelling is refused, and commenting
		// is refused too until the order has been received.
		server.orders.advance(first.code);
		assertEquals("订单当前状态不允许此操作", request(RequestToken.CANCEL_ORDER, first.code, token)[1]);
		assertEquals("订单当前状态不允许此操作", request(RequestToken.ADD_ORDER_COMMENT, first.code, 5, 5, "好", token)[1]);
		server.orders.advance(first.code);
		server.orders.advance(first.code);
		// Three advances from submitted give status 4, the received state. In that state the
		// comment rules are checked: an update before any comment is refused, a blank text counts
		// as a missing parameter, a valid comment succeeds, and a second add is refused as already
		// commented.
		assertEquals(4, first.status);
		assertEquals("订单当前状态不允许此操作", request(RequestToken.UPDATE_ORDER_COMMENT, first.code, 5, 5, "好", token)[1]);
		assertEquals("缺少必要参数", request(RequestToken.ADD_ORDER_COMMENT, first.code, 5, 5, " ", token)[1]);
		assertEquals(-1, request(RequestToken.ADD_ORDER_COMMENT, first.code, 5, 4, "好", token)[0]);
		assertEquals("该订单已评价", request(RequestToken.ADD_ORDER_COMMENT, first.code, 5, 5, "好", token)[1]);
		try {
			server.orders.advance(first.code);
			fail("a received order moved on");
		} catch (IllegalStateException expected) {
		}
		// Message contents are collected in the order the server recorded them. The expected list
		// therefore also checks that the cancelled order's messages stop at its cancel and that
		// the first order gains one message per advance.
		List<String> events = new ArrayList<String>();
		for (Message message : server.messages.all) {
			events.add(message.content);
		}
		assertEquals("[订单20001:已提交给顺丰速运快递员王强,等待应答, 订单20002:已提交给顺丰速运快递员王强,等待应答, 订单20002:已取消, "
				+ "订单20001:顺丰速运快递员王强已接单,将上门取件, 订单20001:顺丰速运快递员王强已取件, 订单20001:快件已由张三签收]", events.toString());

		// Another account sees none of them.
		login("13800000002", "pw");
		// Login is answered asynchronously, so the test waits until DataManager holds the second
		// account's token before using it.
		await(() -> DataManager.getInstance().getToken().equals(server.accounts.byPhone("13800000002").token));
		assertEquals("数据不存在", request(RequestToken.ORDER_DETAIL, first.code, DataManager.getInstance().getToken())[1]);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		click(main.findViewById(R.id.main_menu_xd));
		// The second account's order list is empty, which the no-order image shows.
		await(() -> main.findViewById(R.id.iv_no_order).getVisibility() == View.VISIBLE);
	}
}
