/*
 * Drives each screen reached from HomeActivity's drawer grid as the seed user: orders, exam
 * scores, invites, course hours and favourites. fromDrawer opens home, taps the profile image,
 * clicks a grid position and builds the activity that click started from its recorded intent. next
 * and started do the same for later hops and assert the class started. Order tests go through row,
 * which draws one order's view with the list's own adapter, so its buttons can be clicked without
 * the ListView laying out. Results are read from view texts, toasts, started intents, preferences,
 * or by querying the backend directly through HttpUtils.
 */
package cn.cyravan.orders;

import static cn.cyravan.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import cn.cyravan.AppTestSupport;
import cn.cyravan.R;
import cn.cyravan.adapter.MyOrdersListAdapter;
import cn.cyravan.buttom.HomeActivity;
import cn.cyravan.server.BackendServer;
import cn.cyravan.ui.CoachDetailsActivity;
import cn.cyravan.ui.CollectionCoach_ListActivity;
import cn.cyravan.ui.CommentCoachActivity;
import cn.cyravan.ui.DriveExamScoreAcitivity;
import cn.cyravan.ui.MyCourseHourAcitivity;
import cn.cyravan.ui.MyInviteCodeAcitivity;
import cn.cyravan.ui.MyOrdersListActivity;
import cn.cyravan.ui.OrderDetailsAcitivity;
import cn.cyravan.ui.PaylogAcitivity;
import cn.cyravan.ui.WXPayActivity;
import cn.cyravan.utils.Constant;
import cn.cyravan.utils.HttpUtils;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Each screen opened from the drawer's shortcut of HomeActivity, then used as a user does. */
@RunWith(RobolectricTestRunner.class)
public class OrdersJobsTest {
	@Before
	public void setUp() {
		// The server is reset first and the seed user logged in after, so every test starts as
		// user 1 with the seed orders.
		AppTestSupport.freshServer();
		AppTestSupport.loginSeedUser();
	}

	/** Home, profile image, the drawer's shortcut at pos: the screen it starts. */
	static <T extends Activity> T fromDrawer(int pos, Class<T> cls) {
		// Each call builds a new HomeActivity, so no drawer state carries over between calls.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.map_mine_img).performClick();
		((GridView) home.findViewById(R.id.fr_menu_slider_gridview)).performItemClick(null, pos, pos);
		return next(home, cls);
	}

