/*
 * Tests the detail screen of a courier or a site, and the company list, reached as a user reaches
 * them: through a tap on a search result, or an explicit intent. detail searches city 110100 for a
 * keyword and opens whatever the first row starts. sent counts the received requests of one type,
 * so a test can tell that a value came from the app's kept file rather than from a new request.
 * Each test seeds server data or failure handlers before opening a screen, because screens fetch
 * on open, then waits through await for the answers to land.
 */
package com.lorvavo.kdt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;

import com.lorvavo.kdt.courier.DataManager;
import com.lorvavo.kdt.net.XMLResponse;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A courier's or site's detail screen, and the company list. */
public class CourierDetailTest extends KdtTestCase {

	/** Opens the detail of the first row found for keyword in Beijing, as a tap on the row does. */
	private CourierDetailActivity detail(String keyword) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchResultActivity.class);
		SearchResultActivity result = open(SearchResultActivity.class, intent.putExtra("cid", "110100").putExtra("key", keyword));
		ListView list = (ListView) result.findViewById(R.id.list);
		// Position 0 and id 0 make this the first row whatever its kind; the started intent is
		// then read from the result screen.
		list.performItemClick(rows(list, 1)[0], 0, 0);
		return open(CourierDetailActivity.class, shadowOf(result).getNextStartedActivity());
	}

	private int sent(String type) {
		int n = 0;
		for (kdtserver.KdtServer.Request request : server.received.toArray(new kdtserver.KdtServer.Request[0])) {
			// Counts only exact type matches; a type never sent gives 0.
			n += request.type.equals(type) ? 1 : 0;
		}
		return n;
	}

	private static float rating(Activity activity, int id) {
		return ((RatingBar) activity.findViewById(id)).getRating();
	}

	/** Drags the list up through all its rows and lets go slowly, as a user scrolls to its end. */
	private static void scrollToEnd(ListView list) {
		// All events share down time t; thirty moves 100 ms apart drag the touch by 100 px each to
		// -3000, and the up comes 2 s later at the same point, so the release carries no fling
		// speed.
		long t = SystemClock.uptimeMillis();
		float x = list.getWidth() / 2f;
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 0, 0));
		for (int i = 1; i <= 30; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, x, -100 * i, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 5000, MotionEvent.ACTION_UP, x, -3000, 0));
		// Idling runs whatever the scroll posted, so a page request it starts is already out when
		// the caller waits.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aCourierShowsPhotoSendAreaRatingsAndPagedComments() throws Exception {
		login("13800000051", "pw");
		CourierDetailActivity detail = detail("王强");
		assertEquals("王强", text(detail, R.id.name));
		assertEquals("(顺丰速运)", text(detail, R.id.company));
		ImageView picture = (ImageView) detail.findViewById(R.id.picture);
		// The cached photo is named after the courier's phone and code; the wait needs both the
		// file written and the view no longer showing the placeholder picture.
		File photo = new File(DataManager.getInstance().getCache(), "img_pic_13900000001C1");
		await(() -> photo.length() > 0 && image(picture) != R.drawable.ic_contact_picture);
		await(() -> sent("SEND_AREA") == 1 && text(detail, R.id.send_area).equals("中关村大街1-100号"));

		ListView comments = (ListView) detail.findViewById(R.id.courier_comment);
		// The first page holds 10 comments; after scrolling to the end the list must reach 12.
		View[] rows = rows(comments, 10);
		assertEquals(4f, rating(detail, R.id.time_level), 0);
		assertEquals(3f, rating(detail, R.id.atti_level), 0);
		assertEquals("用户12", text(rows[0], R.id.name));
		assertEquals("2024-05-12 10:00:00", text(rows[0], R.id.time));
		assertEquals("很快,态度好", text(rows[0], R.id.content));
		scrollToEnd(comments);
		rows(comments, 12);

		// Follow toggles, and the label and heart change only after the server answers; the
		// server's favourites for this user must then hold the courier code.
		tap(detail, R.id.add_fav);
		await(() -> text(detail, R.id.add_fav).equals("取消关注"));
		assertEquals(R.drawable.ac_fav_yes, image((ImageView) detail.findViewById(R.id.gray_heart)));
		assertTrue(server.couriers.favourites.get(DataManager.getInstance().getUserId()).contains("C1"));
		tap(detail, R.id.add_fav);
		await(() -> text(detail, R.id.add_fav).equals("添加关注"));

		tap(detail, R.id.call);
		Intent call = shadowOf(detail).getNextStartedActivity();
		// Action and data are joined so that one assertion checks both.
		assertEquals(Intent.ACTION_DIAL + " tel:13900000001", call.getAction() + " " + call.getData());
		tap(detail, R.id.message);
		Intent sms = shadowOf(detail).getNextStartedActivity();
		assertEquals("smsto:13900000001 我要下单", sms.getData() + " " + sms.getStringExtra("sms_body"));
		tap(detail, R.id.order);
		Intent order = shadowOf(detail).getNextStartedActivity();
		assertEquals(OrderActivity.class.getName(), order.getComponent().getClassName());
		assertEquals("C1", ((com.lorvavo.kdt.courier.Courier) order.getSerializableExtra("courier")).cid);

		// opened again, the send area comes from the file kept the first time
		server.couriers.byCode("C1").sendArea = "中关村大街1-200号";
		CourierDetailActivity again = detail("王强");
		assertEquals("中关村大街1-100号", text(again, R.id.send_area));
		// The server's new area must not show, and no second SEND_AREA request may go out.
		assertEquals(1, sent("SEND_AREA"));
	}

	@Test
	public void aSiteHasNoFollowOrOrderAndItsAreaComesBySiteCode() throws Exception {
		CourierDetailActivity site = detail("顺丰海淀中关村站");
		assertEquals("顺丰海淀中关村站", text(site, R.id.name));
		// A site hides follow with GONE but order and message with INVISIBLE, and keeps the
		// placeholder picture.
		assertEquals(View.GONE, site.findViewById(R.id.add_fav).getVisibility());
		assertEquals(View.INVISIBLE, site.findViewById(R.id.order).getVisibility());
		assertEquals(View.INVISIBLE, site.findViewById(R.id.message).getVisibility());
		assertEquals(R.drawable.ic_contact_picture, image((ImageView) site.findViewById(R.id.picture)));
		// The site's area is fetched by site code S1 and read back from DataManager rather than
		// from the screen.
		await(() -> DataManager.getInstance().getSiteSendArea("S1").equals("海淀区中关村大街、知春路一带"));
		rows((ListView) site.findViewById(R.id.courier_comment), 0);
		// With no comments the site still shows its ratings, here 5 for time.
		assertEquals(5f, rating(site, R.id.time_level), 0);

		// A refused comment page shows the server's reason.
		server.on("COURIER_COMMENT", request -> kdtserver.KdtServer.Answer.fail(XMLResponse.BAD_PARAM, ""));
		// The handler set through server.on answers every later COURIER_COMMENT, so this second
		// open gets the failure code and shows its reason phrase as a toast.
		detail("顺丰海淀中关村站");
		await(() -> XMLResponse.getReasonPhrase(XMLResponse.BAD_PARAM).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void followingAndOrderingNeedALoginThatTheServerStillKnows() throws Exception {
		// Without a login, order and follow each start LoginActivity instead of acting.
		CourierDetailActivity detail = detail("李明");
		tap(detail, R.id.order);
		assertEquals(LoginActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
		tap(detail, R.id.add_fav);
		assertEquals(LoginActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());

		login("13800000052", "pw");
		// Clearing the server's token after login makes the next follow fail as an expired login
		// while the app still holds its token; the label must stay unchanged.
		server.accounts.byPhone("13800000052").token = "";
		tap(detail, R.id.add_fav);
		await(() -> "登录已失效,请重新登录".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("添加关注", text(detail, R.id.add_fav));
	}

	@Test
	public void anOrderCommentReplacesTheCommentOfTheSameOrder() throws Exception {
		// Seeds a comment for order 9001 before the screen opens; the list must show one row,
		// carrying this text and ratings of 5.
		server.couriers.comment("C2", "9001", "SEED21", "用户1", "2024-06-01 08:00:00", 5, 5, "后来补送了,很好");
		CourierDetailActivity detail = detail("李明");
		View row = rows((ListView) detail.findViewById(R.id.courier_comment), 1)[0];
		assertEquals("后来补送了,很好", text(row, R.id.content));
		assertEquals(5f, rating(detail, R.id.atti_level), 0);
	}

	@Test
	public void theCompanyListShowsTheKeptCompaniesAtOnceThenTheServersWithLogos() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CompanyPickerActivity.class);
		CompanyPickerActivity picker = open(CompanyPickerActivity.class, intent);
		ListView list = (ListView) picker.findViewById(R.id.list);
		// The three kept companies show before any server answer; the third is ZTO.
		View[] rows = rows(list, 3);
		assertEquals("中通快递", text(rows[2], R.id.name));
		await(() -> new File(DataManager.getInstance().getCache(), "img_com_ZTO").length() > 0);
		// getView binds a new row on each call, so the wait sees the logo as soon as the adapter
		// can load it from the cache file.
		await(() -> ((ImageView) list.getAdapter().getView(2, null, list).findViewById(R.id.img)).getDrawable() != null);
		list.performItemClick(rows[2], 2, 2);
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals("ZTO 中通快递", shadowOf(picker).getResultIntent().getStringExtra("id") + " " + shadowOf(picker).getResultIntent().getStringExtra("name"));

		// With the server stopped, the picker still lists the three kept companies and shows the
		// no-network toast.
		server.stop();
		picker = open(CompanyPickerActivity.class, intent);
		assertEquals(3, ((ListView) picker.findViewById(R.id.list)).getCount());
		await(() -> "未连接到网络".equals(ShadowToast.getTextOfLatestToast()));
	}
}
