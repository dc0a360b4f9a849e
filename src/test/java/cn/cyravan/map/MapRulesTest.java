/*
 * Exercises Utils' date, time and distance helpers, then the school list, coach list and coach
 * details screens against the seeded backend under Robolectric. Each test builds an activity,
 * polls with waitFor until its background load has set an adapter or a view text, then drives
 * clicks and dialog items. It checks list order and size, broadcasts, toasts, started intents and
 * the hour figures kept in preferences. The preferences written by loginSeedUser or edited
 * directly decide who is logged in and which hour balance the details screen books against, so
 * they are set before the screen opens. coach1, id and modes are shared by the booking tests, and
 * failsWithToast repeats one failed-load check over several screens.
 */
package cn.cyravan.map;

import static cn.cyravan.AppTestSupport.*;
import static cn.cyravan.map.MapJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.cyravan.R;
import cn.cyravan.adapter.CoachCommentsListAdapter;
import cn.cyravan.adapter.FilterSchoolListAdapter;
import cn.cyravan.image.ImageLoaderConfig;
import cn.cyravan.server.BackendServer;
import cn.cyravan.ui.CoachCommentsActivity;
import cn.cyravan.ui.CoachDetailsActivity;
import cn.cyravan.ui.Coach_ListActivity;
import cn.cyravan.ui.CollectionCoach_ListActivity;
import cn.cyravan.ui.FilterSchoolListActivity;
import cn.cyravan.ui.MyCourseHourAcitivity;
import cn.cyravan.utils.Constant;
import cn.cyravan.utils.Utils;

import com.sun.net.httpserver.HttpServer;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The rules the map, school and coach screens rest on: Utils' helpers, the district filter, the coach sorts and filter, OrderDay. */
@RunWith(RobolectricTestRunner.class)
public class MapRulesTest {
	@Before
	public void setUp() {
		// Runs before every test, so each test starts from the state freshServer sets up; the
		// counts below (four schools, nine coaches, coach 1's bookings) rest on that.
		freshServer();
		// HomeActivity sets up the image loader that the coach screens use; these tests open them without it
		ImageLoaderConfig.initImageLoader(RuntimeEnvironment.getApplication(), Constant.BASE_IMAGE_CACHE);
	}

	@Test
	public void utilsDatesTimesAndDistance() {
		// 2024 is a leap year, so adding two days to 28 February passes 29 February and lands on 1
		// March.
		assertEquals("2024-03-01", Utils.getExpectedDate("2024-02-28", 2));
		// 23:00 plus 1 h 30 min crosses midnight on 31 December, so day, month and year all roll
		// over.
		assertEquals("2025-01-01 00:30:00", Utils.getExpectedDateTime("2024-12-31 23:00:00", 1, 30));
		assertEquals("21:00:00", Utils.getExpectedTime("06:00:00", 15, 0));
		// compareTime gives a negative value when the first time is earlier. compareDataTime
		// compares the whole stamp, so 2 January 06:00 is later than 1 January 21:00 even though
		// its time of day is earlier.
		assertTrue(Utils.compareTime("07:00:00", "08:00:00") < 0);
		assertTrue(Utils.compareDataTime("2024-01-02 06:00:00", "2024-01-01 21:00:00") > 0);
		assertEquals("周一", Utils.getWeekOfDate("2024-01-01"));
		// km; longitude first: 0.01° of latitude, then 0.01° of longitude at 36°N
		assertEquals(1.11195, Utils.getDistance(119.0, 36.0, 119.0, 36.01), 1e-5);
		// Along a parallel the same angle shrinks by cos 36° ≈ 0.80902, so 1.11195 × 0.80902 ≈
		// 0.89959 km.
		assertEquals(0.89959, Utils.getDistance(119.0, 36.0, 119.01, 36.0), 1e-5);
	}

