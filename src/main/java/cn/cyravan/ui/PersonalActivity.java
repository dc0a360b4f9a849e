/*
 * Personal-centre menu in which each of three rows opens another screen and the back icon closes
 * this one.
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
import android.widget.TextView;

import cn.cyravan.R;

public class PersonalActivity extends Activity implements View.OnClickListener {
	private Context mContext;
	private ImageView top_personal_iv;
	private TextView top_personal_tv;
	private RelativeLayout rl_car;
	private RelativeLayout rl_identity;
	private RelativeLayout rl_personal;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, so these calls come first, here
		// even before super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_personal);
		initView();

	}

	private void initView() {
		// This activity, used as the Intent context in the vehicle-row case.
		mContext = this;
		top_personal_iv = (ImageView) findViewById(R.id.ac_top_personal_back);
		rl_car = (RelativeLayout) findViewById(R.id.ac_personal_rl_car);
		rl_identity = (RelativeLayout) findViewById(R.id.ac_personal_rl_identity);
		rl_personal = (RelativeLayout) findViewById(R.id.ac_personal_rl_perple);

		top_personal_iv.setOnClickListener(this);
		rl_car.setOnClickListener(this);
		rl_identity.setOnClickListener(this);
		rl_personal.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		// A fresh Intent is built on each click and gets a target class only in the row cases. The
		// back case and unknown ids never start it.
		Intent intent = new Intent();
		switch (v.getId()) {

		case R.id.ac_top_personal_back:
			finish();
			break;
		case R.id.ac_personal_rl_identity:
			intent.setClass(this, IdentityMessActivity.class);
			startActivity(intent);
			break;
		case R.id.ac_personal_rl_car:
			intent.setClass(mContext, Drive_Information.class);
			startActivity(intent);
			break;
		case R.id.ac_personal_rl_perple:
			intent.setClass(this, PersonalInformation.class);
			startActivity(intent);
			break;

		}

	}
}
