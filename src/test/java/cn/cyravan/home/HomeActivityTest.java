/*
 * Checks HomeActivity's bottom bar, profile drawer and back key under Robolectric. setUp resets
 * the back end, builds the activity and lets 400 ms of delayed UI steps come due. assertShown then
 * requires exactly one of the four panels to be visible and home_1_activity to stay gone. tapBar
 * sends only an ACTION_DOWN, which the tests show is enough for the bar to switch panels.
 */
package cn.cyravan.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import cn.cyravan.AppTestSupport;
import cn.cyravan.R;
import cn.cyravan.buttom.HomeActivity;
import cn.cyravan.ui.FilterSchoolListActivity;
import cn.cyravan.ui.MyOrdersListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
	/**
	 * The four panels the bar switches between; assertShown expects every one except the chosen
	 * panel to be GONE.
	 */
	private static final int[] PANELS = { R.id.home_4_activity, R.id.home_2_activity,
			R.id.home_exam_order_activity, R.id.home_3_activity };
	private HomeActivity home;

	@Before
	public void setUp() {
		AppTestSupport.freshServer();
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		AppTestSupport.idleFor(400);
	}

	private void assertShown(int panel) {
		for (int id : PANELS) {
			assertEquals(id == panel ? View.VISIBLE : View.GONE, home.findViewById(id).getVisibility());
		}
		assertEquals(View.GONE, home.findViewById(R.id.home_1_activity).getVisibility());
	}

	private void tapBar(View strip, float x) {
		long t = SystemClock.uptimeMillis();
		// No ACTION_UP follows; the fixed y of 5 only has to lie inside the strip.
		strip.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
	}

	@Test
	public void startsOnTheMapAndTheBarSwitchesPanels() {
		assertShown(R.id.home_2_activity);
		View ll = home.findViewById(R.id.ll);
		View ib = home.findViewById(R.id.ib);
		// n is one sixth of the strip's width left over beside the indicator ib; for a 620 px
		// strip and a 20 px ib, n = 100, and the taps below fall at x 50, 400 (on v), 570 and 200.
		int n = (ll.getWidth() - ib.getWidth()) / 6;
		assertTrue(n > 0);
		tapBar(ll, n / 2f);
		assertShown(R.id.home_4_activity);
		assertEquals(0, ib.getLeft());
		tapBar(home.findViewById(R.id.v), n * 4);
		assertShown(R.id.home_exam_order_activity);
		assertEquals(n * 4, ib.getLeft());
		tapBar(ll, ib.getWidth() + n * 5.5f);
		assertShown(R.id.home_3_activity);
		// Tapping the last sixth puts the indicator at its rightmost place, ll width minus ib
		// width.
		assertEquals(ll.getWidth() - ib.getWidth(), ib.getLeft());
		tapBar(ll, n * 2);
		assertShown(R.id.home_2_activity);
	}

	@Test
	public void profileImageUnlocksTheDrawerAndAShortcutOpensItsScreen() {
		DrawerLayout drawer = (DrawerLayout) home.findViewById(R.id.id_home_drawerLayout);
		// The drawer starts locked shut, and the profile image unlocks it.
		assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.LEFT));
		home.findViewById(R.id.map_mine_img).performClick();
		assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(Gravity.LEFT));

		GridView grid = (GridView) home.findViewById(R.id.fr_menu_slider_gridview);
		assertEquals(6, grid.getAdapter().getCount());
		grid.performItemClick(null, 1, 1);
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(MyOrdersListActivity.class.getName(), next.getComponent().getClassName());

		// the first shortcut opens the school list and asks the home screen to close the drawer
		grid.performItemClick(null, 0, 0);
		next = shadowOf(home).getNextStartedActivity();
		assertEquals(FilterSchoolListActivity.class.getName(), next.getComponent().getClassName());
		// The school list receives a latitude as a string extra.
		assertNotNull(next.getStringExtra("latitude"));
		// Running 100 ms lets the home screen's response to that request come due before the check
		// that the map panel is back.
		AppTestSupport.idleFor(100);
		assertShown(R.id.home_2_activity);
	}

	/** The second press ends the process (System.exit), so only the first one is run here. */
	@Test
	public void firstBackOnlyWarns() {
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertTrue(!home.isFinishing());
	}
}
