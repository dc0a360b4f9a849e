/*
 * Screen that only shows a layout and closes when its back icon is tapped.
 */
package cn.cyravan.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import cn.cyravan.R;

public class PhysicalExaminationAcitivity extends Activity implements View.OnClickListener {
	private ImageView back;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_physical_examination);
		initView();

	}

	private void initView() {
		back=(ImageView)findViewById(R.id.ac_physical_examination_iv_back);
		back.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Only the back icon has a listener, so no other id reaches this switch.
		switch (v.getId()) {
		case R.id.ac_physical_examination_iv_back:

			finish();
			break;
			

		}
		
	}
}