	static <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent i = started(from, cls);
		// Robolectric only records a started intent; building the activity from it here delivers
		// the intent's extras to the new screen.
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	static Intent started(Activity from, Class<?> cls) {
		// getNextStartedActivity removes the intent it returns, so each one is seen once; if
		// nothing was started, the next line throws a NullPointerException.
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return i;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The order list once loaded with n rows. */
	static MyOrdersListActivity orders(MyOrdersListActivity a, final int n) throws Exception {
		final ListView lv = (ListView) a.findViewById(R.id.lv_my_orders_list);
		// The wait needs both the adapter and exactly n rows, so a partial or earlier load does
		// not pass.
		waitFor(n + " orders", () -> lv.getAdapter() != null && lv.getAdapter().getCount() == n);
		return a;
	}

	/** The row view of order id, as the list's adapter draws it. */
	static View row(MyOrdersListActivity a, int id) {
		ListView lv = (ListView) a.findViewById(R.id.lv_my_orders_list);
		MyOrdersListAdapter ad = (MyOrdersListAdapter) lv.getAdapter();
		for (int i = 0; i < ad.getCount(); i++) {
			// equals on the stored id against a boxed int only matches when the adapter keeps ids
			// as Integer.
			if (ad.getData().get(i).get("id").equals(id)) {
				// A null convertView inflates a fresh row on each call, so a call after a reload
				// shows the new data.
				return ad.getView(i, null, lv);
			}
		}
		throw new AssertionError("no order " + id);
	}

	static String rowState(MyOrdersListActivity a, int id) {
		return ((TextView) row(a, id).findViewById(R.id.tv_order_state)).getText().toString();
	}

	static void clickPositive() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void ordersListPaysAndCancels() throws Exception {
		final MyOrdersListActivity a = orders(fromDrawer(1, MyOrdersListActivity.class), 8);
		// Order 3 is an unpaid booking, so its row offers continuing payment.
		row(a, 3).findViewById(R.id.bt_continue_pay).performClick();
		Intent pay = started(a, WXPayActivity.class);
		assertEquals(100.0, pay.getDoubleExtra("fee", 0), 0);
		assertEquals("练车预约", pay.getStringExtra("body"));
		assertEquals("预约李秀英教练-1学时-C1", pay.getStringExtra("detail"));
		// The trade number ends in the order id padded to four digits.
		assertTrue(pay.getStringExtra("out_trade_no").endsWith("0003"));

		row(a, 2).findViewById(R.id.bt_cancle_order).performClick();
		clickPositive();
		// The row is redrawn until the reloaded list shows order 2 as refunded.
		waitFor("order 2 refunded", () -> "已退款".equals(rowState(a, 2)));
		assertEquals(View.GONE, row(a, 2).findViewById(R.id.bt_cancle_order).getVisibility());
	}

	@Test
	public void orderDetailsShowTheOrderAndContinuePaying() throws Exception {
		MyOrdersListActivity a = orders(fromDrawer(1, MyOrdersListActivity.class), 8);
		row(a, 2).findViewById(R.id.bt_order_details).performClick();
		// A booking order opens OrderDetailsAcitivity, while hours order 7 below opens
		// PaylogAcitivity.
		final OrderDetailsAcitivity booked = next(a, OrderDetailsAcitivity.class);
		waitFor("booking details", () -> text(booked, R.id.tv_order_state).length() > 0);
		assertEquals("已支付", text(booked, R.id.tv_order_state));
		// The seed booking is tomorrow at 09:00, so the expected text is built from today's date.
		assertEquals(LocalDate.now().plusDays(1) + " 09:00:00", text(booked, R.id.tv_drive_train_time));
		assertEquals(View.GONE, booked.findViewById(R.id.bt_continue_pay).getVisibility());

		row(a, 7).findViewById(R.id.bt_order_details).performClick();
		final PaylogAcitivity unpaid = next(a, PaylogAcitivity.class);
		waitFor("hours order details", () -> text(unpaid, R.id.tv_order_state).length() > 0);
		assertEquals("未支付", text(unpaid, R.id.tv_order_state));
		assertEquals("300.0", text(unpaid, R.id.tv_order_price));
		// An hours order has no training time, so that row is hidden.
		assertEquals(View.GONE, unpaid.findViewById(R.id.ll_drive_train_time).getVisibility());
		unpaid.findViewById(R.id.bt_continue_pay).performClick();
		Intent pay = started(unpaid, WXPayActivity.class);
		// The trade number sent to payment is the order id the screen shows.
		assertEquals(text(unpaid, R.id.tv_orderid), pay.getStringExtra("out_trade_no"));
		assertEquals(300.0, pay.getDoubleExtra("fee", 0), 0);
		assertEquals("购买学时", pay.getStringExtra("body"));
	}

	@Test
	public void orderDetailsReportAFailedLoad() throws Exception {
		BackendServer.stop();
		Intent i = new Intent(RuntimeEnvironment.getApplication(), PaylogAcitivity.class);
		// Opened with the extras the order list would pass for unpaid order 7, but with the server
		// stopped.
		Robolectric.buildActivity(PaylogAcitivity.class, i.putExtra("id", 7).putExtra("display_type", "no_pay")).setup();
		waitFor("load failed", () -> "数据获取异常".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void commentOnTheCoachMarksTheOrderCommented() throws Exception {
		final MyOrdersListActivity a = orders(fromDrawer(1, MyOrdersListActivity.class), 8);
		row(a, 2).findViewById(R.id.bt_comment_coach).performClick();
		final CommentCoachActivity c = next(a, CommentCoachActivity.class);
		// An empty comment is refused with a toast, and the screen stays open.
		c.findViewById(R.id.bt_submit).performClick();
		assertEquals("评论内容不能为空", ShadowToast.getTextOfLatestToast());
		assertFalse(c.isFinishing());

		// Stars are counted from 0, so tapping star 3 lights four stars; the server stores 4.
		c.findViewById(R.id.iv_star3).performClick();
		((EditText) c.findViewById(R.id.et_comments)).append("王教练讲得很清楚");
		// Eight characters typed out of 200 leaves 192.
		assertEquals("192", text(c, R.id.left_word_num));
		c.findViewById(R.id.bt_submit).performClick();
		waitFor("comment stored", () -> c.isFinishing());
		assertEquals("评价成功", ShadowToast.getTextOfLatestToast());
		// Closing the comment screen reloads the list, and the comment button of order 2 goes
		// away.
		waitFor("list reloaded", () -> row(a, 2).findViewById(R.id.bt_comment_coach).getVisibility() == View.GONE);

		Map<String, Object> p = new HashMap<String, Object>();
		p.put("tid", 1);
		p.put("num", 1);
		// num 1 asks for coach 1's latest comment only, so the first object is the one just
		// written.
		JSONArray latest = new JSONArray(HttpUtils.getContentBySendHttpGet(Constant.URL_SERVLET_TEACHERCOMMENT_SERVLET,
				"getTeacherComments", p, "gbk"));
		assertEquals(4, latest.getJSONObject(0).getInt("star"));
		assertEquals("王教练讲得很清楚", latest.getJSONObject(0).getString("details"));
	}

	/** A paid booking whose data has no comment flag, drawn in the row view of another: its own order is commented. */
	@Test
	public void commentButtonOfABookingWithoutCommentFlag() throws Exception {
		MyOrdersListActivity a = orders(fromDrawer(1, MyOrdersListActivity.class), 8);
		ListView lv = (ListView) a.findViewById(R.id.lv_my_orders_list);
		ArrayList<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> m : ((MyOrdersListAdapter) lv.getAdapter()).getData()) {
			if (m.get("id").equals(2)) {
				rows.add(m);
				// The same map and a copy: the first keeps order 2's data, and the copy is changed
				// below.
				rows.add(new HashMap<String, Object>(m));
			}
		}
		rows.get(1).remove("iscomment");
		rows.get(1).put("id", 99);
		// The null arguments are left null; this test only needs the rows and the item layout.
		MyOrdersListAdapter ad = new MyOrdersListAdapter(a, rows, null, R.layout.ac_my_orders_list_item, null, null);
		// Row 1 is drawn into the view made for row 0, as a ListView recycles rows, and must still
		// show its own comment button.
		View v = ad.getView(1, ad.getView(0, null, lv), lv);
		assertEquals(View.VISIBLE, v.findViewById(R.id.bt_comment_coach).getVisibility());
		v.findViewById(R.id.bt_comment_coach).performClick();
		// The tap sends the id of the row drawn last (99), not that of order 2, whose view was
		// reused.
		assertEquals(99, started(a, CommentCoachActivity.class).getIntExtra("pid", 0));
	}

	@Test
	public void examScores() throws Exception {
		final DriveExamScoreAcitivity a = fromDrawer(2, DriveExamScoreAcitivity.class);
		final TableLayout t = (TableLayout) a.findViewById(R.id.tl_exam_score);
		// Three children: the table's first row plus two scores; row 1 is the first score.
		waitFor("score rows", () -> t.getChildCount() == 3);
		TableRow r = (TableRow) t.getChildAt(1);
		assertEquals("科目二", ((TextView) r.getChildAt(0)).getText().toString());
		assertEquals("76", ((TextView) r.getChildAt(1)).getText().toString());
		// The seed dates the exam 20 days before today, so the expected text is built from today.
		assertEquals(LocalDate.now().minusDays(20) + " 09:30:00", ((TextView) r.getChildAt(2)).getText().toString());
	}

	@Test
	public void inviteRecords() throws Exception {
		final MyInviteCodeAcitivity a = fromDrawer(3, MyInviteCodeAcitivity.class);
		waitFor("invite summary", () -> text(a, R.id.tv_my_invite_code).length() > 0);
		assertEquals("CY10001", text(a, R.id.tv_my_invite_code));
		assertEquals("1", text(a, R.id.tv_my_invite_count));
		assertEquals("50.0驾培币", text(a, R.id.tv_my_invite_reward));
		assertEquals("30.0驾培币", text(a, R.id.tv_last_my_invite_reward));
		// Row 1 is the first invite record: the invitee's name, then the status.
		TableRow r = (TableRow) ((TableLayout) a.findViewById(R.id.tl_invite_record)).getChildAt(1);
		assertEquals("李四", ((TextView) r.getChildAt(0)).getText().toString());
		assertEquals("邀请成功", ((TextView) r.getChildAt(1)).getText().toString());
	}

	/** Buying: a field that is no number sends nothing, so the one order made is the twelfth (the seed has 11). */
	@Test
	public void courseHoursAndBuyingMore() throws Exception {
		final MyCourseHourAcitivity a = fromDrawer(4, MyCourseHourAcitivity.class);
		waitFor("course info", () -> text(a, R.id.tv_apply_class_type).length() > 0);
		assertEquals("学时班", text(a, R.id.tv_apply_class_type));
		assertEquals("12.0", text(a, R.id.tv_my_course_hour_payed));
		// what the coach details screen later books against
		assertEquals(12f, AppTestSupport.prefs().getFloat("course", 0), 0);
		assertEquals(12f, AppTestSupport.prefs().getFloat("remaining_course", 0), 0);
		// The empty entry is not a number and creates no order; only "2" makes one.
		for (String typed : new String[] { "", "2" }) {
			a.findViewById(R.id.bt_buy).performClick();
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) shadowOf(d).getView()).setText(typed);
			clickPositive();
			// The sleep gives the background request time to finish before the main looper is run.
			Thread.sleep(300);
			AppTestSupport.idleFor(10);
		}
		// peek leaves the intent in place, so started below can still take it.
		waitFor("pay screen", () -> shadowOf(a).peekNextStartedActivity() != null);
		Intent pay = started(a, WXPayActivity.class);
		assertTrue(pay.getStringExtra("out_trade_no").endsWith("0012"));
		// Two hours at 100 each.
		assertEquals(200.0, pay.getDoubleExtra("fee", 0), 0);
		assertEquals("购买学时", pay.getStringExtra("body"));
		assertEquals("购买2.0学时", pay.getStringExtra("detail"));
	}

