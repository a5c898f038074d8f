/*
 * Tests the address book and its detail screen against the test server: adding, editing, deleting,
 * picking and the detail's field checks. book opens AddressActivity and waits until its pull-down
 * header has finished the first load. rows and row read the list while skipping the header at
 * adapter position 0. addFrom and picker drive AddressDetailActivity and its area picker window.
 * After a change on the detail screen, a test pauses and resumes the book's controller before it
 * reads the list.
 */
package com.lorvavo.kdt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvavo.kdt.courier.Address;

import java.util.List;

import kankan.wheel.widget.WheelView;
import kdtserver.Addresses;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

public class AddressBookTest extends KdtTestCase {

	private static final String PHONE = "13700000001";

	/** The address book of type as the personal centre opens it (or pick mode with action), loaded. */
	private ActivityController<AddressActivity> book(String type, String action) throws Exception {
		// A null action opens the book for managing addresses, and AddressActivity.PICK opens it
		// for choosing one.
		Intent intent = new Intent(action).putExtra(AddressActivity.KEY_TYPE, type);
		ActivityController<AddressActivity> controller = Robolectric.buildActivity(AddressActivity.class, intent).setup();
		// the header shows its progress until the book's FAV_ADDRESS is answered
		await(() -> text(controller.get(), R.id.drop_down_list_header_second_text).startsWith("最近更新"));
		return controller;
	}

	/** The list's rows after the header, once the book shows count of them. */
	private static ListView rows(AddressActivity book, int count) throws Exception {
		ListView list = (ListView) book.findViewById(R.id.list);
		// The adapter's count includes the header, so count addresses give count + 1. The wait
		// also covers a reload still under way.
		await(() -> list.getAdapter().getCount() - 1 == count);
		return list;
	}

	private static View row(ListView list, int i) {
		// Adds 1 to skip the header and builds the row view from the adapter instead of reading an
		// on-screen child.
		return list.getAdapter().getView(i + 1, null, list);
	}

	/** Saves a new address typed on the detail screen that the book's add button opens. */
	private void addFrom(AddressActivity book, String name, String phone, int province, int city, String street) throws Exception {
		click(book.findViewById(R.id.add_btn));
		AddressDetailActivity detail = Robolectric.buildActivity(AddressDetailActivity.class,
				shadowOf(book).getNextStartedActivity()).setup().get();
		// The detail screen for a new address has no delete button.
		assertEquals(View.GONE, detail.findViewById(R.id.del_btn).getVisibility());
		type(detail, R.id.name, name);
		type(detail, R.id.phone, phone);
		type(detail, R.id.detail, street);
		View picker = picker(detail);
		((WheelView) picker.findViewById(R.id.province)).setCurrentItem(province);
		((WheelView) picker.findViewById(R.id.city)).setCurrentItem(city);
		click(picker.findViewById(R.id.ok_btn));
		click(detail.findViewById(R.id.save));
		await(detail::isFinishing);
		assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
	}

