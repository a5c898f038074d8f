/*
 * Tests the message list screen against the stub server's messages: only the logged-in account's
 * messages show, newest first and twenty per page, with an empty view when there are none and the
 * server's reason as a toast when the request is refused. answered reads the screen's private
 * waitUpdate flag by reflection, because an empty list gives no row count to wait on.
 */
package com.lorvavo.kdt;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvavo.kdt.net.XMLResponse;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class MessageTest extends KdtTestCase {

	private static MessageActivity open() throws Exception {
		return Robolectric.buildActivity(MessageActivity.class).setup().get();
	}

	private static ListView rows(MessageActivity screen) {
		return screen.findViewById(R.id.list);
	}

	/** Whether the screen has had the answer to its last MSG_LIST. */
	private static boolean answered(MessageActivity screen) throws Exception {
		Field wait = MessageActivity.class.getDeclaredField("waitUpdate");
		wait.setAccessible(true);
		return !wait.getBoolean(screen);
	}

	private static String row(ListView list, int i) {
		View item = list.getAdapter().getView(i, null, list);
		// Time and content are joined so one string compares both.
		return ((TextView) item.findViewById(R.id.time)).getText() + " " + ((TextView) item.findViewById(R.id.content)).getText();
	}

	@Test
	public void theAccountsMessagesShowNewestFirst() throws Exception {
		login("13800000001", "pw");
		String me = server.accounts.byPhone("13800000001").userId;
		server.messages.add(me, "2024-05-01 09:00:00", "您的订单已提交");
		// The other user's message must not show, which leaves two rows.
		server.messages.add("someone-else", "2024-05-01 09:30:00", "别人的消息");
		server.messages.add(me, "2024-05-02 10:15:00", "您的订单已取消");
		MessageActivity screen = open();
		await(() -> rows(screen).getCount() == 2);
		assertEquals("2024-05-02 10:15:00 您的订单已取消", row(rows(screen), 0));
		assertEquals("2024-05-01 09:00:00 您的订单已提交", row(rows(screen), 1));
		assertEquals(View.GONE, screen.findViewById(R.id.empty).getVisibility());
	}

	@Test
	public void withoutMessagesTheEmptyViewShows() throws Exception {
		login("13800000001", "pw");
		MessageActivity screen = open();
		await(() -> answered(screen));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.empty).getVisibility());
		assertEquals(View.GONE, rows(screen).getVisibility());
	}

	@Test
	public void scrollingToTheEndAddsTheNextPage() throws Exception {
		login("13800000001", "pw");
		String me = server.accounts.byPhone("13800000001").userId;
		for (int i = 1; i <= 25; i++) {
			// Each day gives a distinct time; the first page holds the newest twenty, so day 25 is
			// row 0.
			server.messages.add(me, String.format("2024-05-%02d 08:00:00", i), "消息" + i);
		}
		MessageActivity screen = open();
		await(() -> rows(screen).getCount() == 20);
		assertEquals("2024-05-25 08:00:00 消息25", row(rows(screen), 0));

		ListView list = rows(screen);
		// Selecting the last loaded row and laying the list out makes it the last visible item,
		// and the listener is then called with IDLE directly, as at the end of a scroll.
		list.setSelection(19);
		layout(list);
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// The second page adds the remaining five, so the oldest ends at index 24.
		await(() -> rows(screen).getCount() == 25);
		assertEquals("2024-05-01 08:00:00 消息1", row(rows(screen), 24));
	}

	@Test
	public void aLoggedOutListShowsTheServersReason() throws Exception {
		open();
		// With no login the request is refused with BAD_TOKEN, and its reason phrase shows as a
		// toast.
		await(() -> XMLResponse.getReasonPhrase(XMLResponse.BAD_TOKEN).equals(ShadowToast.getTextOfLatestToast()));
	}
}