	@Test
	public void favouriteCoachesSortFilterAndOpen() throws Exception {
		final CollectionCoach_ListActivity a = fromDrawer(5, CollectionCoach_ListActivity.class);
		final ListView lv = (ListView) a.findViewById(R.id.ac_map_list_Coachinglist);
		waitFor("favourites", () -> lv.getAdapter() != null && lv.getAdapter().getCount() == 2);
		a.findViewById(R.id.ac_map_list_popularity).performClick();
		assertEquals("赵丽", name(lv, 0));
		a.findViewById(R.id.ac_map_list_drive_age).performClick();
		assertEquals("王建国", name(lv, 0));
		// Calls the screen's filter handler directly with no view; it opens the same filter
		// dialog.
		a.filterCoach(null);
		// Item 2 leaves one favourite coach, 赵丽.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("赵丽", name(lv, 0));

		lv.performItemClick(null, 0, 0);
		Intent details = started(a, CoachDetailsActivity.class);
		assertEquals(4, details.getIntExtra("tid", 0));
		// The details intent carries the coach's school name under "sname".
		assertEquals("白浪河驾校", details.getStringExtra("sname"));
	}

	@SuppressWarnings("unchecked")
	static String name(ListView lv, int pos) {
		// Adapter items are maps keyed by field name; the unchecked cast reads the "name" value.
		return (String) ((Map<String, Object>) lv.getAdapter().getItem(pos)).get("name");
	}
}
