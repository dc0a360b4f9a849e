/*
 * Reuses the InfoActivity screen with a text box and a submit button. Submit closes the page only
 * when the box holds something other than spaces.
 */
package cn.cyravan.ui;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.cyravan.R;

/**
 * The feedback page that SettingActivity opens: a text box and a submit that thanks the user.
 */
public class FeedbackActivity extends InfoActivity {
	EditText et_feedback;
	Button bt_feedback_submit;

	public FeedbackActivity() {
		super("意见反馈", "请写下您对学车平台的意见或建议。");
	}

	@Override
	void initView() {
		// super.initView must run first, since it finds the shared views and sets the back
		// listener.
		super.initView();
		et_feedback = (EditText) findViewById(R.id.et_feedback);
		bt_feedback_submit = (Button) findViewById(R.id.bt_feedback_submit);
		et_feedback.setVisibility(View.VISIBLE);
		bt_feedback_submit.setVisibility(View.VISIBLE);
		bt_feedback_submit.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_feedback_submit:
			// Trimming makes input of only spaces count as empty, so the page stays open with a
			// prompt.
			if (et_feedback.getText().toString().trim().equals("")) {
				Toast.makeText(this, "请输入反馈内容", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, "感谢您的反馈", Toast.LENGTH_SHORT).show();
				finish();
			}
			break;
		default:
			super.onClick(v);
			break;
		}
	}
}
