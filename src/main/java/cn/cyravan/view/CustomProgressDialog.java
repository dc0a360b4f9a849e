/*
 * Shows a borderless loading dialog: initView builds, in code, a centred vertical layout with an
 * image whose background is the animation resource and a white text line below it. onStart and
 * onStop start and stop that background only when it is a frame animation, so it runs just while
 * the dialog is visible. setContent sends the text change to the main thread through a Handler
 * made in the constructor.
 */
package cn.cyravan.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 加载对话框：帧动画下面一行提示文字。setContent可在工作线程调用，文字交给UI线程设置。
 */
public class CustomProgressDialog extends Dialog {
	private Handler handler;
	private ImageView iv_anim;
	private TextView tv_content;

	public CustomProgressDialog(Context context, String content, int animResId) {
		super(context);
		initView(context, content, animResId);
	}

	private void initView(Context context, String content, int animResId) {
		// Bound to the main looper, not the caller's, so posts from a worker thread run on the UI
		// thread.
		handler = new Handler(Looper.getMainLooper());
		// Must come before setContentView, since a window feature cannot be requested once content
		// has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		iv_anim = new ImageView(context);
		iv_anim.setBackgroundResource(animResId);
		tv_content = new TextView(context);
		tv_content.setTextColor(0xFFFFFFFF);
		tv_content.setGravity(Gravity.CENTER);
		tv_content.setText(content);
		layout.addView(iv_anim);
		layout.addView(tv_content);
		setContentView(layout);
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (iv_anim.getBackground() instanceof AnimationDrawable) {
			((AnimationDrawable) iv_anim.getBackground()).start();
		}
	}

	@Override
	protected void onStop() {
		if (iv_anim.getBackground() instanceof AnimationDrawable) {
			((AnimationDrawable) iv_anim.getBackground()).stop();
		}
		super.onStop();
	}

	/** 设置提示文字，任意线程可调用 */
	public void setContent(final String content) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			tv_content.setText(content);
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				tv_content.setText(content);
			}
		});
	}
}
