/*
 * Full-screen page without a title bar that shows one fixed web article in a WebView; back closes
 * it.
 */
package cn.cyravan.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import cn.cyravan.R;

public class ApplytempIDAcitivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must be called before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 隐藏Activity标题
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN); // 全屏显示
		setContentView(R.layout.apply_temp_id);
		WebView wv_apply_temp_id = (WebView) findViewById(R.id.wv_apply_temp_id);
		WebSettings settings = wv_apply_temp_id.getSettings();
		// A WebView runs no JavaScript unless it is enabled here.
		settings.setJavaScriptEnabled(true);
		
		wv_apply_temp_id.loadUrl("http://mp.weixin.qq.com/s?__biz=PLACEHOLDER_BIZ&mid=PLACEHOLDER_MID&idx=1&sn=PLACEHOLDER_SN");

	}

	public void back(View v) {
		finish();
	}

}