	@Test
	public void districtFilterKeepsAllSchoolsAndARowShowsItsSchool() throws Exception {
		// The user's position travels as string extras; the distance a row reports is measured
		// from it.
		Intent i = new Intent().putExtra("latitude", "36.7068").putExtra("longitude", "119.1618");
		FilterSchoolListActivity a = Robolectric.buildActivity(FilterSchoolListActivity.class, i).setup().get();
		ListView lv = (ListView) a.findViewById(R.id.lv_school_list);
		// The adapter is set only once the background school load finishes, so nothing is clicked
		// before it exists.
		waitFor("schools", () -> lv.getAdapter() != null);
		a.findViewById(R.id.fr_filter_iv_screen).performClick();
		AlertDialog areas = ShadowAlertDialog.getLatestAlertDialog();
		// The first item shows every school, four items are districts, and the last item is the
		// cancel entry.
		assertEquals("[全部, 奎文区, 坊子区, 潍城区, 寒亭区, 取消]", Arrays.toString(shadowOf(areas).getItems()));
		shadowOf(areas).clickOnItem(2);
		assertEquals(1, lv.getAdapter().getCount());
		// Item 5 is the cancel entry; the count stays at 1, so cancelling keeps the district
		// filter already chosen.
		shadowOf(areas).clickOnItem(5);
		assertEquals(1, lv.getAdapter().getCount());
		shadowOf(areas).clickOnItem(0);
		assertEquals(4, lv.getAdapter().getCount());

		// Row 1 of the full, unfiltered list. A row tap broadcasts the school's location and
		// finishes the screen instead of starting another one.
		lv.performItemClick(null, 1, 1);
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// Robolectric records every broadcast, so the newest one is the broadcast from this tap.
		Intent shown = sent.get(sent.size() - 1);
		assertEquals("display_school_location", shown.getAction());
		assertEquals(4, shown.getIntExtra("sid", 0));
		assertEquals("坊子驾校", shown.getStringExtra("school_name"));
		// The distance goes out as a string with two decimals, not as a number.
		assertEquals("5.83", shown.getStringExtra("distance"));
		assertEquals(36.6545, shown.getDoubleExtra("school_location_latitude", -1), 0);
		assertTrue(a.isFinishing());
	}

	/** setData gives the school and comment lists new rows: they show those rows, and as many. */
	@Test
	public void schoolAndCommentListsShowTheRowsOfSetData() throws Exception {
		Intent i = new Intent().putExtra("latitude", "36.7068").putExtra("longitude", "119.1618");
		FilterSchoolListActivity a = Robolectric.buildActivity(FilterSchoolListActivity.class, i).setup().get();
		ListView lv = (ListView) a.findViewById(R.id.lv_school_list);
		waitFor("schools", () -> lv.getAdapter() != null);
		FilterSchoolListAdapter schools = (FilterSchoolListAdapter) lv.getAdapter();
		// The third school's name is read before setData replaces the rows; after the swap it must
		// be the first row.
		Object third = schools.getData().get(2).get("tv_school_name");
		// subList(2, 4) holds rows 3 and 4. Copying them into a new ArrayList keeps the new data
		// from being a view of the list it replaces.
		schools.setData(new ArrayList<Map<String, Object>>(schools.getData().subList(2, 4)));
		assertEquals(2, schools.getCount());
		// A null convertView makes the adapter inflate a fresh row, so the text comes from the new
		// data.
		assertEquals(third, ((TextView) schools.getView(0, null, lv).findViewById(R.id.tv_school_name)).getText().toString());

		CoachCommentsActivity c = Robolectric.buildActivity(CoachCommentsActivity.class, new Intent().putExtra("tid", 1)).setup().get();
		ListView cl = (ListView) c.findViewById(R.id.lv_coach_comments_list);
		waitFor("comments", () -> cl.getAdapter() != null);
		CoachCommentsListAdapter comments = (CoachCommentsListAdapter) cl.getAdapter();
		// Only the second comment is kept, so row 0 must now show that comment's customer.
		comments.setData(new ArrayList<Map<String, Object>>(comments.getData().subList(1, 2)));
		assertEquals(1, comments.getCount());
		// The customer's phone number is shown with its middle digits masked.
		assertEquals("138****0001", ((TextView) comments.getView(0, null, cl).findViewById(R.id.tv_customer_name)).getText().toString());
	}

