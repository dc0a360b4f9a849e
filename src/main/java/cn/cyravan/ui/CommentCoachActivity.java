/*
 * Lets the user rate a coach with zero to five stars plus a text comment, and posts the rating to
 * the server off the main thread. commentStar keeps the star field and the star images' tags in
 * step. The text watcher shows the hint and the remaining-character count as the user types. A
 * submit tap runs addTeacherCommentRunnable on a new thread, which reads star and the comment text
 * and turns the server reply into a code (1, -2 or -1). The handler receives that code on the main
 * thread, dismisses the progress dialog, shows a toast and, on success, broadcasts "refresh_order"
 * and finishes.
 */
package cn.cyravan.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.cyravan.R;
import cn.cyravan.utils.Constant;
import cn.cyravan.utils.HttpUtils;
import cn.cyravan.view.CustomProgressDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 
 * @Title: CommentCoachActivity.java
 * @Description: 评价教练
 */
public class CommentCoachActivity extends Activity implements View.OnClickListener {
	private ImageView iv_back;
	private Button bt_submit;

	private CustomProgressDialog dialog;

	/**
	 * Used only to work out the remaining-count text in the watcher: the value shown is this limit
	 * minus the current length.
	 */
	private static final int MAX_INPUT_NUM = 200;
	private EditText et_comments;
	private TextView other_char_hint;
	private TextView left_word_num;
	private ImageView iv_star0;
	private ImageView iv_star1;
	private ImageView iv_star2;
	private ImageView iv_star3;
	private ImageView iv_star4;
	/**
	 * Current rating, 0 to 5; 0 until a star is tapped. Written by commentStar on the UI thread
	 * and read by addTeacherComment on the worker thread as the "star" parameter.
	 */
	int star = 0;

