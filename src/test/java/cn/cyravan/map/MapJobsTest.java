/*
 * Walks the map, school and coach screens under Robolectric against the seeded back end, which
 * setUp restarts for every test. home() builds HomeActivity and waits until its worker threads
 * have put the nearest school on the map and, for a logged-in user, stored the sign-up state. The
 * helpers below then follow the app's own Intents from the coach list to a coach's details,
 * building each next activity from the Intent its predecessor started. Network answers arrive on
 * other threads, so every check of loaded data goes through waitFor, and delayed UI steps go
 * through idleFor.
 */
package cn.cyravan.map;

import static cn.cyravan.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import cn.cyravan.R;
import cn.cyravan.server.BackendServer;
import cn.cyravan.buttom.HomeActivity;
import cn.cyravan.ui.CoachCommentsActivity;
import cn.cyravan.ui.CoachDetailsActivity;
import cn.cyravan.ui.Coach_ListActivity;
import cn.cyravan.ui.FilterSchoolListActivity;
import cn.cyravan.ui.WXPayActivity;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The map, school and coach screens, from HomeActivity's map panel on, as the app joins the screens. */
@RunWith(RobolectricTestRunner.class)
public class MapJobsTest {
	@Before
	public void setUp() {
		freshServer();
	}

	/** HomeActivity once the map panel has drawn the nearest school. */
	static HomeActivity home() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		AMap map = map(home);
		// A single marker is taken as the sign that the nearest school's answer has been drawn.
		waitFor("the nearest school", () -> map.getMarkers().size() == 1);
		// a logged-in user's sign-up (hour accounting) is stored by the sign-up panel
		waitFor("sign-up state", () -> prefs().getInt("id", 0) == 0
				|| prefs().contains("is_signup"));
		return home;
	}

	static AMap map(Activity home) {
		return ((MapView) home.findViewById(R.id.fr_map)).getMap();
	}

	static Intent started(Activity from, Class<?> cls) {
		// Consumes the next recorded Intent and fails if it targets another class, so it also
		// checks which screen was started.
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return i;
	}

	static <T extends Activity> T next(Activity from, Class<T> cls) {
		return Robolectric.buildActivity(cls, started(from, cls)).setup().get();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The shown view whose text is t, or null. */
	static View withText(View v, String t) {
		// Matches on text alone, searching depth-first with the view itself before its children;
		// the loop stops at the first hit.
		View found = v instanceof TextView && t.equals(((TextView) v).getText().toString()) ? v : null;
		for (int i = 0; found == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			found = withText(((ViewGroup) v).getChildAt(i), t);
		}
		return found;
	}

	/** The coach list of the map's school (1), loaded. */
	static Coach_ListActivity coaches(HomeActivity home) throws Exception {
		// The list image opens the coaches of the school now on the map, which is school 1 after
		// home().
		home.findViewById(R.id.fr_map_list_img).performClick();
		Coach_ListActivity list = next(home, Coach_ListActivity.class);
		ListView lv = (ListView) list.findViewById(R.id.ac_map_list_Coachinglist);
		// A set adapter is taken as the sign that the coach answer has arrived.
		waitFor("coaches", () -> lv.getAdapter() != null);
		return list;
	}

	static String names(Coach_ListActivity list) {
		ListView lv = (ListView) list.findViewById(R.id.ac_map_list_Coachinglist);
		String s = "";
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// Each row item is a Map, and the names are joined with commas in list order, for
			// example 王建国,李秀英,陈志强.
			s += (i > 0 ? "," : "") + ((Map<?, ?>) lv.getAdapter().getItem(i)).get("name");
		}
		return s;
	}

	/** The first coach's details (王建国, coach 1), its slot table drawn. */
	static CoachDetailsActivity details(HomeActivity home) throws Exception {
		Coach_ListActivity list = coaches(home);
		((ListView) list.findViewById(R.id.ac_map_list_Coachinglist)).performItemClick(null, 0, 0);
		CoachDetailsActivity d = next(list, CoachDetailsActivity.class);
		// The rest cell's text is awaited as the sign that the slot answer has been drawn into the
		// table.
		waitFor("slot table", () -> "教练休息".equals(text(d, R.id.tv_order_day2_row2_drive_type_12)));
		return d;
	}

	@Test
	public void mapShowsTheNearestSchoolAndOpensItsCoaches() throws Exception {
		HomeActivity home = home();
		AMap map = map(home);
		assertEquals("潍坊市", text(home, R.id.tv_local_city));
		assertEquals("鸢都驾校", text(home, R.id.tv_school_name));
		assertEquals("潍坊市奎文区东风东街288号", text(home, R.id.tv_school_address));
		assertEquals("1.03", text(home, R.id.tv_distance));
		assertEquals(36.7105, map.getCircles().get(0).getCenter().latitude, 0);
		assertEquals("鸢都驾校", map.getMarkers().get(0).getTitle());
		assertEquals(119.1512, map.getCameraPosition().target.longitude, 0);
		assertEquals(17, map.getCameraPosition().zoom, 0);
		// a tap a metre from the school brings the camera back to it at the zoom in use; a far one does not
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(36.70, 119.16), 15));
		// 0.001 degree of latitude is about 111 m, too far from the school, so the camera stays at
		// 36.70.
		map.performMapClick(new LatLng(36.7115, 119.1512));
		assertEquals(36.70, map.getCameraPosition().target.latitude, 0);
		// 0.00001 degree, about 1.1 m, counts as a tap on the school: the camera returns to it but
		// keeps zoom 15.
		map.performMapClick(new LatLng(36.71051, 119.1512));
		assertEquals(36.7105, map.getCameraPosition().target.latitude, 0);
		assertEquals(15, map.getCameraPosition().zoom, 0);
		// Tapping the school's info body recentres at zoom 17 again once 10 ms of delayed steps
		// have run.
		home.findViewById(R.id.ll_school_body).performClick();
		idleFor(10);
		assertEquals(17, map.getCameraPosition().zoom, 0);
		assertEquals("鸢都驾校", map.getMarkers().get(0).getTitle());

		assertTrue(map.performMarkerClick(map.getMarkers().get(0)));
		assertEquals(1, started(home, Coach_ListActivity.class).getIntExtra("sid", 0));
		home.findViewById(R.id.fr_map_list_img).performClick();
		assertEquals(1, started(home, Coach_ListActivity.class).getIntExtra("sid", 0));
		home.findViewById(R.id.fr_map_home_filter_img).performClick();
		// The filter screen gets a longitude of 119.1618, which differs from the school's
		// 119.1512.
		assertEquals("119.1618", started(home, FilterSchoolListActivity.class).getStringExtra("longitude"));
	}

	/** Leaving the home screen while the panels' answers, then the school's tip, are still to come. */
	@Test
	public void leavingHomeBeforeItsAnswersOrTheTipDoesNotCrash() throws Exception {
		// Logging in makes the sign-up panel send its own request, so one more answer arrives
		// after the screen is gone.
		loginSeedUser();
		BackendServer.stop();
		// A fresh start returns the instance whose monitor the block below holds.
		BackendServer server = BackendServer.start(18080);
		synchronized (server) { // the server answers once the screen is gone
			Robolectric.buildActivity(HomeActivity.class).setup().destroy();
		}
		// The stored sign-up state shows that the answers reached the destroyed screen's
		// callbacks; the sleep and idle then let any remaining answers and posted steps run
		// against it.
		waitFor("sign-up state", () -> prefs().contains("is_signup"));
		Thread.sleep(300);
		idleFor(10);

		ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class).setup();
		waitFor("the nearest school", () -> map(c.get()).getMarkers().size() == 1);
		// A school location broadcast like the one the school list sends; its tip is a delayed
		// step that comes due later than the 100 ms run here.
		c.get().sendBroadcast(new Intent("display_school_location").putExtra("school_location_latitude", 36.7228)
				.putExtra("school_location_longitude", 119.1));
		idleFor(100);
		// The screen is destroyed before the tip comes due, and the following 500 ms let the tip
		// run afterwards; the test passes if nothing is thrown.
		c.pause().stop().destroy();
		idleFor(500);
	}

	@Test
	public void drawerSchoolListByDistrictShowsTheSchoolOnTheMapWithTheTip() throws Exception {
		HomeActivity home = home();
		home.findViewById(R.id.map_mine_img).performClick();
		((GridView) home.findViewById(R.id.fr_menu_slider_gridview)).performItemClick(null, 0, 0);
		Intent i = started(home, FilterSchoolListActivity.class);
		// The drawer shortcut passes a latitude of 36.7068, not the school's 36.7105.
		assertEquals("36.7068", i.getStringExtra("latitude"));
		FilterSchoolListActivity schools = Robolectric.buildActivity(FilterSchoolListActivity.class, i).setup().get();
		ListView lv = (ListView) schools.findViewById(R.id.lv_school_list);
		waitFor("schools", () -> lv.getAdapter() != null);
		assertEquals(4, lv.getAdapter().getCount());

		schools.findViewById(R.id.fr_filter_iv_screen).performClick();
		// Filter item 3 narrows the four seeded schools to one.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		assertEquals(1, lv.getAdapter().getCount());
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.iv_school_location).performClick();
		// The row's location icon closes the list, and the home screen picks up the school
		// afterwards.
		assertTrue(schools.isFinishing());

		idleFor(100);
		assertEquals("白浪河驾校", text(home, R.id.tv_school_name));
		assertEquals(36.7228, map(home).getCameraPosition().target.latitude, 0);
		// The tip is still absent 100 ms in and appears within the next 500 ms.
		assertEquals(null, withText(home.getWindow().getDecorView(), "点击地图上的驾校，查看教练并预约练车"));
		idleFor(500);
		assertNotNull(withText(home.getWindow().getDecorView(), "点击地图上的驾校，查看教练并预约练车"));
		map(home).performMarkerClick(map(home).getMarkers().get(0));
		// The marker now stands for 白浪河驾校, school 2.
		assertEquals(2, started(home, Coach_ListActivity.class).getIntExtra("sid", 0));
	}

	@Test
	public void coachListSortTabsAndFilterDialog() throws Exception {
		Coach_ListActivity list = coaches(home());
		assertEquals("王建国,李秀英,陈志强", names(list));
		list.findViewById(R.id.ac_map_list_drive_age).performClick();
		assertEquals(View.VISIBLE, list.findViewById(R.id.bt_map_list_drive_age).getVisibility());

		withText(list.getWindow().getDecorView(), "筛选").performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals("李秀英", names(list));
		withText(list.getWindow().getDecorView(), "筛选").performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
		// Each filter choice is applied to the full list: item 4 brings back 陈志强, whom the earlier
		// item 2 had dropped.
		assertEquals("李秀英,陈志强", names(list));

		ListView lv = (ListView) list.findViewById(R.id.ac_map_list_Coachinglist);
		lv.performItemClick(null, 1, 1);
		// Position 1 of the filtered list is 陈志强, opened as coach 3.
		assertEquals(3, started(list, CoachDetailsActivity.class).getIntExtra("tid", 0));
	}

	@Test
	public void coachDetailsSlotsBookingFavouriteAndCall() throws Exception {
		// user 2 pays for practice in money (精品班)
		prefs().edit().putInt("id", 2).putString("user_phone", "13800000002").commit();
		CoachDetailsActivity d = details(home());
		assertEquals("王建国", text(d, R.id.tv_coach_name));
		// The user's phone is shown with its middle four digits masked.
		assertEquals("138****0002", text(d, R.id.tv_customer_name));
		assertEquals("王教练很耐心，倒车入库讲得很清楚。", text(d, R.id.tv_comment));
		assertEquals("收藏教练", text(d, R.id.bt_collect_coach));
		// tomorrow (its rest hour awaited by details()): before work hours, others' booking, own booking, free
		assertEquals("不可预约", text(d, R.id.tv_order_day2_row1_drive_type_01));
		assertEquals("他人预约", text(d, R.id.tv_order_day2_row1_drive_type_03));
		assertEquals("已预约", text(d, R.id.tv_order_day2_row2_drive_type_11));
		assertTrue(d.findViewById(R.id.ll_order_day2_row3_20).isEnabled());
		// Booking stays disabled until a free slot has been given a mode.
		assertFalse(d.findViewById(R.id.bt_right_now_order).isEnabled());

		d.findViewById(R.id.ll_order_day2).performClick();
		assertEquals(View.VISIBLE, d.findViewById(R.id.tl_order_day2).getVisibility());
		d.findViewById(R.id.ll_order_day2_row3_20).performClick();
		AlertDialog modes = ShadowAlertDialog.getLatestAlertDialog();
		// Item 1 is the 1-to-2 mode; item 0, chosen next, is 1-to-1.
		assertEquals("1对2(可再带1人练车，150元/学时)", shadowOf(modes).getItems()[1].toString());
		shadowOf(modes).clickOnItem(0);
		// Running 10 ms lets the mode choice show in the cell.
		idleFor(10);
		assertEquals("1对1", text(d, R.id.tv_order_day2_row3_drive_type_20));
		assertTrue(d.findViewById(R.id.bt_right_now_order).isEnabled());
		d.findViewById(R.id.bt_right_now_order).performClick();
		Intent[] pay = new Intent[1];
		// The payment screen starts only after a server round trip, so the Intent is polled and
		// kept in a one-element array that the lambda can write.
		waitFor("payment", () -> (pay[0] = shadowOf(d).getNextStartedActivity()) != null);
		assertEquals(WXPayActivity.class.getName(), pay[0].getComponent().getClassName());
		// One hour of 1-to-1 costs 100 here; the dialog prices 1-to-2 at 150 per hour.
		assertEquals(100.0, pay[0].getDoubleExtra("fee", 0), 0);
		assertEquals("预约王建国教练-1学时-C1", pay[0].getStringExtra("detail"));
		assertTrue(pay[0].getStringExtra("out_trade_no").startsWith("CY"));
		// the booking is held on the server: the table drawn again (as after a payment) shows it as own
		d.sendBroadcast(new Intent("complete_pay_resume"));
		waitFor("redrawn", () -> "已预约".equals(text(d, R.id.tv_order_day2_row3_drive_type_20)));

		d.findViewById(R.id.bt_collect_coach).performClick();
		// Each toggle is awaited, since the button text changes only after a network answer.
		waitFor("favourite on", () -> "取消收藏".equals(text(d, R.id.bt_collect_coach)));
		d.findViewById(R.id.bt_collect_coach).performClick();
		waitFor("favourite off", () -> "收藏教练".equals(text(d, R.id.bt_collect_coach)));

		d.findViewById(R.id.bt_contact_coach).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleFor(10);
		Intent call = shadowOf(d).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The number is coach 1's phone from the seed.
		assertEquals("tel:13900000011", call.getDataString());
	}

	@Test
	public void allCommentsOfTheCoach() throws Exception {
		CoachDetailsActivity d = details(home());
		withText(d.getWindow().getDecorView(), "查看更多评论").performClick();
		CoachCommentsActivity c = next(d, CoachCommentsActivity.class);
		ListView lv = (ListView) c.findViewById(R.id.lv_coach_comments_list);
		waitFor("comments", () -> lv.getAdapter() != null);
		assertEquals(2, lv.getAdapter().getCount());
		View older = lv.getAdapter().getView(1, null, lv);
		// Position 1 holds user 1's comment, with the phone masked as 138****0001.
		assertEquals("138****0001", ((TextView) older.findViewById(R.id.tv_customer_name)).getText().toString());
		assertEquals("教得认真，就是练车场地有点远。", ((TextView) older.findViewById(R.id.tv_comment)).getText().toString());
	}
}