	/** With no school loaded (sid 0) the list holds every coach; sorts are stable, reputation is whole stars per service. */
	@Test
	public void coachSortsAndGenderSubjectFilter() throws Exception {
		// The intent carries no school id, so the list starts from every coach.
		Coach_ListActivity list = Robolectric.buildActivity(Coach_ListActivity.class, new Intent()).setup().get();
		ListView lv = (ListView) list.findViewById(R.id.ac_map_list_Coachinglist);
		waitFor("coaches", () -> lv.getAdapter() != null);
		// names joins the coaches' names in list order; this is the order the server returned.
		assertEquals("王建国,李秀英,赵丽,周敏,郑海,冯婷,陈志强,孙伟,吴刚", names(list));
		list.findViewById(R.id.ac_map_list_popularity).performClick();
		assertEquals("赵丽,王建国,郑海,李秀英,周敏,孙伟,冯婷,陈志强,吴刚", names(list));
		list.findViewById(R.id.ac_map_list_drive_age).performClick();
		assertEquals("孙伟,王建国,赵丽,郑海,李秀英,冯婷,周敏,陈志强,吴刚", names(list));

		// Entry 0 is the unfiltered drive-age order. Entries 1 and 2 split the nine coaches into 5
		// + 4, and entries 3 and 4 into 4 + 5. Each filter starts from all nine coaches, not from
		// the previous result, and keeps the drive-age order.
		String[] expected = { "孙伟,王建国,赵丽,郑海,李秀英,冯婷,周敏,陈志强,吴刚", "孙伟,王建国,郑海,陈志强,吴刚",
				"赵丽,李秀英,冯婷,周敏", "王建国,赵丽,郑海,吴刚", "孙伟,李秀英,冯婷,周敏,陈志强" };
		for (int which = 0; which < expected.length; which++) {
			withText(list.getWindow().getDecorView(), "筛选").performClick();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
			assertEquals(expected[which], names(list));
		}
		// The sort shows all nine coaches again, although filter item 4 left five. A sort
		// therefore drops the last filter.
		list.findViewById(R.id.ac_map_list_reputation).performClick();
		// Coaches with equal reputation keep their drive-age order (for example 孙伟 now comes after
		// 周敏), which is the stability the test relies on.
		assertEquals("王建国,赵丽,郑海,李秀英,冯婷,周敏,孙伟,陈志强,吴刚", names(list));
	}

	/** Coach 1's details as the coach list opens them, its slot table drawn. */
	static CoachDetailsActivity coach1() throws Exception {
		Intent i = new Intent().putExtra("tid", 1).putExtra("name", "王建国").putExtra("kemu", "科目二")
				.putExtra("license_type", 4);
		CoachDetailsActivity d = Robolectric.buildActivity(CoachDetailsActivity.class, i).setup().get();
		// Cell names are row r and digits a and b for hour 6 + 4a + b; row2_12 is 12:00, the
		// coach's rest hour. The tests read the table only after this cell has its label.
		waitFor("slot table", () -> "教练休息".equals(text(d, R.id.tv_order_day2_row2_drive_type_12)));
		return d;
	}

	static int id(String name) throws Exception {
		// Resolves a generated view id from its field name by reflection, so slot ids can be built
		// as strings; an unknown name throws NoSuchFieldException.
		return R.id.class.getField(name).getInt(null);
	}

