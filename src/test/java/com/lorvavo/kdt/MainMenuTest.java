/*
 * Checks that MainActivity's menu buttons swap the tab content in place, that the login button and
 * the orders tab start LoginActivity while logged out, and that after a login the orders tab opens
 * its list without starting anything.
 */
package com.lorvavo.kdt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainMenuTest extends KdtTestCase {

	private MainActivity main;

	private void tap(int id) {
		tap(main, id);
	}

	@Test
	public void theMenuSwitchesTabsAndMyOrdersNeedsALogin() throws Exception {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertNotNull(main.findViewById(R.id.search_btn));

		tap(R.id.main_menu_gr);
		assertNotNull(main.findViewById(R.id.order_id));
		// Tabs replace their views, so the search button is gone once another tab shows.
		assertNull(main.findViewById(R.id.search_btn));

		tap(R.id.main_menu_sz);
		assertEquals(View.VISIBLE, main.findViewById(R.id.login).getVisibility());
		tap(R.id.login);
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		tap(R.id.main_menu_xd);
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertNull(main.findViewById(R.id.lv_order));

		login("13800000002", "pw");
		tap(R.id.main_menu_kd);
		// Another tab is shown first so the orders tab opens anew after the login; no activity
		// start is expected this time.
		tap(R.id.main_menu_xd);
		assertNotNull(main.findViewById(R.id.lv_order));
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
