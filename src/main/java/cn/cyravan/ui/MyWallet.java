/*
 * Shows a wallet menu screen, full screen with no title bar, whose clickable views share a single
 * click handler. Back closes the screen, the account row opens Amount_AccountActivity and the
 * rl_Gold row opens MyLightCoin. The voucher_iv row has a listener but no matching case, so a tap
 * on it reaches the default branch and does nothing.
 */
package cn.cyravan.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.cyravan.R;

public class MyWallet extends Activity implements View.OnClickListener{
	private ImageView back ; //返回键
	private RelativeLayout rl_account; //账户余额

	private Context mContext;
	private  RelativeLayout voucher_iv; //代金章
	private RelativeLayout rl_Gold;  //亮币
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, which comes after this.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_mywallet);
		
		initView();
	}
	
	private  void initView(){
		mContext = this;
		back = (ImageView) findViewById(R.id.ac_top_wallet_back);
		rl_account = (RelativeLayout) findViewById(R.id.ac_mywallet_rl_account);
		voucher_iv = (RelativeLayout) findViewById(R.id.ac_mywallet_rl_voucher);
		rl_Gold = (RelativeLayout) findViewById(R.id.ac_mywallet_rl_Gold);
		
		back.setOnClickListener(this);
		rl_account.setOnClickListener(this);
		voucher_iv.setOnClickListener(this);
		rl_Gold.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// One intent serves every branch; only the account and rl_Gold branches set its target
		// class and start it.
		Intent intent  = new Intent();
		switch (v.getId()) {
		case R.id.ac_top_wallet_back:
			finish();
			break;
		case R.id.ac_mywallet_rl_account:
			intent.setClass(mContext,Amount_AccountActivity.class);
			startActivity(intent);
			break;
		case R.id.ac_mywallet_rl_Gold:
			intent.setClass(mContext, MyLightCoin.class);
			startActivity(intent);
			break;

		default:
			break;
		}
	}
	

}
