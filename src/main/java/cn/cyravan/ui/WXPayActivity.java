package cn.cyravan.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.text.DecimalFormat;

import cn.cyravan.R;

/**
 * Pays one order through WeChat Pay: shows what is being paid and asks the WeChat app. Without
 * the WeChat app the SDK sends nothing and the order stays unpaid. A successful pay result
 * (onResp with errCode 0) tells the waiting screens and closes.
 */
public class WXPayActivity extends Activity implements View.OnClickListener, IWXAPIEventHandler {
	/** The WeChat app id: a setting of the app, empty unless given. */
	private static final String APP_ID = System.getProperty("cyravan.wxappid", "");
	IWXAPI api;
	String out_trade_no;
	String body;
	double fee;
	TextView tv_pay_back;
	TextView tv_pay_body;
	TextView tv_pay_detail;
	TextView tv_pay_trade_no;
	TextView tv_pay_fee;
	TextView tv_pay_state;
	Button bt_wx_pay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_wx_pay);
		initView();
	}

	private void initView() {
		Intent intent = getIntent();
		out_trade_no = intent.getStringExtra("out_trade_no");
		body = intent.getStringExtra("body");
		String detail = intent.getStringExtra("detail");
		String fullname = intent.getStringExtra("fullname");
		// The sign-up gives no fee but the class price and the deposit rate.
		if (intent.hasExtra("fee")) {
			fee = intent.getDoubleExtra("fee", 0);
		} else {
			fee = intent.getDoubleExtra("price", 0) * intent.getFloatExtra("deposit", 0);
		}
		tv_pay_back = (TextView) findViewById(R.id.tv_pay_back);
		tv_pay_body = (TextView) findViewById(R.id.tv_pay_body);
		tv_pay_detail = (TextView) findViewById(R.id.tv_pay_detail);
		tv_pay_trade_no = (TextView) findViewById(R.id.tv_pay_trade_no);
		tv_pay_fee = (TextView) findViewById(R.id.tv_pay_fee);
		tv_pay_state = (TextView) findViewById(R.id.tv_pay_state);
		bt_wx_pay = (Button) findViewById(R.id.bt_wx_pay);
		tv_pay_body.setText(body);
		tv_pay_detail.setText(fullname == null ? detail : detail + "\n报名人：" + fullname);
		tv_pay_trade_no.setText("订单号：" + out_trade_no);
		tv_pay_fee.setText("金额：" + new DecimalFormat("0.00").format(fee) + "元");
		tv_pay_back.setOnClickListener(this);
		bt_wx_pay.setOnClickListener(this);
		api = WXAPIFactory.createWXAPI(this, APP_ID);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_pay_back:
			finish();
			break;
		case R.id.bt_wx_pay:
			pay();
			break;
		}
	}

	private void pay() {
		if (!api.isWXAppInstalled()) {
			tv_pay_state.setText("未安装微信，订单未支付");
			return;
		}
		api.registerApp(APP_ID);
		PayReq req = new PayReq();
		req.appId = APP_ID;
		req.packageValue = "Sign=WXPay";
		req.extData = out_trade_no;
		// The prepay id, merchant id and signature come from WeChat Pay's merchant service, which
		// the school's server does not offer: the SDK refuses the request without them.
		if (api.sendReq(req)) {
			tv_pay_state.setText("等待微信支付结果");
		} else {
			tv_pay_state.setText("微信支付未发起，订单未支付");
		}
	}

	@Override
	public void onReq(BaseReq req) {
	}

	/**
	 * A pay result as the SDK delivers it: errCode 0 is paid, anything else leaves the order
	 * unpaid.
	 */
	@Override
	public void onResp(BaseResp resp) {
		if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
			if ("练车预约".equals(body)) {
				sendBroadcast(new Intent("complete_pay_resume"));
			} else if ("购买学时".equals(body)) {
				sendBroadcast(new Intent("complete_pay_course_order"));
			}
			sendBroadcast(new Intent("refresh_order"));
			Toast.makeText(this, "支付成功", Toast.LENGTH_SHORT).show();
			finish();
		} else {
			tv_pay_state.setText("支付未成功，订单未支付");
		}
	}
}
