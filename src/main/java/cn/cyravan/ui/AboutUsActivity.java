/*
 * Shows the About screen with the installed version name, and calls the service number when the
 * contact row is tapped. onCreate runs initView, which loads preferences before any click can
 * reach dialing, the method that reads them.
 */
package cn.cyravan.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.cyravan.R;
import cn.cyravan.utils.Constant;

public class AboutUsActivity extends Activity implements OnClickListener {

	SharedPreferences sp;

	TextView tv_version_number;
	LinearLayout ll_contact;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 隐藏Activity标题
		setContentView(R.layout.ac_about_us);

		initView();

	}

	protected void initView() {
		// Loaded only once, even if initView runs again.
		if (sp == null)
			sp = getSharedPreferences(Constant.SHAREPREFERENCE_CYRAVAN,
					Activity.MODE_PRIVATE);
		ll_contact = (LinearLayout) findViewById(R.id.ll_contact);
		ll_contact.setOnClickListener(this);

		tv_version_number = (TextView) findViewById(R.id.tv_version_number);
		try {
			// The version is read for the fixed package name. If that package is not found, the
			// exception is swallowed and the layout's default text stays.
			PackageInfo info = getPackageManager().getPackageInfo(
					"cn.cyravan", 0);
			String versionName = info.versionName;
			tv_version_number.setText(versionName);
		} catch (NameNotFoundException e) {
		}

	}

	public void back(View v) {
		finish();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.ll_contact:
			dialing();
			break;
		default:
			break;
		}

	}

	private void dialing() {
		// Falls back to a fixed number when "service_tel" was never saved. Dashes are stripped, so
		// "400-123-4567" dials "4001234567". ACTION_CALL dials at once rather than opening the
		// dialer, which requires the CALL_PHONE permission.
		String phone_number = sp.getString("service_tel", "13800000000");
		if (phone_number != null && !phone_number.equals("")) {
			phone_number = phone_number.replaceAll("-", "");
			Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
					+ phone_number));
			startActivity(intent);
		}
	}

}
