package cn.cyravan.signup;

import static cn.cyravan.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.cyravan.R;
import cn.cyravan.buttom.HomeActivity;
import cn.cyravan.server.BackendServer;
import cn.cyravan.ui.Login2Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	@Before
	public void setUp() {
		freshServer();
	}

	@Test
	public void explore() throws Exception {
		final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		final Intent[] started = new Intent[1];
		waitFor("login opened", () -> {
			Intent i;
			while ((i = shadowOf(home).getNextStartedActivity()) != null) {
				System.out.println("STARTED " + i);
				if (i.getComponent() != null && i.getComponent().getClassName().equals(Login2Activity.class.getName())) started[0] = i;
			}
			return started[0] != null;
		});
		Login2Activity login = Robolectric.buildActivity(Login2Activity.class, started[0]).setup().get();
		((EditText) login.findViewById(R.id.et_user_call)).setText("13800000001");
		login.findViewById(R.id.btn_get_check_number).performClick();
		waitFor("code", () -> BackendServer.lastCode("13800000001") != null);
		EditText code = (EditText) login.findViewById(R.id.et_check_number);
		code.requestFocus();
		code.setText(BackendServer.lastCode("13800000001"));
		assertTrue(login.findViewById(R.id.btn_login).isEnabled());
		login.findViewById(R.id.btn_login).performClick();
		waitFor("login", () -> login.isFinishing());
		System.out.println("TOAST " + ShadowToast.getTextOfLatestToast() + " " + prefs().getAll());
		for (Intent b : shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getBroadcastIntents()) System.out.println("BC " + b);
		waitFor("drawer phone", () -> "13800000001".equals(((TextView) home.findViewById(R.id.fr_menu_slider_phone)).getText().toString()));
		waitFor("signed up button", () -> home.findViewById(R.id.bt_complete_signup).getVisibility() == 0);
	}
}
