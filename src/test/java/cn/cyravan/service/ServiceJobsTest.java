/*
 * Drives the home screen's service panel and the screens it and the drawer open, checking what
 * each click starts, shows or stores. setUp resets the backend, logs in the seed user and builds
 * HomeActivity. It then waits until the preferences hold service_tel and presses the sliding bar,
 * so each test begins with the service panel visible. The static helpers open, assertDials, text,
 * latestPopup, pickDate and tapAboveDatePicker take their activity as an argument, and
 * ServiceRulesTest reuses some of them on activities it builds itself.
 */
package cn.cyravan.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.cyravan.AppTestSupport;
import cn.cyravan.R;
import cn.cyravan.buttom.HomeActivity;
import cn.cyravan.ui.AboutUsActivity;
import cn.cyravan.ui.Amount_AccountActivity;
import cn.cyravan.ui.Drive_Information;
import cn.cyravan.ui.FeedbackActivity;
import cn.cyravan.ui.IdentityMessActivity;
import cn.cyravan.ui.MyLightCoin;
import cn.cyravan.ui.MyWallet;
import cn.cyravan.ui.PersonalActivity;
import cn.cyravan.ui.PersonalInformation;
import cn.cyravan.ui.RobotActivity;
import cn.cyravan.ui.SettingActivity;
import cn.cyravan.utils.custom.CustomDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.security.Permission;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The service panel, and the personal, settings and wallet screens. */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {
	/**
	 * Built by setUp for every test; the service panel rows and the drawer are clicked on this
	 * instance.
	 */
	private HomeActivity home;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.freshServer();
		AppTestSupport.loginSeedUser();
		// setup() runs the activity through create, start and resume, so its views exist before
		// findViewById is called on them.
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		AppTestSupport.idleFor(400);
		// the sign-up panel stores the server's service number
		AppTestSupport.waitFor("service_tel", () -> AppTestSupport.prefs().contains("service_tel"));
		// the sliding bar's last zone shows the service panel
		View ll = home.findViewById(R.id.ll);
		int ib = home.findViewById(R.id.ib).getWidth();
		long t = SystemClock.uptimeMillis();
		// The x lands in the middle of the sixth of six equal zones to the right of the ib view.
		// With ll 600 px wide and ib 60 px: (600 − 60) / 6 = 90 by integer division, 90 × 5.5 =
		// 495, plus 60 gives 555. Only a press is sent, and the next assertion shows the press
		// alone switches to the service panel.
		ll.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, ib + (ll.getWidth() - ib) / 6 * 5.5f, 5, 0));
		assertEquals(View.VISIBLE, home.findViewById(R.id.home_3_activity).getVisibility());
	}

	/** Clicks a view of from and builds the activity it starts. */
	static <T extends Activity> T open(Activity from, int id, Class<T> cls) {
		// getNextStartedActivity removes the intent it returns, so every click that starts a
		// screen needs exactly one open, assertDials or similar read before the next check.
		from.findViewById(id).performClick();
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		// The screen is built from the captured intent, so it sees the extras the click put there.
		return Robolectric.buildActivity(cls, next).setup().get();
	}

	/**
	 * Reads the next intent started from a, so it must come after the step that places the call;
	 * it must be ACTION_CALL with exactly the given tel: URI.
	 */
	static void assertDials(Activity a, String uri) {
		Intent call = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals(uri, call.getDataString());
	}

	/**
	 * The view is cast to TextView, so id must name a TextView or a subclass such as EditText or
	 * Button.
	 */
	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static PopupWindow latestPopup() {
		// Pop-ups are recorded on the application, so this returns the most recent one shown by
		// any activity in the test.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	@Test
	public void chatShowsTheMessageThenTheRobotsAnswer() throws Exception {
		RobotActivity chat = open(home, R.id.fr_service_rl_kefu, RobotActivity.class);
		final ListView list = (ListView) chat.findViewById(R.id.lv_robot_chat);
		EditText input = (EditText) chat.findViewById(R.id.et_robot_message);
		// Each adapter row is a String array whose index 1 holds the text shown; the user's line
		// comes first and the answer second.
		input.setText("客服电话多少");
		chat.findViewById(R.id.bt_robot_send).performClick();
		// The input is cleared at once on send, before any answer has arrived.
		assertEquals("", input.getText().toString());
		AppTestSupport.waitFor("the robot's answer", () -> list.getAdapter().getCount() == 2);
		assertEquals("客服电话多少", ((String[]) list.getAdapter().getItem(0))[1]);
		assertEquals("客服电话：0536-8888888，咨询时间08:00~20:00。", ((String[]) list.getAdapter().getItem(1))[1]);
	}

	@Test
	public void phoneServiceDialsTheStoredNumberAfterConfirming() {
		home.findViewById(R.id.fr_service_rl_phone).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof CustomDialog);
		// Until the dialog is confirmed no intent is queued; only the positive button places the
		// call.
		assertEquals(null, shadowOf(home).getNextStartedActivity());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.idleFor(10);
		// The number is the service_tel value that setUp waited for.
		assertDials(home, "tel:0536-8888888");
		assertFalse(dialog.isShowing());
	}

	@Test
	public void shareWithoutWeChatSaysSo() {
		home.findViewById(R.id.fr_service_rl_share).performClick();
		PopupWindow pop = latestPopup();
		assertTrue(pop.isShowing());
		// WeChat is not installed in the test environment, so choosing the timeline target shows
		// the not-installed toast and also closes the pop-up.
		pop.getContentView().findViewById(R.id.tv_share_timeline).performClick();
		assertEquals("您还未安装微信客户端", ShadowToast.getTextOfLatestToast());
		assertFalse(pop.isShowing());
	}

	@Test
	public void aboutShowsTheVersionAndDialsTheStoredNumberWithoutDashes() {
		AboutUsActivity about = open(home, R.id.fr_service_rl_about, AboutUsActivity.class);
		assertEquals("1.0", text(about, R.id.tv_version_number));
		about.findViewById(R.id.ll_contact).performClick();
		// The same stored number is dialled here with its dash removed.
		assertDials(about, "tel:05368888888");
	}

	@Test
	public void quitClearsThePreferencesAndEnds() {
		// System.exit is caught by a SecurityManager whose checkExit records the code and throws,
		// so the test JVM keeps running. checkPermission is empty so that installing this manager
		// and restoring the old one are not refused.
		SecurityManager old = System.getSecurityManager();
		final int[] status = { -1 };
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int code) {
				status[0] = code;
				throw new SecurityException("exit");
			}
		});
		try {
			home.findViewById(R.id.bt_quit).performClick();
		} catch (SecurityException expected) {
		} finally {
			// The old manager is restored in finally, so later tests run under the usual exit
			// rules even if the click throws something else.
			System.setSecurityManager(old);
		}
		// status stays −1 if exit is never called, so 0 proves exit(0) was reached after the
		// preferences were cleared.
		assertEquals(0, status[0]);
		assertTrue(AppTestSupport.prefs().getAll().isEmpty());
	}

	@Test
	public void personalRowsAndTheirPopups() {
		home.findViewById(R.id.service_mine_img).performClick();
		DrawerLayout drawer = (DrawerLayout) home.findViewById(R.id.id_home_drawerLayout);
		// Tapping the mine icon leaves the left drawer unlocked, and the personal row inside it
		// opens PersonalActivity.
		assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(Gravity.LEFT));
		PersonalActivity personal = open(home, R.id.fr_menu_slider_ll_personal, PersonalActivity.class);
		IdentityMessActivity identity = open(personal, R.id.ac_personal_rl_identity, IdentityMessActivity.class);
		assertEquals("身份信息", text(identity, R.id.tv_info_title));

		Drive_Information drive = open(personal, R.id.ac_personal_rl_car, Drive_Information.class);
		drive.findViewById(R.id.ac_rl_drive_Making_time).performClick();
		// DatePicker months start at 0, so month 0 is shown as 01 and month 11 below as 12.
		pickDate(2020, 0, 5);
		assertEquals("2020年01月05日", text(drive, R.id.ac_drive_et_make_time));
		// a tap on the dimmed area above the picker closes the pop-up; the back icon closes the screen
		drive.findViewById(R.id.ac_rl_drive_Making_time).performClick();
		tapAboveDatePicker();
		drive.findViewById(R.id.ac_top_drive_back).performClick();
		assertTrue(drive.isFinishing());

		PersonalInformation info = open(personal, R.id.ac_personal_rl_perple, PersonalInformation.class);
		// Choosing a sex in the pop-up writes it to the field and closes the pop-up.
		info.findViewById(R.id.ac_peraonal_infor_rl__sex).performClick();
		PopupWindow sex = latestPopup();
		sex.getContentView().findViewById(R.id.pop_sex_woman).performClick();
		assertEquals("女", text(info, R.id.ac_peraonal_infor_et_sex));
		assertFalse(sex.isShowing());
		info.findViewById(R.id.ac_peraonal_infor_rl__birthday).performClick();
		pickDate(1999, 11, 31);
		assertEquals("1999年12月31日", text(info, R.id.ac_peraonal_infor_et_birthday));
		info.findViewById(R.id.ac_peraonal_infor_rl__birthday).performClick();
		tapAboveDatePicker();
		info.findViewById(R.id.ac_peraonal_infor_tv_commit).performClick();
		// The commit button only shows a toast here; nothing else is checked after it.
		assertEquals("提交", ShadowToast.getTextOfLatestToast());
	}

	/** A release on the dimmed area above the date pop-up's box closes it. */
	static void tapAboveDatePicker() {
		PopupWindow pop = latestPopup();
		// The box is the picker's parent view. idleFor lets layout give it a position before its
		// top is read.
		View box = (View) pop.getContentView().findViewById(R.id.pop_dpPicker).getParent();
		AppTestSupport.idleFor(10);
		long t = SystemClock.uptimeMillis();
		// A release at y = box top − 5 lands just above the box: with the top at 300 the event
		// goes to (5, 295). Only ACTION_UP is sent, and that alone closes the pop-up.
		pop.getContentView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, box.getTop() - 5, 0));
		assertFalse(pop.isShowing());
	}

	/** The date pop-up's OK shows only once the date is changed; OK writes the date and closes. */
	static void pickDate(int y, int m, int d) {
		PopupWindow pop = latestPopup();
		assertTrue(pop.isShowing());
		View ok = pop.getContentView().findViewById(R.id.pop_birthday_btn_ok);
		// OK starts hidden in every new date pop-up, so each call needs a freshly opened pop-up.
		assertEquals(View.INVISIBLE, ok.getVisibility());
		((DatePicker) pop.getContentView().findViewById(R.id.pop_dpPicker)).updateDate(y, m, d);
		// OK becomes visible once the date has been changed by updateDate, with no click on the
		// picker needed.
		assertEquals(View.VISIBLE, ok.getVisibility());
		ok.performClick();
		assertFalse(pop.isShowing());
	}

	@Test
	public void settingsCacheFeedbackAndExit() throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "img/a.png");
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		// 2560 bytes make 2560 / 1024 = 2.5 KB, which the settings screen shows on creation.
		out.write(new byte[2560]);
		out.close();
		SettingActivity set = Robolectric.buildActivity(SettingActivity.class).setup().get();
		assertEquals("2.5KB", text(set, R.id.ac_setting_tv_cacheValue));

		set.findViewById(R.id.ac_set_rl_cache).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.idleFor(10);
		assertEquals("0.0B", text(set, R.id.ac_setting_tv_cacheValue));
		assertFalse(f.exists());

		set.findViewById(R.id.ac_set_btn_exit).performClick();
		// The exit button in settings only shows a toast and does not end the screen.
		assertEquals("开发正在努力进行中", ShadowToast.getTextOfLatestToast());
		open(set, R.id.ac_set_rl_feedback, FeedbackActivity.class);
		// Opening feedback finishes settings, so a second instance is built to check the back icon
		// on its own.
		assertTrue(set.isFinishing());
		SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
		again.findViewById(R.id.ac_top_set_back).performClick();
		assertTrue(again.isFinishing());
	}

	@Test
	public void walletOpensBalanceAndLightCoins() {
		MyWallet wallet = Robolectric.buildActivity(MyWallet.class).setup().get();
		// Both wallet rows open screens that share the tv_info_title view, each with its own
		// title.
		assertEquals("账户余额", text(open(wallet, R.id.ac_mywallet_rl_account, Amount_AccountActivity.class),
				R.id.tv_info_title));
		assertEquals("亮币", text(open(wallet, R.id.ac_mywallet_rl_Gold, MyLightCoin.class), R.id.tv_info_title));
	}
}