	static AlertDialog modes(CoachDetailsActivity d, int cell) {
		d.findViewById(cell).performClick();
		// The tap opens the mode dialog, which is then the latest alert dialog.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** User 1 (学时班, 12 hours, as the sign-up panel stores it): modes cost hours, a cancelled slot gives them back. */
	@Test
	public void slotStatesAndHourAccountingUpToABookingByHours() throws Exception {
		loginSeedUser();
		// Written before coach1, so the details screen reads this balance when it opens.
		prefs().edit().putInt("jfstatus", 1).putInt("jftype", 1).putFloat("course", 12f).commit();
		CoachDetailsActivity d = coach1();
		LocalDateTime now = LocalDateTime.now();
		// Day 1 has sixteen hourly slots, 06:00 to 21:00, four to a row; k = 9 gives cell row3,
		// digits 21, 15:00.
		for (int k = 0; k < 16; k++) {
			String cell = "order_day1_row" + (k / 4 + 1) + "_", at = "" + k / 4 + k % 4;
			// A slot counts as past when its start is not after now, so a slot starting this very
			// minute is past.
			boolean past = !now.toLocalDate().atTime(LocalTime.of(6 + k, 0)).isAfter(now);
			boolean off = 6 + k < 8 || 6 + k >= 18; // coach 1 works 8 to 18
			// Only future working hours other than the 12:00 rest can be tapped.
			assertEquals(cell + at, !past && !off && 6 + k != 12, d.findViewById(id("ll_" + cell + at)).isEnabled());
			if (past || off) {
				assertEquals(cell + at, "不可预约", text(d, id("tv_" + cell + "drive_type_" + at)));
			}
		}
		// row3, digits 23 is k = 11, which is 17:00.
		assertTrue(d.findViewById(R.id.ll_order_day2_row3_23).isEnabled()); // 17:00, the last hour of work
		// row4, digits 30 is k = 12, which is 18:00, the first hour after work.
		assertFalse(d.findViewById(R.id.ll_order_day2_row4_30).isEnabled());
		assertEquals("不可预约", text(d, R.id.tv_order_day2_row4_drive_type_30));
		// row1, digits 03 is 09:00, booked by this user; row2, digits 11 is 11:00, booked by
		// someone else.
		assertEquals("已预约", text(d, R.id.tv_order_day2_row1_drive_type_03));
		assertEquals("他人预约", text(d, R.id.tv_order_day2_row2_drive_type_11));

		// row3, digits 20 is k = 8, which is 14:00 tomorrow.
		AlertDialog m = modes(d, R.id.ll_order_day2_row3_20);
		assertEquals("请选择练车模式(剩余12学时)", shadowOf(m).getTitle().toString());
		assertEquals("1对3(可再带2人练车，2学时)", shadowOf(m).getItems()[2].toString());
		// The 1-to-3 mode costs 2 hours: 12 − 2 = 10 remain.
		shadowOf(m).clickOnItem(2);
		assertEquals(10f, prefs().getFloat("remaining_course", 0), 0);
		m = modes(d, R.id.ll_order_day2_row3_20);
		assertEquals("1对3(可再带2人练车，2学时)[已选]", shadowOf(m).getItems()[2].toString());
		// Switching modes returns the old 2 hours and charges the new mode: 10 + 2 − 1.5 = 10.5,
		// so item 1 costs 1.5 hours.
		shadowOf(m).clickOnItem(1);
		assertEquals(10.5f, prefs().getFloat("remaining_course", 0), 0);
		// Item 3 clears the slot: all hours come back (12) and the cell text goes blank.
		shadowOf(modes(d, R.id.ll_order_day2_row3_20)).clickOnItem(3);
		assertEquals(12f, prefs().getFloat("remaining_course", 0), 0);
		assertEquals("", text(d, R.id.tv_order_day2_row3_drive_type_20));
		idleFor(10);
		// With no slot chosen the booking button stays disabled.
		assertFalse(d.findViewById(R.id.bt_right_now_order).isEnabled());

		shadowOf(modes(d, R.id.ll_order_day2_row3_20)).clickOnItem(0);
		idleFor(10);
		d.findViewById(R.id.bt_right_now_order).performClick();
		waitFor("booked by hours", () -> "已预约".equals(text(d, R.id.tv_order_day2_row3_drive_type_20)));
		// Item 0 cost 1 hour, so after booking the stored balance drops from 12 to 11.
		assertEquals(11f, prefs().getFloat("course", 0), 0);
		// A booking paid with hours starts no other screen.
		assertNull(shadowOf(d).getNextStartedActivity());
	}

	@Test
	public void shortfallOffersToBuyHoursAndFavouriteNeedsALogin() throws Exception {
		// No loginSeedUser here, so the screen runs without a logged-in user.
		prefs().edit().putInt("jfstatus", 1).putInt("jftype", 1).putFloat("course", 1f).commit();
		CoachDetailsActivity d = coach1();
		int toasts = ShadowToast.shownToastCount();
		d.findViewById(R.id.bt_collect_coach).performClick();
		waitFor("refusal", () -> ShadowToast.shownToastCount() > toasts);
		// The favourite request fails and the button keeps its un-favourited label.
		assertEquals("数据获取失败", ShadowToast.getTextOfLatestToast());
		assertEquals("收藏教练", text(d, R.id.bt_collect_coach));

		// Item 1 costs 1.5 hours but only 1 is stored, so the slot is not taken and a buy dialog
		// appears instead.
		shadowOf(modes(d, R.id.ll_order_day2_row3_20)).clickOnItem(1);
		idleFor(10);
		assertEquals("", text(d, R.id.tv_order_day2_row3_drive_type_20));
		AlertDialog buy = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您的学时已不足，是否需要购买", shadowOf(buy).getMessage().toString());
		buy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleFor(10);
		Intent i = shadowOf(d).getNextStartedActivity();
		assertEquals(MyCourseHourAcitivity.class.getName(), i.getComponent().getClassName());
		// The hour screen is given the remaining balance, still 1 because nothing was deducted.
		assertEquals(1f, i.getFloatExtra("from_coach_detail_remaining_course", 0), 0);
	}

	/** Each screen, opened with i, closes its loading dialog and shows a toast. */
	@SuppressWarnings("unchecked")
	static void failsWithToast(Intent i, Class<?>... screens) throws Exception {
		for (Class<?> c : screens) {
			int toasts = ShadowToast.shownToastCount();
			// The unchecked cast lets one loop take any activity class; buildActivity needs a
			// Class of an Activity subtype.
			Robolectric.buildActivity((Class<Activity>) c, i).setup();
			// The toast count is taken before setup, so only a toast raised by this screen
			// satisfies the wait.
			waitFor(c.getSimpleName() + " toast", () -> ShadowToast.shownToastCount() > toasts);
			// The latest dialog is the screen's loading dialog; it must be closed, not left
			// spinning.
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		}
	}

	@Test
	public void loadsWithoutServerOrWithAReplyThatIsNoJsonSayTheyFailed() throws Exception {
		loginSeedUser();
		// One intent carries every extra the four screens read: a coach id and a position.
		Intent i = new Intent().putExtra("tid", 1).putExtra("latitude", "36.7068").putExtra("longitude", "119.1618");
		Class<?>[] screens = { Coach_ListActivity.class, FilterSchoolListActivity.class, CoachCommentsActivity.class,
				CollectionCoach_ListActivity.class };
		BackendServer.stop();
		failsWithToast(i, screens);
		// The same screens again, now reached but answered with HTML, which cannot be parsed as
		// JSON.
		HttpServer s = answering("<html>服务器维护中</html>");
		try {
			failsWithToast(i, screens);
		} finally {
			// In finally, so the stub server stops even when an assertion fails; stop(0) waits for
			// no open exchange.
			s.stop(0);
		}
	}

	/** Coach 1 without star, service and gender figures: counts taken as 0, no gender filter matches it. */
	@Test
	public void coachRowsWithNullCountsAndGender() throws Exception {
		loginSeedUser();
		// Coach 2 has real figures (27 stars over 6 services, gender 2) to set against coach 1's
		// nulls.
		HttpServer s = answering("[{\"id\": 1, \"name\": \"王建国\", \"star_num\": null, \"service_num\": null, "
				+ "\"gender\": null, \"driver_age\": 12, \"license_type\": 4}, {\"id\": 2, \"name\": \"李秀英\", "
				+ "\"star_num\": 27, \"service_num\": 6, \"gender\": 2, \"driver_age\": 8, \"license_type\": 4}]");
		try {
			// Both list screens use the same layout ids, so one loop checks both.
			for (Class<? extends Activity> c : Arrays.asList(Coach_ListActivity.class, CollectionCoach_ListActivity.class)) {
				Activity a = Robolectric.buildActivity(c, new Intent()).setup().get();
				ListView lv = (ListView) a.findViewById(R.id.ac_map_list_Coachinglist);
				waitFor("coaches", () -> lv.getAdapter() != null);
				assertEquals(2, lv.getAdapter().getCount());
				// Sorting by popularity must cope with the null counts before any filter is used.
				a.findViewById(R.id.ac_map_list_popularity).performClick();
				withText(a.getWindow().getDecorView(), "筛选").performClick();
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
				assertEquals(1, lv.getAdapter().getCount());
				withText(a.getWindow().getDecorView(), "筛选").performClick();
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
				// Item 1 matches neither coach, so the empty-state view is shown.
				assertEquals(View.VISIBLE, a.findViewById(R.id.rl_not_found_any_schools).getVisibility());
			}
		} finally {
			s.stop(0);
		}
	}

	/** A coach without free time says so; booking waits for chosen slots; a tap on favourite or booking shows the dialog. */
	@Test
	public void detailsNoFreeTimeNoBookingBeforeSlotsAndTapsShowTheDialog() throws Exception {
		// a platform that refuses world-writable preferences (target 24 on), the screen the first to open them
		RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion = 24;
		// No coach 99 exists, so the screen has no free time to offer.
		Intent i = new Intent().putExtra("tid", 99);
		CoachDetailsActivity none = Robolectric.buildActivity(CoachDetailsActivity.class, i).setup().get();
		waitFor("notice", () -> ShadowToast.showedToast("该教练没有空闲时间"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// With nothing loaded the booking button stays disabled.
		assertFalse(none.findViewById(R.id.bt_right_now_order).isEnabled());

		loginSeedUser();
		CoachDetailsActivity d = coach1();
		// For the seed user coach 1 is already a favourite, so the button offers to remove it.
		waitFor("a favourite", () -> "取消收藏".equals(text(d, R.id.bt_collect_coach)));
		d.findViewById(R.id.bt_collect_coach).performClick();
		// The tap shows a dialog at once, before the server replies.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		waitFor("favourite off", () -> "收藏教练".equals(text(d, R.id.bt_collect_coach)));
		shadowOf(modes(d, R.id.ll_order_day2_row3_20)).clickOnItem(0);
		idleFor(10);
		d.findViewById(R.id.bt_right_now_order).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// No hour balance is stored for this user, so booking goes on to start another screen.
		waitFor("payment", () -> shadowOf(d).getNextStartedActivity() != null);
	}
}
