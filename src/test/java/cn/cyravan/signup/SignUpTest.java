package cn.cyravan.signup;

import static cn.cyravan.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.cyravan.R;
import cn.cyravan.buttom.HomeActivity;
import cn.cyravan.ui.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest {
	@Before
	public void setUp() {
		freshServer();
		loginSeedUser();
	}

	static void dump(View v, String ind) {
		if (v instanceof TextView) System.out.println(ind + v.getClass().getSimpleName() + " " + ((TextView) v).getText() + " vis=" + v.getVisibility());
		if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dump(((android.view.ViewGroup) v).getChildAt(i), ind + " ");
	}

	@Test
	public void explore() throws Exception {
		final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		idleFor(500);
		View ll = home.findViewById(R.id.ll);
		System.out.println("ll w " + ll.getWidth() + " ib " + home.findViewById(R.id.ib).getWidth());
		ll.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 2, 2, 0));
		System.out.println("panel0 vis " + home.findViewById(R.id.home_4_activity).getVisibility());
		waitFor("signed up", () -> home.findViewById(R.id.bt_complete_signup).getVisibility() == View.VISIBLE);
		System.out.println("PREFS " + prefs().getAll());
		Intent i;
		while ((i = shadowOf(home).getNextStartedActivity()) != null) System.out.println("STARTED " + i);
		home.findViewById(R.id.fr_consultation_time_telephone).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		System.out.println("CALL " + shadowOf(home).getNextStartedActivity());
		for (int id : new int[] {R.id.ac_information_Registration_required, R.id.fr_locally_Registration_rl_information, R.id.fr_locally_Registration_rl_information3, R.id.rl_apply_temp_id}) {
			home.findViewById(id).performClick();
			i = shadowOf(home).getNextStartedActivity();
			System.out.println("STARTED " + i);
			Activity a = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(i.getComponent().getClassName()), i).setup().get();
			dump(a.getWindow().getDecorView(), "");
		}
		home.findViewById(R.id.bt_complete_signup).performClick();
		i = shadowOf(home).getNextStartedActivity();
		System.out.println("STARTED " + i + " " + i.getExtras());
		MySignupInfoActivity info = Robolectric.buildActivity(MySignupInfoActivity.class, i).setup().get();
		dump(info.getWindow().getDecorView(), "");
		info.findViewById(R.id.rl_drive_type).performClick();
		i = shadowOf(info).getNextStartedActivity();
		System.out.println("STARTED " + i + " " + i.getExtras());
		// no extras
		MySignupInfoActivity info2 = Robolectric.buildActivity(MySignupInfoActivity.class).setup().get();
		waitFor("loaded", () -> ((TextView) info2.findViewById(R.id.tv_user_value)).getText().length() > 0);
		dump(info2.getWindow().getDecorView(), "");
	}

	@Test
	public void explore10() throws Exception {
		final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		prefs().edit().putInt("id", 0).commit();
		final HomeActivity h = home;
		waitFor("x", () -> true);
		Intent i;
		while ((i = shadowOf(home).getNextStartedActivity()) != null) System.out.println("STARTED " + i);
		// registration visible for no sign-up? user 1 is signed up -> use a new user
		prefs().edit().clear().commit();
		final HomeActivity home2 = Robolectric.buildActivity(HomeActivity.class).setup().get();
		waitFor("reg", () -> prefs().contains("is_signup"));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		System.out.println("reg vis " + home2.findViewById(R.id.sign_btn_key_registration).getVisibility());
		home2.findViewById(R.id.sign_btn_key_registration).performClick();
		while ((i = shadowOf(home2).getNextStartedActivity()) != null) { System.out.println("STARTED " + i); if (i.getComponent().getClassName().endsWith("InformationConfirmationActivity")) break; }
		prefs().edit().putInt("id", 2).putString("telphone", "13800000009").commit();
		// id 2 is signed up; use a fresh user through login instead? just try.
		final InformationConfirmationActivity c = Robolectric.buildActivity(InformationConfirmationActivity.class, i).setup().get();
		waitFor("price", () -> ((TextView) c.findViewById(R.id.tv_cost_yuan)).getText().length() > 0);
		dump(c.getWindow().getDecorView(), "");
		c.findViewById(R.id.bt_serious_class).performClick();
		System.out.println("serious " + ((TextView) c.findViewById(R.id.tv_cost_yuan)).getText());
		c.findViewById(R.id.ac_information_rl_Models).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(d).clickOnItem(1);
		System.out.println("C2 serious " + ((TextView) c.findViewById(R.id.tv_cost_yuan)).getText() + " " + ((TextView) c.findViewById(R.id.ac_information_tv_Models_choice)).getText());
		c.findViewById(R.id.bt_course_hour_class).performClick();
		System.out.println("C2 hour " + ((TextView) c.findViewById(R.id.tv_cost_yuan)).getText());
		((EditText) c.findViewById(R.id.et_sign_up_user)).setText("");
		c.findViewById(R.id.ac_information_confirm_registration).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		System.out.println("TOAST " + ShadowToast.getTextOfLatestToast());
		((EditText) c.findViewById(R.id.et_sign_up_user)).setText("王五");
		c.findViewById(R.id.ac_information_confirm_registration).performClick();
		waitFor("pay", () -> shadowOf(c).peekNextStartedActivity() != null);
		i = shadowOf(c).getNextStartedActivity();
		System.out.println("STARTED " + i + " " + i.getExtras() + " finishing " + c.isFinishing());
		WXPayActivity p = Robolectric.buildActivity(WXPayActivity.class, i).setup().get();
		p.findViewById(R.id.bt_wx_pay).performClick();
		dump(p.getWindow().getDecorView(), "");
	}
}
