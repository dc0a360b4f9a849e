/*
 * Base for plain information pages. A subclass passes a fixed title and text to the constructor;
 * onCreate builds a fullscreen ac_info screen, and initView puts both strings on it. Subclasses
 * may extend initView and onClick, calling the super versions for the shared views and the back
 * action.
 */
package cn.cyravan.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cn.cyravan.R;

/**
 * A plain information screen: a title, a line or two of text and back. Each subclass gives its
 * own title and text.
 */
public abstract class InfoActivity extends Activity implements View.OnClickListener {
	private final String title;
	private final String text;
	TextView tv_info_back;
	TextView tv_info_title;
	TextView tv_info_text;

	InfoActivity(String title, String text) {
		this.title = title;
		this.text = text;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The window feature and flags are set before setContentView, as Android requires for
		// requestWindowFeature.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_info);
		initView();
	}

	void initView() {
		tv_info_back = (TextView) findViewById(R.id.tv_info_back);
		tv_info_title = (TextView) findViewById(R.id.tv_info_title);
		tv_info_text = (TextView) findViewById(R.id.tv_info_text);
		tv_info_title.setText(title);
		tv_info_text.setText(text);
		tv_info_back.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_info_back:
			finish();
			break;
		}
	}
}
