/*
 * Checks the rules behind the order list buttons, cancel refunds, state tabs and the filter
 * dialog, failed loads, star rating, and the hour and invite figures. Every test starts from a
 * fresh seeded server with user 1 logged in, and opens screens directly rather than through the
 * drawer. list(n) opens the order list and waits for n rows. post calls the backend directly so
 * the server's state can change behind an open screen. Other users are chosen by rewriting the
 * "id" preference before a screen opens.
 */
package cn.cyravan.orders;

import static cn.cyravan.AppTestSupport.waitFor;
import static cn.cyravan.orders.OrdersJobsTest.orders;
import static cn.cyravan.orders.OrdersJobsTest.row;
import static cn.cyravan.orders.OrdersJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import cn.cyravan.AppTestSupport;
import cn.cyravan.R;
import cn.cyravan.server.BackendServer;
import cn.cyravan.ui.CollectionCoach_ListActivity;
import cn.cyravan.ui.CommentCoachActivity;
import cn.cyravan.ui.DriveExamScoreAcitivity;
import cn.cyravan.ui.MyCourseHourAcitivity;
import cn.cyravan.ui.MyInviteCodeAcitivity;
import cn.cyravan.ui.MyOrdersListActivity;
import cn.cyravan.utils.Constant;
import cn.cyravan.utils.HttpUtils;

import java.util.HashMap;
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

/** The rules the order, comment, hour and invite screens rest on (seed orders 1-8 of user 1, 9-11 of user 2). */
@RunWith(RobolectricTestRunner.class)
public class OrdersRulesTest {
	@Before
	public void setUp() {
		AppTestSupport.freshServer();
		AppTestSupport.loginSeedUser();
	}

	static MyOrdersListActivity list(int n) throws Exception {
		// Builds the order list directly and returns it once exactly n rows are loaded.
		return orders(Robolectric.buildActivity(MyOrdersListActivity.class).setup().get(), n);
	}

	static int count(MyOrdersListActivity a) {
		// The rows the adapter holds now, after any tab or filter.
		return ((ListView) a.findViewById(R.id.lv_my_orders_list)).getAdapter().getCount();
	}

