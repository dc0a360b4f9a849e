/*
 * Tests the sign-up flow against a reset backend. It covers the home panel's sign-up state and the
 * confirmation screen's prices. It follows the deposit hand-off to WXPayActivity and the
 * my-sign-up-info screen, with or without extras. A screen started by a click is rebuilt from the
 * intent that started returns, so each step sees what the previous screen sent. signedUpPanel
 * gives a logged-in seed user whose panel shows the completed sign-up. Other tests log in a new
 * phone, stop the backend or answer from a bare server to reach the empty and failure paths.
 */
package cn.cyravan.signup;

import static cn.cyravan.AppTestSupport.*;
import static cn.cyravan.signup.Steps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import cn.cyravan.R;
import cn.cyravan.buttom.HomeActivity;
import cn.cyravan.server.BackendServer;
import cn.cyravan.ui.ApplytempIDAcitivity;
import cn.cyravan.ui.DisplaySignUpNoticeAcitivity;
import cn.cyravan.ui.InformationConfirmationActivity;
import cn.cyravan.ui.Login2Activity;
import cn.cyravan.ui.MySignupInfoActivity;
import cn.cyravan.ui.PhysicalExaminationAcitivity;
import cn.cyravan.ui.TakePictureIntroduceAcitivity;
import cn.cyravan.ui.WXPayActivity;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The sign-up panel, the sign-up confirmation with its deposit, and my sign-up info. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {
	@Before
	public void setUp() {
		freshServer();
	}

	/**
	 * The panel is visible before its sign-up state is known, so the completed-sign-up button is
	 * waited for, not asserted at once.
	 */
	private HomeActivity signedUpPanel() throws Exception {
		loginSeedUser();
		final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		signUpPanel(home);
		assertEquals(View.VISIBLE, home.findViewById(R.id.home_4_activity).getVisibility());
		waitFor("sign-up state", () -> home.findViewById(R.id.bt_complete_signup).getVisibility() == View.VISIBLE);
		return home;
	}

	@Test
	public void panelShowsTheSignUpStateCallsAndOpensTheInfoPages() throws Exception {
		HomeActivity home = signedUpPanel();
		assertEquals(View.GONE, home.findViewById(R.id.sign_btn_key_registration).getVisibility());
		// Loading the panel stores the server's service number, course limits, fee and sign-up
		// flag in the preferences, as asserted here.
		assertEquals("0536-8888888", prefs().getString("service_tel", null));
		assertEquals(1, prefs().getInt("jfstatus", 0));
		assertEquals(0.2f, prefs().getFloat("remove_fee", 0), 0);
		assertEquals(24, prefs().getInt("max_course", 0));
		assertEquals(12f, prefs().getFloat("course", 0), 0);
		assertTrue(prefs().getBoolean("is_signup", false));
		waitFor("drawer name", () -> text(home, R.id.fr_menu_slider_username).equals("张三"));

		home.findViewById(R.id.fr_consultation_time_telephone).performClick();
		// The consult number is dialled only after the alert's positive button, with the stored
		// service number.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleFor(10);
		Intent call = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:0536-8888888", call.getDataString());

		// rows, pages and titles are matched by index, so a new row needs an entry in all three
		// arrays.
		int[] rows = {R.id.ac_information_Registration_required, R.id.fr_locally_Registration_rl_information,
				R.id.fr_locally_Registration_rl_information3, R.id.rl_apply_temp_id};
		Class<?>[] pages = {DisplaySignUpNoticeAcitivity.class, PhysicalExaminationAcitivity.class,
				TakePictureIntroduceAcitivity.class, ApplytempIDAcitivity.class};
		String[] titles = {"报名须知", "体检须知", "照相说明", "办理临时身份证明"};
		for (int i = 0; i < rows.length; i++) {
			home.findViewById(rows[i]).performClick();
			@SuppressWarnings("unchecked")
			Activity page = Robolectric.buildActivity((Class<Activity>) pages[i], started(pages[i])).setup().get();
			// texts gathers the page's text; the title is also the failure message, so a miss
			// names the page.
			assertTrue(titles[i], texts(page).contains(titles[i]));
		}

	}

	@Test
	public void newSignUpIsStoredAndPaysTheDepositThenCanBeChanged() throws Exception {
		final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		login(started(Login2Activity.class), "13900009999");
		signUpPanel(home);
		// A phone with no sign-up still gets is_signup stored, and then the registration button
		// stays visible.
		waitFor("not signed up", () -> prefs().contains("is_signup"));
		assertEquals(View.VISIBLE, home.findViewById(R.id.sign_btn_key_registration).getVisibility());
		home.findViewById(R.id.sign_btn_key_registration).performClick();
		final InformationConfirmationActivity confirm = Robolectric
				.buildActivity(InformationConfirmationActivity.class, started(InformationConfirmationActivity.class)).setup().get();
		// Prices load asynchronously; the default is C1 in the course-hour class at 3800.
		waitFor("prices", () -> text(confirm, R.id.tv_cost_yuan).equals("3800"));
		assertEquals("C1", text(confirm, R.id.ac_information_tv_Models_choice));
		confirm.findViewById(R.id.bt_serious_class).performClick();
		assertEquals("5200", text(confirm, R.id.tv_cost_yuan));
		((EditText) confirm.findViewById(R.id.et_sign_up_user)).setText("王五");
		confirm.findViewById(R.id.ac_information_confirm_registration).performClick();
		Intent pay = started(WXPayActivity.class);
		// The deposit is a fraction of the price: 5200 × 0.1 = 520, shown as 520.00 on the pay
		// screen.
		assertEquals(5200.0, pay.getDoubleExtra("price", 0), 0);
		assertEquals(0.1f, pay.getFloatExtra("deposit", 0), 0);
		assertEquals("C1驾照 精品班-定金", pay.getStringExtra("detail"));
		assertNotNull(pay.getStringExtra("out_trade_no"));
		WXPayActivity payScreen = Robolectric.buildActivity(WXPayActivity.class, pay).setup().get();
		assertEquals("金额：520.00元", text(payScreen, R.id.tv_pay_fee));
		assertTrue(confirm.isFinishing());
		// The confirmation closes itself and broadcasts the entered name for other screens.
		assertEquals("王五", broadcast("complete_signup").getStringExtra("fullname"));

		// The sign-up is stored: the panel switches, and its unpaid class can still be changed.
		waitFor("signed up", () -> home.findViewById(R.id.bt_complete_signup).getVisibility() == View.VISIBLE);
		home.findViewById(R.id.bt_complete_signup).performClick();
		MySignupInfoActivity info = Robolectric.buildActivity(MySignupInfoActivity.class, started(MySignupInfoActivity.class)).setup().get();
		// texts appears to end each view's text with |, so these checks match whole values.
		assertTrue(texts(info).contains("王五|"));
		assertTrue(texts(info).contains("精品班|"));
		assertTrue(info.findViewById(R.id.rl_drive_type).isEnabled());
		info.findViewById(R.id.rl_drive_type).performClick();
		final InformationConfirmationActivity change = Robolectric
				.buildActivity(InformationConfirmationActivity.class, started(InformationConfirmationActivity.class)).setup().get();
		waitFor("prices", () -> change.findViewById(R.id.bt_serious_class).isSelected());
		assertEquals("王五", text(change, R.id.et_sign_up_user));
		// When changing a sign-up, the stored price is shown as a double, 5200.0, where a new
		// sign-up shows 5200.
		assertEquals("5200.0", text(change, R.id.tv_cost_yuan));
		change.findViewById(R.id.ac_information_rl_Models).performClick();
		// Item 1 of the type dialog is C2; the serious class stays selected, so the price becomes
		// the C2 serious price, 5600.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("C2", text(change, R.id.ac_information_tv_Models_choice));
		assertEquals("5600", text(change, R.id.tv_cost_yuan));
		change.findViewById(R.id.ac_information_confirm_registration).performClick();
		assertEquals("C2驾照 精品班-定金", started(WXPayActivity.class).getStringExtra("detail"));
		// Confirming a change also finishes the info screen that opened it.
		assertTrue(info.isFinishing());
		// Stored: the info screen reads the changed sign-up from the server when given no extras.
		final MySignupInfoActivity stored = Robolectric.buildActivity(MySignupInfoActivity.class).setup().get();
		// With no extras, the info screen loads the sign-up from the server and shows the changed
		// type and price.
		waitFor("loaded", () -> text(stored, R.id.tv_price_value).equals("5600.0"));
		assertEquals("C2", text(stored, R.id.tv_drive_type_value));
	}

	@Test
	public void myInfoShowsTheDetailsAndLocksAPaidClass() throws Exception {
		HomeActivity home = signedUpPanel();
		home.findViewById(R.id.bt_complete_signup).performClick();
		MySignupInfoActivity info = Robolectric.buildActivity(MySignupInfoActivity.class, started(MySignupInfoActivity.class)).setup().get();
		String shown = texts(info);
		for (String s : new String[] {"张三", "22", "男", "潍坊市奎文区新华路100号", "370705200201011234", "13800000001", "C1",
				"3800.0", "380.0", "学时班"}) {
			// Each value is wrapped in | so that, for example, 22 matches only a whole field and
			// not part of the ID number.
			assertTrue(s, shown.contains("|" + s + "|"));
		}
		// For this seed sign-up the type row is disabled and its arrow hidden, so the class cannot
		// be changed.
		assertFalse(info.findViewById(R.id.rl_drive_type).isEnabled());
		assertEquals(View.GONE, info.findViewById(R.id.iv_choose_drive_type).getVisibility());
	}

	@Test
	public void confirmationRefusesAnEmptyNameAndTheTypeDialogKeepsTheClass() throws Exception {
		loginSeedUser();
		final InformationConfirmationActivity confirm = Robolectric.buildActivity(InformationConfirmationActivity.class).setup().get();
		waitFor("prices", () -> text(confirm, R.id.tv_cost_yuan).equals("3800"));
		confirm.findViewById(R.id.ac_information_rl_Models).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// The class buttons and the type dialog combine: C2 is 4000 in the course-hour class and
		// 5600 in the serious class, and switching back to course-hour returns 4000.
		assertEquals("4000", text(confirm, R.id.tv_cost_yuan));
		confirm.findViewById(R.id.bt_serious_class).performClick();
		assertEquals("5600", text(confirm, R.id.tv_cost_yuan));
		confirm.findViewById(R.id.bt_course_hour_class).performClick();
		assertEquals("4000", text(confirm, R.id.tv_cost_yuan));
		confirm.findViewById(R.id.ac_information_confirm_registration).performClick();
		idleFor(100);
		// An empty name is refused with a toast: no screen is started and the confirmation stays
		// open.
		assertEquals("请输入姓名", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertFalse(confirm.isFinishing());
	}

	@Test
	public void confirmationOpensInAnAppTargetingAndroid7() throws Exception {
		// The target SDK is set before the activity is built, so the screen's creation runs under
		// it and must still load prices.
		RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion = 24;
		final InformationConfirmationActivity confirm = Robolectric.buildActivity(InformationConfirmationActivity.class).setup().get();
		waitFor("prices", () -> text(confirm, R.id.tv_cost_yuan).equals("3800"));
	}

	@Test
	public void confirmationClosesWithAnErrorWhenThePricesDoNotLoad() throws Exception {
		loginSeedUser();
		BackendServer.stop();
		final InformationConfirmationActivity down = Robolectric.buildActivity(InformationConfirmationActivity.class).setup().get();
		waitFor("load failed", () -> down.isFinishing());
		// When loading fails, the screen shows an error toast, dismisses its progress dialog and
		// finishes.
		assertEquals("数据获取异常", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// A reply with no complete price entry.
		HttpServer empty = answering("[]");
		// The bare server is stopped in finally, so later tests do not meet it even if the wait
		// fails.
		try {
			final InformationConfirmationActivity none = Robolectric.buildActivity(InformationConfirmationActivity.class).setup().get();
			waitFor("nothing loaded", () -> none.isFinishing());
		} finally {
			empty.stop(0);
		}
	}

	@Test
	public void myInfoFromTheServerLocksAPaidClassAndReportsAFailedLoad() throws Exception {
		loginSeedUser();
		final MySignupInfoActivity info = Robolectric.buildActivity(MySignupInfoActivity.class).setup().get();
		// Loaded from the server, the deposit is 380.0, a tenth of the 3800 price, and the paid
		// class is locked.
		waitFor("loaded", () -> text(info, R.id.tv_front_money_value).equals("380.0"));
		assertFalse(info.findViewById(R.id.rl_drive_type).isEnabled());
		assertEquals(View.GONE, info.findViewById(R.id.iv_choose_drive_type).getVisibility());

		BackendServer.stop();
		// A second instance built with the backend stopped reports the failed load and dismisses
		// its progress dialog.
		Robolectric.buildActivity(MySignupInfoActivity.class).setup();
		waitFor("load failed", () -> "数据获取异常".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
