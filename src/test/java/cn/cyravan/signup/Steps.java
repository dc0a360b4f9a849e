package cn.cyravan.signup;

import static cn.cyravan.AppTestSupport.idleFor;
import static cn.cyravan.AppTestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.cyravan.R;
import cn.cyravan.server.BackendServer;
import cn.cyravan.ui.Login2Activity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Steps the sign-up tests share: the next started screen of a class, the texts shown, login, panel 0. */
final class Steps {
	private Steps() {
	}

	/** Waits for the app to start an activity of this class (screens start some from worker threads). */
	static Intent started(final Class<?> cls) throws Exception {
		final Intent[] found = new Intent[1];
		waitFor(cls.getSimpleName() + " started", () -> {
			Intent i;
			while (found[0] == null && (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
				if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
					found[0] = i;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** The last broadcast sent with this action. */
	static Intent broadcast(String action) {
		Intent last = null;
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			last = action.equals(i.getAction()) ? i : last;
		}
		return last;
	}

	static String texts(Activity a) {
		StringBuilder b = new StringBuilder();
		collect(a.getWindow().getDecorView(), b);
		return b.toString();
	}

	private static void collect(View v, StringBuilder b) {
		if (v instanceof TextView && v.isShown()) {
			b.append(((TextView) v).getText()).append('|');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), b);
			}
		}
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Logs in on the login screen started with this Intent: phone, code request, the code the SMS brings, login. */
	static Login2Activity login(Intent intent, String phone) throws Exception {
		final Login2Activity login = Robolectric.buildActivity(Login2Activity.class, intent).setup().get();
		((EditText) login.findViewById(R.id.et_user_call)).setText(phone);
		login.findViewById(R.id.btn_get_check_number).performClick();
		waitFor("code sent", () -> BackendServer.lastCode(phone) != null);
		EditText code = (EditText) login.findViewById(R.id.et_check_number);
		code.requestFocus();
		code.setText(BackendServer.lastCode(phone));
		login.findViewById(R.id.btn_login).performClick();
		waitFor("logged in", () -> login.isFinishing());
		return login;
	}

	/** Taps the sliding bar's first zone, once the home screen has settled on its first panel: the sign-up panel. */
	static void signUpPanel(Activity home) {
		idleFor(500);
		home.findViewById(R.id.ll).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 2, 2, 0));
	}
}