	static String post(String servlet, String method, Object... kv) throws Exception {
		Map<String, Object> p = new HashMap<String, Object>();
		// kv alternates key and value; keys must be Strings, and an odd length throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < kv.length; i += 2) {
			p.put((String) kv[i], kv[i + 1]);
		}
		return HttpUtils.submitSendHttpPost(servlet, method, p, "gbk");
	}

	/** C comment, P continue paying, X cancel, D details; '-' where the button is hidden. */
	static String buttons(View r) {
		int[] ids = { R.id.bt_comment_coach, R.id.bt_continue_pay, R.id.bt_cancle_order, R.id.bt_order_details };
		String s = "";
		for (int i = 0; i < ids.length; i++) {
			// Order 2's "C-XD" means comment, cancel and details are shown and payment is hidden.
			s += r.findViewById(ids[i]).getVisibility() == View.VISIBLE ? "CPXD".charAt(i) : '-';
		}
		return s;
	}

	@Test
	public void orderButtonsFollowServiceTypeAndState() throws Exception {
		MyOrdersListActivity a = list(8);
		// 1 sign-up paid, 2 booking paid, 3 booking unpaid, 4 timed out, 5 refunded, 6 hours paid, 7 hours unpaid,
		// 8 booking paid and commented
		String[] expected = { "---D", "C-XD", "-P-D", "---D", "---D", "---D", "-P-D", "--XD" };
		for (int id = 1; id <= 8; id++) {
			// Order id n is checked against expected[n − 1].
			assertEquals("order " + id, expected[id - 1], buttons(row(a, id)));
		}
	}

	/** The hour class loses a share of the hours, any other class a share of the fee; a refused cancel is told. */
	@Test
	public void refundRuleByClassAndRefusedCancel() throws Exception {
		// jftype 1 with a share of 0.2 for the hour class; jfstatus and remove_fee stay set when
		// the user is switched below.
		AppTestSupport.prefs().edit().putInt("jftype", 1).putInt("jfstatus", 1).putFloat("remove_fee", 0.2f).commit();
		final MyOrdersListActivity a = list(8);
		row(a, 2).findViewById(R.id.bt_cancle_order).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// For the hour class the share is taken in hours.
		assertEquals("取消预约后将扣除0.4课时，确定取消？", shadowOf(d).getMessage().toString());
		// Order 2 is cancelled on the server first, so the cancel the screen sends is refused and
		// reported.
		post(Constant.URL_SERVLET_TEACHER_SERVLET, "cancleResumeOrder", "uid", 1, "pid", 2);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("refusal told", () -> "数据获取异常".equals(ShadowToast.getTextOfLatestToast()));

		// User 2, not in the hour class (jftype 2), with the same 0.2 share now taken from the
		// fee.
		AppTestSupport.prefs().edit().putInt("id", 2).putInt("jftype", 2).commit();
		// User 2 has the three seed orders 9 to 11.
		MyOrdersListActivity b = list(3);
		row(b, 10).findViewById(R.id.bt_cancle_order).performClick();
		assertEquals("取消预约后将扣除20.0元手续费，确定取消？",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void stateTabsAndFilterDialog() throws Exception {
		final MyOrdersListActivity a = list(8);
		int[] tabs = { R.id.ll_has_pay, R.id.ll_cancle, R.id.ll_reback, R.id.ll_no_pay };
		// Paid orders 1, 2, 6 and 8; timed-out order 4; refunded order 5; unpaid orders 3 and 7.
		int[] counts = { 4, 1, 1, 2 };
		for (int i = 0; i < tabs.length; i++) {
			a.findViewById(tabs[i]).performClick();
			assertEquals(counts[i], count(a));
		}
		// a reload keeps the chosen tab: a new unpaid order joins the 未支付 rows
		post(Constant.URL_SERVLET_COURSE_SERVLET, "generateBuyCourseOrder", "id", 1, "course_buy_hour", "1");
		// The broadcast makes the open list reload, with the 未支付 tab still chosen.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("refresh_order"));
		// Two unpaid orders plus the new one gives 3.
		waitFor("reload", () -> count(a) == 3);

		// 全部, 超时取消, 已支付, 未支付, 已取消, 取消
		int[] items = { 1, 4, 5, 0 };
		// 超时取消 finds order 4, 已取消 finds none, the cancel entry keeps the previous empty result,
		// and 全部 shows 8 + 1 = 9.
		counts = new int[] { 1, 0, 0, 9 };
		for (int i = 0; i < items.length; i++) {
			a.findViewById(R.id.iv_filter).performClick();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(items[i]);
			assertEquals(counts[i], count(a));
			// The empty-state view shows exactly when no row is left.
			assertEquals(counts[i] == 0 ? View.VISIBLE : View.GONE, a.findViewById(R.id.rl_not_found_any_orders).getVisibility());
		}
	}

	/** With the server gone: a reload says so and keeps the loaded orders; each drawer screen stops waiting. */
	@Test
	public void failedLoadsEndTheWaiting() throws Exception {
		final MyOrdersListActivity a = list(8);
		BackendServer.stop();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("refresh_order"));
		// The reload fails with a toast and leaves the rows already loaded in place.
		waitFor("reload failure told", () -> "数据获取异常".equals(ShadowToast.getTextOfLatestToast()));
		a.findViewById(R.id.ll_has_pay).performClick();
		// The paid tab still finds its 4 orders from the earlier load.
		assertEquals(4, count(a));

		for (Class<? extends Activity> c : new Class[] { DriveExamScoreAcitivity.class, MyInviteCodeAcitivity.class,
				MyCourseHourAcitivity.class }) {
			Robolectric.buildActivity(c).setup();
			// Taken right after setup, so this is the screen's own loading dialog.
			final Dialog d = ShadowDialog.getLatestDialog();
			waitFor(c.getSimpleName() + " done loading", () -> !d.isShowing());
		}
		AppTestSupport.freshServer();
	}

	static int lit(CommentCoachActivity c) {
		int n = 0;
		for (int id : new int[] { R.id.iv_star0, R.id.iv_star1, R.id.iv_star2, R.id.iv_star3, R.id.iv_star4 }) {
			// A star counts as lit when its tag is "yes", the state the rating view keeps.
			n += "yes".equals(c.findViewById(id).getTag()) ? 1 : 0;
		}
		return n;
	}

	/** An unlit star lights the stars up to itself; a lit one puts out itself and those after it. */
	@Test
	public void starRating() {
		CommentCoachActivity c = Robolectric.buildActivity(CommentCoachActivity.class).setup().get();
		int[] taps = { R.id.iv_star3, R.id.iv_star3, R.id.iv_star1, R.id.iv_star0, R.id.iv_star4 };
		// Star 3 unlit lights 0 to 3 (4); lit, it puts out itself (3); star 1 lit leaves 1; star 0
		// lit leaves 0; star 4 unlit lights all 5.
		int[] after = { 4, 3, 1, 0, 5 };
		for (int i = 0; i < taps.length; i++) {
			c.findViewById(taps[i]).performClick();
			assertEquals("tap " + i, after[i], lit(c));
		}
	}

	/** User 2 is in the 精品班 (no buying hours) and invited nobody; user 3 never signed up; user 1 comes from a coach's details. */
	@Test
	public void hourAndInviteFigures() throws Exception {
		AppTestSupport.prefs().edit().putInt("id", 2).commit();
		final MyCourseHourAcitivity h = Robolectric.buildActivity(MyCourseHourAcitivity.class).setup().get();
		waitFor("course info", () -> text(h, R.id.tv_apply_class_type).length() > 0);
		assertEquals("精品班", text(h, R.id.tv_apply_class_type));
		// Without buying hours, the hours row and the buy button are hidden.
		assertEquals(View.GONE, h.findViewById(R.id.ll_course_hour).getVisibility());
		assertEquals(View.GONE, h.findViewById(R.id.bt_buy).getVisibility());

		final MyInviteCodeAcitivity v = Robolectric.buildActivity(MyInviteCodeAcitivity.class).setup().get();
		waitFor("invite summary", () -> text(v, R.id.tv_my_invite_code).length() > 0);
		assertEquals("CY10002", text(v, R.id.tv_my_invite_code));
		assertEquals("0", text(v, R.id.tv_my_invite_count));
		assertEquals("0.0驾培币", text(v, R.id.tv_last_my_invite_reward));

		AppTestSupport.prefs().edit().putInt("id", 3).commit();
		final MyCourseHourAcitivity n = Robolectric.buildActivity(MyCourseHourAcitivity.class).setup().get();
		waitFor("no sign-up", () -> text(n, R.id.tv_apply_class_type).length() > 0);
		assertEquals("未报名", text(n, R.id.tv_apply_class_type));
		// A user who never signed up has nothing to buy.
		assertEquals(View.GONE, n.findViewById(R.id.bt_buy).getVisibility());

		// from the coach details screen: its hour figures are kept
		AppTestSupport.prefs().edit().putInt("id", 1).commit();
		Intent fromCoach = new Intent().putExtra("from_coach_detail_course", 12f)
				.putExtra("from_coach_detail_remaining_course", 10f);
		final MyCourseHourAcitivity c = Robolectric.buildActivity(MyCourseHourAcitivity.class, fromCoach).setup().get();
		waitFor("course info", () -> text(c, R.id.tv_apply_class_type).length() > 0);
		// The figures from the extras are written to preferences and not replaced by the server's.
		assertEquals(10f, AppTestSupport.prefs().getFloat("remaining_course", 0), 0);
		assertEquals(12f, AppTestSupport.prefs().getFloat("course", 0), 0);
	}

	@Test
	public void favouritesWithNoUserStoredShowTheEmptyList() throws Exception {
		// With no user id stored the favourites screen has nobody to load for.
		AppTestSupport.prefs().edit().remove("id").commit();
		CollectionCoach_ListActivity a = Robolectric.buildActivity(CollectionCoach_ListActivity.class).setup().get();
		waitFor("dialog closed", () -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(View.VISIBLE, a.findViewById(R.id.rl_not_found_any_schools).getVisibility());
		// The list is hidden and the empty-state view takes its place.
		assertFalse(a.findViewById(R.id.ac_map_list_Coachinglist).isShown());
	}
}
