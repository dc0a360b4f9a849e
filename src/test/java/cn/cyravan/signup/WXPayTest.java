package cn.cyravan.signup;

import static cn.cyravan.AppTestSupport.*;
import static cn.cyravan.signup.Steps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import cn.cyravan.R;
import cn.cyravan.ui.MyCourseHourAcitivity;
import cn.cyravan.ui.WXPayActivity;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Every payment goes through WXPayActivity; billing answers unpaid, only the test's own call pays. */
@RunWith(RobolectricTestRunner.class)
public class WXPayTest {
	@Before
	public void setUp() {
		freshServer();
		loginSeedUser();
	}

	private static List<String> broadcasts() {
		List<String> actions = new ArrayList<String>();
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			actions.add(i.getAction());
		}
		return actions;
	}

	private static PayResp result(int errCode) {
		PayResp resp = new PayResp();
		resp.errCode = errCode;
		return resp;
	}

	@Test
	public void buyingHoursStaysUnpaidUntilAPaidResultWhichTellsTheWaitingScreen() throws Exception {
		final MyCourseHourAcitivity hours = Robolectric.buildActivity(MyCourseHourAcitivity.class).setup().get();
		waitFor("hours", () -> text(hours, R.id.tv_my_course_hour_payed).equals("12.0"));
		hours.findViewById(R.id.bt_buy).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		findEdit(ask).setText("2");
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		WXPayActivity pay = Robolectric.buildActivity(WXPayActivity.class, started(WXPayActivity.class)).setup().get();
		assertEquals("购买学时", text(pay, R.id.tv_pay_body));
		assertEquals("金额：200.00元", text(pay, R.id.tv_pay_fee));
		pay.findViewById(R.id.bt_wx_pay).performClick();
		assertEquals("未安装微信，订单未支付", text(pay, R.id.tv_pay_state));
		assertFalse(pay.isFinishing());
		assertTrue(broadcasts().isEmpty());

		pay.onResp(result(BaseResp.ErrCode.ERR_OK));
		assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
		assertTrue(pay.isFinishing());
		assertEquals("[complete_pay_course_order, refresh_order]", broadcasts().toString());
	}

	private static EditText findEdit(AlertDialog d) {
		return (EditText) ((android.view.ViewGroup) d.findViewById(android.R.id.custom)).getChildAt(0);
	}

	@Test
	public void aFailedResultLeavesTheOrderUnpaidAndAPaidBookingTellsTheCoachScreen() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WXPayActivity.class)
				.putExtra("out_trade_no", "T3").putExtra("fee", 100.0).putExtra("body", "练车预约").putExtra("detail", "预约");
		WXPayActivity pay = Robolectric.buildActivity(WXPayActivity.class, intent).setup().get();
		pay.onResp(result(BaseResp.ErrCode.ERR_USER_CANCEL));
		assertEquals("支付未成功，订单未支付", text(pay, R.id.tv_pay_state));
		assertFalse(pay.isFinishing());
		assertTrue(broadcasts().isEmpty());
		pay.onResp(result(BaseResp.ErrCode.ERR_OK));
		assertEquals("[complete_pay_resume, refresh_order]", broadcasts().toString());
	}
}