	/**
	 * Loaded on first use inside addTeacherComment rather than in onCreate.
	 */
	SharedPreferences sp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, // 全屏显示
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.ac_comment_coach);

		dialog = new CustomProgressDialog(this, "", R.anim.car_frame);

		// Must run before EditextWatcher, because the watcher is attached to et_comments, which
		// initView looks up.
		initView();

		EditextWatcher();
	}

	/**
	 * 输入框输入控制
	 */
	private void EditextWatcher() {
		et_comments.addTextChangedListener(new TextWatcher() {

			// Keeps the sequence handed to beforeTextChanged so afterTextChanged can check it and
			// measure its length.
			private CharSequence temp;// 监听前的文本
			private int selectionStart;
			private int selectionEnd;

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				temp = s;
			}

			@Override
			public void afterTextChanged(Editable s) {
				selectionStart = et_comments.getSelectionStart();
				selectionEnd = et_comments.getSelectionEnd();

				// Trimming means text made only of spaces counts as empty, so the hint is hidden
				// in that case.
				String lastword = s.toString().trim();
				if (lastword.length() > 0) {

					// 1首先获取到最后输入的那个字符
					lastword = lastword.substring(lastword.length() - 1,
							lastword.length());

					// The hint is shown as soon as any character encodes to more than one byte.
					// For example, ASCII letters give one byte each, but a Chinese character gives
					// several under the platform charset, so typing one shows the hint.
					if (!isContentValid(temp.toString())) {
						// 说明你输入了非法字符
						other_char_hint.setVisibility(View.VISIBLE);
						for (int i = 0; i < temp.toString().length(); i++) {
							String temp1 = temp.toString().substring(i, i + 1);
							isInputValid(temp1);
						}
					} else {
						other_char_hint.setVisibility(View.GONE);
					}
				} else {
					other_char_hint.setVisibility(View.GONE);
				}

				// Remaining count is the limit minus the current length; for example, 15
				// characters typed shows "185".
				left_word_num.setText(String.valueOf(MAX_INPUT_NUM
						- temp.length()));
			}
		});
	}

	private void initView() {

		iv_back = (ImageView) findViewById(R.id.iv_back);
		bt_submit = (Button) findViewById(R.id.bt_submit);
		et_comments = (EditText) findViewById(R.id.et_comments);
		other_char_hint = (TextView) findViewById(R.id.other_char_hint);
		left_word_num = (TextView) findViewById(R.id.left_word_num);
		iv_back.setOnClickListener(this);
		bt_submit.setOnClickListener(this);

		// The hint's text is set once here; after that the watcher only switches it between
		// VISIBLE and GONE.
		other_char_hint.setText("感谢您的评论");

		iv_star0 = (ImageView) findViewById(R.id.iv_star0);
		iv_star1 = (ImageView) findViewById(R.id.iv_star1);
		iv_star2 = (ImageView) findViewById(R.id.iv_star2);
		iv_star3 = (ImageView) findViewById(R.id.iv_star3);
		iv_star4 = (ImageView) findViewById(R.id.iv_star4);

	}

	@Override
	public void onClick(View v) {
		// Only the back arrow and the submit button register this listener in initView; any other
		// id falls through without effect.
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.bt_submit:

			String details = et_comments.getText().toString().trim();

			// The text is trimmed first, so a comment of only whitespace gets the "empty" toast
			// and no request is sent.
			if (details.equals("") && details.length() == 0) {
				Toast.makeText(CommentCoachActivity.this, R.string.comment_null, Toast.LENGTH_SHORT).show();
			} else {
				// The dialog is shown before the worker starts; the handler dismisses it for each
				// of the result codes 1, -2 and -1.
				dialog.show();
				// The HTTP post runs on a separate thread because Android forbids network calls on
				// the main thread.
				new Thread(addTeacherCommentRunnable).start();
			}
			break;
		}
	}

	/**
	 * 内容是否全部由单字节字符组成
	 * 
	 * @param content
	 * @return
	 */
	private boolean isContentValid(String content) {
		// Returns true for an empty string. Otherwise it stops at the first character that encodes
		// to more than one byte and returns false.
		boolean valid = false;
		for (int i = 0; i < content.length(); i++) {
			String value = content.substring(i, i + 1);
			valid = isInputValid(value);
			if (!valid) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 是否为单字节字符
	 * */
	private boolean isInputValid(String s) {
		// getBytes uses the platform default charset, so the one-byte test depends on that
		// charset. The string passed in is a single char taken by substring(i, i + 1).
		byte[] ch_array = s.getBytes();
		if (ch_array.length != 1) {
			return false;
		}
		return true;
	}

	/**
	 * Each star image's tag, "yes" or "no", records whether that star is lit. The tag must be
	 * non-null, or toString throws. Tapping an unlit star k (0-based) lights stars 0..k and sets
	 * star to k+1. Tapping a lit star k leaves only stars 0..k-1 lit and sets star to k. For
	 * example, with three stars lit, tapping iv_star2 leaves two lit and star = 2. A tag other
	 * than yes/no changes nothing.
	 */
	public void commentStar(View v) {
		String tag = v.getTag().toString();
		int id = v.getId();
		switch (id) {
		case R.id.iv_star0:
			// An unlit first star means nothing is selected, so tapping it gives a one-star
			// rating.
			if (tag.equalsIgnoreCase("no")) {
				iv_star0.setBackgroundResource(R.drawable.saturn__topic_detail_toolbar_favor_icon_v);
				iv_star1.setBackgroundResource(R.drawable.saturn__topic_detail_toolbar_favor_icon);
				iv_star2.setBackgroundResource(R.drawable.saturn__topic_detail_toolbar_favor_icon);
				iv_star3.setBackgroundResource(R.drawable.saturn__topic_detail_toolbar_favor_icon);
				iv_star4.setBackgroundResource(R.drawable.saturn__topic_detail_toolbar_favor_icon);

				iv_star0.setTag("yes");
				iv_star1.setTag("no");
				iv_star2.setTag("no");
				iv_star3.setTag("no");
				iv_star4.setTag("no");

				star = 1;
			} else if (tag.equalsIgnoreCase("yes")) {
				iv_star0.setBackgroundResource(R.drawable.saturn__topic_detail_toolbar_favor_icon);
				iv_star1.setBackgroundResource(R.drawable.saturn__topic_detail_toolbar_favor_icon);
				iv_star2.setBackgroundResource(R.drawable.saturn__topic_detail_toolbar_favor_icon);
				iv_star3.setBackgroundResource(R.drawable.saturn__topic_detail_toolbar_favor_icon);
				iv_star4.setBackgroundResource(R.drawable.saturn__topic_detail_toolbar_favor_icon);

				iv_star0.setTag("no");
				iv_star1.setTag("no");
				iv_star2.setTag("no");
				iv_star3.setTag("no");
				iv_star4.setTag("no");

				star = 0;
			}
			break;
		case R.id.iv_star1:
			// Second star: an unlit tap lights two stars (star = 2); a lit tap drops back to one
			// star.
			if (tag.equalsIgnoreCase("no")) {
				iv_star0.setBackgroundResource(R.drawable.saturn__topic_detail_toolbar_favor_icon_v);
				iv_star1.setBackgroundResource(R.drawable.saturn__topic_detail_toolbar_favor_icon_v);
				iv_star2.setBackgroundResource(R.drawable.saturn__topic_detail_toolbar_favor_icon);
				iv_star3.setBackgroundResource(R.drawable.saturn__topic_detail_toolbar_favor_icon);
				iv_star4.setBackgroundResource(R.drawable.saturn__topic_detail_toolbar_favor_icon);

				iv_star0.setTag("yes");
				iv_star1.setTag("yes");
				iv_star2.setTag("no");
				iv_star3.setTag("no");
				iv_star4.setTag("no");

				star = 2;

			} else if (tag.equalsIgnoreCase("yes")) {
				iv_star0.setBackgroundResource(R.drawable.saturn__topic_detail_toolbar_favor_icon_v);
				iv_star1.setBackgroundResource(R.drawable.saturn__topic_detail_toolbar_favor_icon);
				iv_star2.setBackgroundResource(R.drawable.saturn__topic_detail_toolbar_favor_icon);
				iv_star3.setBackgroundResource(R.drawable.saturn__topic_detail_toolbar_favor_icon);
				iv_star4.setBackgroundResource(R.drawable.saturn__topic_detail_toolbar_favor_icon);

				iv_star0.setTag("yes");
				iv_star1.setTag("no");
				iv_star2.setTag("no");
				iv_star3.setTag("no");
				iv_star4.setTag("no");

				star = 1;
			}
			break;
		case R.id.iv_star2:
			// Third star: an unlit tap lights three stars (star = 3); a lit tap drops back to two.
			if (tag.equalsIgnoreCase("no")) {
				iv_star0.setBackgroundResource(R.drawable.saturn__topic_detail_toolbar_favor_icon_v);
				iv_star1.setBackgroundResource(R.drawable.saturn__topic_detail_toolbar_favor_icon_v);
				iv_star2.setBackgroundResource(R.drawable.saturn__topic_detail_toolbar_favor_icon_v);
				iv_star3.setBackgroundResource(R.drawable.saturn__topic_detail_toolbar_favor_icon);
				iv_star4.setBackgroundResource(R.drawable.saturn__topic_detail_toolbar_favor_icon);

				iv_star0.setTag("yes");
				iv_star1.setTag("yes");
				iv_star2.setTag("yes");
				iv_star3.setTag("no");
				iv_star4.setTag("no");
				star = 3;
			} else if (tag.equalsIgnoreCase("yes")) {
				iv_star0.setBackgroundResource(R.drawable.saturn__topic_detail_toolbar_favor_icon_v);
				iv_star1.setBackgroundResource(R.drawable.saturn__topic_detail_toolbar_favor_icon_v);
				iv_star2.setBackgroundResource(R.drawable.saturn__topic_detail_toolbar_favor_icon);
				iv_star3.setBackgroundResource(R.drawable.saturn__topic_detail_toolbar_favor_icon);
				iv_star4.setBackgroundResource(R.drawable.saturn__topic_detail_toolbar_favor_icon);

				iv_star0.setTag("yes");
				iv_star1.setTag("yes");
				iv_star2.setTag("no");
				iv_star3.setTag("no");
				iv_star4.setTag("no");
				star = 2;
			}
			break;
		case R.id.iv_star3:
			// Fourth star: an unlit tap lights four stars (star = 4); a lit tap drops back to
			// three.
			if (tag.equalsIgnoreCase("no")) {
				iv_star0.setBackgroundResource(R.drawable.saturn__topic_detail_toolbar_favor_icon_v);
				iv_star1.setBackgroundResource(R.drawable.saturn__topic_detail_toolbar_favor_icon_v);
				iv_star2.setBackgroundResource(R.drawable.saturn__topic_detail_toolbar_favor_icon_v);
				iv_star3.setBackgroundResource(R.drawable.saturn__topic_detail_toolbar_favor_icon_v);
				iv_star4.setBackgroundResource(R.drawable.saturn__topic_detail_toolbar_favor_icon);

				iv_star0.setTag("yes");
				iv_star1.setTag("yes");
				iv_star2.setTag("yes");
				iv_star3.setTag("yes");
				iv_star4.setTag("no");
				star = 4;
			} else if (tag.equalsIgnoreCase("yes")) {
				iv_star0.setBackgroundResource(R.drawable.saturn__topic_detail_toolbar_favor_icon_v);
				iv_star1.setBackgroundResource(R.drawable.saturn__topic_detail_toolbar_favor_icon_v);
				iv_star2.setBackgroundResource(R.drawable.saturn__topic_detail_toolbar_favor_icon_v);
				iv_star3.setBackgroundResource(R.drawable.saturn__topic_detail_toolbar_favor_icon);
				iv_star4.setBackgroundResource(R.drawable.saturn__topic_detail_toolbar_favor_icon);

				iv_star0.setTag("yes");
				iv_star1.setTag("yes");
				iv_star2.setTag("yes");
				iv_star3.setTag("no");
				iv_star4.setTag("no");
				star = 3;
			}
			break;
		case R.id.iv_star4:
			// Fifth star: an unlit tap lights all five stars (star = 5); a lit tap drops back to
			// four.
			if (tag.equalsIgnoreCase("no")) {
				iv_star0.setBackgroundResource(R.drawable.saturn__topic_detail_toolbar_favor_icon_v);
				iv_star1.setBackgroundResource(R.drawable.saturn__topic_detail_toolbar_favor_icon_v);
				iv_star2.setBackgroundResource(R.drawable.saturn__topic_detail_toolbar_favor_icon_v);
				iv_star3.setBackgroundResource(R.drawable.saturn__topic_detail_toolbar_favor_icon_v);
				iv_star4.setBackgroundResource(R.drawable.saturn__topic_detail_toolbar_favor_icon_v);

				iv_star0.setTag("yes");
				iv_star1.setTag("yes");
				iv_star2.setTag("yes");
				iv_star3.setTag("yes");
				iv_star4.setTag("yes");
				star = 5;
			} else if (tag.equalsIgnoreCase("yes")) {
				iv_star0.setBackgroundResource(R.drawable.saturn__topic_detail_toolbar_favor_icon_v);
				iv_star1.setBackgroundResource(R.drawable.saturn__topic_detail_toolbar_favor_icon_v);
				iv_star2.setBackgroundResource(R.drawable.saturn__topic_detail_toolbar_favor_icon_v);
				iv_star3.setBackgroundResource(R.drawable.saturn__topic_detail_toolbar_favor_icon_v);
				iv_star4.setBackgroundResource(R.drawable.saturn__topic_detail_toolbar_favor_icon);

				iv_star0.setTag("yes");
				iv_star1.setTag("yes");
				iv_star2.setTag("yes");
				iv_star3.setTag("yes");
				iv_star4.setTag("no");
				star = 4;
			}
			break;
		}
	}

	/**
	 * This handler is created while the activity is built on the main thread, so handleMessage
	 * runs there and may touch views. msg.what carries the code returned by addTeacherComment.
	 */
	private Handler handler = new Handler() {
		@SuppressLint("NewApi")
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1: // 评价成功
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				Toast.makeText(CommentCoachActivity.this, "评价成功", Toast.LENGTH_SHORT).show();
				Intent intentAction = new Intent();
				// Any receiver registered for the "refresh_order" action is told that a comment
				// was added.
				intentAction.setAction("refresh_order");
				sendBroadcast(intentAction);

				finish();
				break;
			case -2: // 服务端返回失败
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				Toast.makeText(CommentCoachActivity.this, "评价失败", Toast.LENGTH_SHORT).show();
				break;
			// Covers a null reply, an unparsable reply and any exception during the request, since
			// addTeacherComment starts at -1 and keeps that value in each of those cases.
			case -1: // 请求失败或无返回
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				Toast.makeText(CommentCoachActivity.this, "评价失败", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		};
	};
	/**
	 * Runs on the thread started from onClick and passes the result code to the handler, so the UI
	 * is updated back on the main thread.
	 */
	Runnable addTeacherCommentRunnable = new Runnable() {
		public void run() {
			Message msg = new Message();
			int result = addTeacherComment();
			msg.what = result;
			handler.sendMessage(msg);
		}
	};

	/**
	 * 评论教练
	 * 
	 * @return 1 成功，-2 服务端返回失败，-1 请求失败
	 */
	private int addTeacherComment() {
		// Stays -1 unless a non-null reply is parsed successfully.
		int value = -1;
		if (sp == null) {
			sp = getSharedPreferences(Constant.SHAREPREFERENCE_CYRAVAN, Context.MODE_PRIVATE);
		}
		// tid and pid come from the launching intent; if an extra is absent, 0 is sent.
		int tid = getIntent().getIntExtra("tid", 0);
		int pid = getIntent().getIntExtra("pid", 0);

		String urlPath = Constant.URL_SERVLET_TEACHERCOMMENT_SERVLET;
		String method = "addTeacherComment";
		Map<String, Object> params = new HashMap<String, Object>();
		// The user id stored in shared preferences; 0 is sent if none is stored.
		params.put("id", sp.getInt("id", 0));
		params.put("tid", tid);
		params.put("pid", pid);
		// The comment is read again and trimmed in the same way as the emptiness check in onClick.
		String details = et_comments.getText().toString().trim();
		params.put("details", details);
		params.put("star", star);

		try {
			// Passes "gbk" as the encoding argument to the helper.
			String message = HttpUtils.submitSendHttpPost(urlPath, method, params, "gbk");
			if (message != null) {
				JSONObject jsonObject;
				// 获取请求返回值
				jsonObject = new JSONObject(message);
				// getBoolean throws JSONException if "result" is missing or not a boolean; the
				// catch then leaves the value at -1.
				boolean responseValue = jsonObject.getBoolean("result");
				if (responseValue) {
					value = 1;
				} else {
					value = -2;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}
}
