/*
 * Runs login by phone and code against a reset backend. It requests a code, reads the correct one
 * from BackendServer.lastCode and logs in. It then checks what success stores in the preferences,
 * broadcasts, and refreshes on the home screen's drawer and sign-up panel. The second test covers
 * the refusals: a blank phone requests nothing, and a wrong code leaves no id and no broadcast.
 * Home must exist before login in the first test, because login is built from the intent home
 * started.
 */
package cn.cyravan.signup;

import static cn.cyravan.AppTestSupport.*;
import static cn.cyravan.signup.Steps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;

import cn.cyravan.R;
import cn.cyravan.buttom.HomeActivity;
import cn.cyravan.server.BackendServer;
import cn.cyravan.ui.Login2Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Login by phone and verification code. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	@Before
	public void setUp() {
		freshServer();
	}

	@Test
	public void homeOpensLoginWhichStoresTheUserAndRefreshesDrawerAndPanel() throws Exception {
		final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Built from the intent returned by started(Login2Activity.class), so it carries what home
		// sent.
		final Login2Activity login = Robolectric.buildActivity(Login2Activity.class, started(Login2Activity.class)).setup().get();
		((EditText) login.findViewById(R.id.et_user_call)).setText("13800000001");
		login.findViewById(R.id.btn_get_check_number).performClick();
		// The code button is disabled at once, and its label then counts down from 60 s.
		assertFalse(login.findViewById(R.id.btn_get_check_number).isEnabled());
		waitFor("countdown", () -> text(login, R.id.btn_get_check_number).equals("获取验证码（60s)"));
		EditText code = (EditText) login.findViewById(R.id.et_check_number);
		code.requestFocus();
		// The login button is already enabled before the code is typed.
		assertTrue(login.findViewById(R.id.btn_login).isEnabled());
		// lastCode returns the code the backend issued for this phone, so the request above must
		// come first.
		code.setText(BackendServer.lastCode("13800000001"));
		login.findViewById(R.id.btn_login).performClick();
		waitFor("logged in", () -> login.isFinishing());
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		// A success stores the user id and writes the phone under both telphone and user_phone.
		assertEquals(1, prefs().getInt("id", 0));
		assertEquals("13800000001", prefs().getString("telphone", null));
		assertEquals("13800000001", prefs().getString("user_phone", null));
		assertNotNull(broadcast("complete_login"));
		waitFor("drawer shows the phone", () -> text(home, R.id.fr_menu_slider_phone).equals("13800000001"));
		// The home screen refreshes in reply to the login: the drawer shows the phone, and the
		// sign-up panel swaps its registration button for the completed sign-up.
		waitFor("panel shows the sign-up", () -> home.findViewById(R.id.bt_complete_signup).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, home.findViewById(R.id.sign_btn_key_registration).getVisibility());
	}

	@Test
	public void emptyPhoneSendsNothingAndWrongCodeIsRefused() throws Exception {
		final Login2Activity login = Robolectric.buildActivity(Login2Activity.class).setup().get();
		((EditText) login.findViewById(R.id.et_user_call)).setText("  ");
		login.findViewById(R.id.btn_get_check_number).performClick();
		// After more than a second the button is still enabled, with its plain label and no toast,
		// so no request or countdown began for the blank phone.
		Thread.sleep(1200);
		idleFor(100);
		assertTrue(login.findViewById(R.id.btn_get_check_number).isEnabled());
		assertEquals("获取验证码", text(login, R.id.btn_get_check_number));
		assertNull(ShadowToast.getTextOfLatestToast());

		((EditText) login.findViewById(R.id.et_user_call)).setText("13800000001");
		login.findViewById(R.id.btn_get_check_number).performClick();
		waitFor("code sent", () -> BackendServer.lastCode("13800000001") != null);
		((EditText) login.findViewById(R.id.et_check_number)).setText("1234567");
		login.findViewById(R.id.btn_login).performClick();
		waitFor("refused", () -> "对不起，验证没有通过".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing());
		assertFalse(prefs().contains("id"));
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
	}
}