	/** The area picker that tapping the detail's area field opens. */
	private static View picker(AddressDetailActivity detail) {
		click(detail.findViewById(R.id.address_btn));
		// The picker is its own window, so it is found as the last view added to the window
		// manager.
		List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(detail.getSystemService(Context.WINDOW_SERVICE))).getViews();
		return windows.get(windows.size() - 1);
	}

	@Test
	public void addingAnAddressKeepsItOnTheServerAndListsIt() throws Exception {
		login(PHONE, "pw");
		ActivityController<AddressActivity> controller = book(AddressActivity.TYPE_SEND, null);
		AddressActivity book = controller.get();
		assertEquals("寄件人地址簿", text(book, R.id.title));
		// The book starts empty.
		rows(book, 0);
		// 浙江省 (the third province), 杭州市; the areas then preselect the middle one, 西湖区
		addFrom(book, "张三", "13700000002", 2, 0, "文三路1号");

		Addresses.Address stored = server.addresses.all.get(0);
		// The area choice reaches the server as three codes, and the sender book's type is stored
		// as S.
		assertEquals("张三 13700000002 330000 330100 330106 文三路1号 S", stored.name + " " + stored.tel + " "
				+ stored.provinceCode + " " + stored.cityCode + " " + stored.areaCode + " " + stored.address + " " + stored.type);
		// Pausing and resuming makes the book list the new address.
		controller.pause().resume();
		View row = row(rows(book, 1), 0);
		String shown = "";
		for (int id : new int[] { R.id.name, R.id.phone, R.id.address, R.id.detailAddress }) {
			shown += ((TextView) row.findViewById(id)).getText() + " ";
		}
		// The row shows the area as province, city and area names joined by slashes.
		assertEquals("张三 13700000002 浙江省/杭州市/西湖区 文三路1号 ", shown);
	}

	@Test
	public void editingAndDeletingChangeTheServersListAndTheBook() throws Exception {
		login(PHONE, "pw");
		ActivityController<AddressActivity> controller = book(AddressActivity.TYPE_RECEIVE, null);
		AddressActivity book = controller.get();
		assertEquals("收件人地址簿", text(book, R.id.title));
		addFrom(book, "李四", "13700000003", 0, 0, "长安街1号");
		controller.pause().resume();
		ListView list = rows(book, 1);

		// Position 1 is the first address, because the header takes position 0.
		list.performItemClick(row(list, 0), 1, 1);
		Intent open = shadowOf(book).getNextStartedActivity();
		AddressDetailActivity edit = Robolectric.buildActivity(AddressDetailActivity.class, open).setup().get();
		assertEquals("收件人地址", text(edit, R.id.title));
		assertEquals("北京市/北京市/朝阳区", text(edit, R.id.address_btn));
		type(edit, R.id.detail, "长安街2号");
		click(edit.findViewById(R.id.save));
		await(edit::isFinishing);
		// Saving an opened address sends an update instead of adding a new one.
		assertEquals("UPDATE_FAV_ADDRESS", server.received.get(server.received.size() - 1).type);
		// Addresses from the receiver book are stored with type A.
		assertEquals("长安街2号 A 110105", server.addresses.all.get(0).address + " " + server.addresses.all.get(0).type + " "
				+ server.addresses.all.get(0).areaCode);
		controller.pause().resume();
		// Waits until the reloaded row carries the edited street.
		await(() -> "长安街2号".equals(((Address) rows(book, 1).getItemAtPosition(1)).detailAddress));

		// A second detail screen built from the same intent opens the existing address, so it
		// offers delete.
		AddressDetailActivity del = Robolectric.buildActivity(AddressDetailActivity.class, open).setup().get();
		click(del.findViewById(R.id.del_btn));
		await(del::isFinishing);
		assertTrue(server.addresses.all.isEmpty());
		controller.pause().resume();
		rows(book, 0);
	}

	@Test
	public void pickModeReturnsTheTappedAddress() throws Exception {
		login(PHONE, "pw");
		AddressActivity book = book(AddressActivity.TYPE_SEND, null).get();
		addFrom(book, "王五", "13700000004", 3, 1, "深南大道1号");
		// The same address opened in pick mode hides the add button.
		AddressActivity pick = book(AddressActivity.TYPE_SEND, AddressActivity.PICK).get();
		assertEquals(View.GONE, pick.findViewById(R.id.add_btn).getVisibility());
		ListView list = rows(pick, 1);
		list.performItemClick(row(list, 0), 1, 1);

		// A tap in pick mode finishes at once with the address in the result, and its id equals
		// the server's code for that address.
		assertTrue(pick.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
		Address picked = (Address) shadowOf(pick).getResultIntent().getSerializableExtra(AddressActivity.KEY_ADDRESS);
		assertEquals("王五 13700000004 广东省 深圳市 福田区 深南大道1号", picked.name + " " + picked.phone + " " + picked.province.name
				+ " " + picked.city.name + " " + picked.area.name + " " + picked.detailAddress);
		assertEquals(server.addresses.all.get(0).code, picked.id);
	}

	@Test
	public void theDetailChecksItsFieldsAndABadTokenIsReported() throws Exception {
		login(PHONE, "pw");
		AddressDetailActivity detail = Robolectric.buildActivity(AddressDetailActivity.class,
				new Intent().putExtra(AddressActivity.KEY_TYPE, AddressActivity.TYPE_SEND)).setup().get();
		// Save checks the name first, then the phone's format, then the area.
		click(detail.findViewById(R.id.save));
		assertEquals("请输入姓名", detail.<EditText>findViewById(R.id.name).getError().toString());
		type(detail, R.id.name, "赵六");
		type(detail, R.id.phone, "137-0");
		click(detail.findViewById(R.id.save));
		assertEquals("请输入正确的手机号", detail.<EditText>findViewById(R.id.phone).getError().toString());
		type(detail, R.id.phone, "13700000005");
		type(detail, R.id.detail, "某路1号");
		click(detail.findViewById(R.id.save));
		assertEquals("选择地区", ShadowToast.getTextOfLatestToast());
		// No address request was sent, so the last request is still the login.
		assertEquals("LOGIN", server.received.get(server.received.size() - 1).type);
		// closing the picker with Back chooses no area
		View picker = picker(detail);
		picker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		picker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// Back closed the picker, leaving only the detail's own window.
		assertEquals(1, ((ShadowWindowManagerImpl) Shadow.extract(detail.getSystemService(Context.WINDOW_SERVICE))).getViews().size());
		// Resetting toasts makes the next 选择地区 check see a new toast.
		ShadowToast.reset();
		click(detail.findViewById(R.id.save));
		assertEquals("选择地区", ShadowToast.getTextOfLatestToast());
		assertEquals("LOGIN", server.received.get(server.received.size() - 1).type);
		// Confirming without turning the wheels accepts their initial choice.
		click(picker(detail).findViewById(R.id.ok_btn));
		click(detail.findViewById(R.id.save));
		await(detail::isFinishing);
		assertEquals("某路1号 110105", server.addresses.all.get(0).address + " " + server.addresses.all.get(0).areaCode);

		// With the server's token cleared, the book's first load is refused. The book reports this
		// and stays open without starting another screen.
		server.accounts.byPhone(PHONE).token = "";
		AddressActivity book = book(AddressActivity.TYPE_SEND, null).get();
		assertEquals("登录已失效,请重新登录", ShadowToast.getTextOfLatestToast());
		assertFalse(book.isFinishing());
		assertNull(shadowOf(book).getNextStartedActivity());
	}
}
