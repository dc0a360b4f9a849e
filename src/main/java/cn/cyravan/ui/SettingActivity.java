/*
 * Settings screen that reports the size of the app's cache directory and clears it after
 * confirmation. onCreate binds the views, then fileDataChache measures getCacheDir() in KB into
 * tv_cache. Confirming the clear dialog runs DataCleanManager, measures again and shows the size
 * in bytes. The feedback row opens FeedbackActivity and finishes this screen. The complaint, about
 * and exit controls show a placeholder toast, and the standards row has a listener but no case in
 * onClick.
 */
package cn.cyravan.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.cyravan.R;
import cn.cyravan.utils.DataCleanManager;
import cn.cyravan.utils.FileSizeUtil;
import cn.cyravan.utils.custom.CustomDialog;

import java.io.File;

public class SettingActivity extends Activity implements View.OnClickListener {
	private RelativeLayout cache;
	private RelativeLayout mycomplaint;
	private RelativeLayout feedback;
	private RelativeLayout aboutwe;
	private RelativeLayout standard;
	private Button exit;
	private ImageView back;
	private TextView tv_cache;
	private Context mContext;
	/**
	 * Last measured size: its unit is KB after startup and bytes after a clear.
	 */
	private double cacheSize;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.ac_setting);
		initView();
		// Must follow initView, since it writes into tv_cache.
		fileDataChache();

	}

	private void fileDataChache() {
		// 获得缓存文件
		File cacheDir = this.getCacheDir();
		String cachePath = cacheDir.getPath();
		// 2: 以KB为单位
		cacheSize = FileSizeUtil.getFileOrFilesSize(cachePath, 2);
	
		// A double prints with a decimal point, so 12.5 gives "12.5KB".
		tv_cache.setText(cacheSize + "KB");
	}
	
	private void initView() {
		mContext = this;
		cache = (RelativeLayout) findViewById(R.id.ac_set_rl_cache);
		mycomplaint = (RelativeLayout) findViewById(R.id.ac_set_rl_mycomplaint);
		feedback = (RelativeLayout) findViewById(R.id.ac_set_rl_feedback);
		aboutwe = (RelativeLayout) findViewById(R.id.ac_set_rl_aboutwe);
		standard = (RelativeLayout) findViewById(R.id.ac_set_service_standards);
		back = (ImageView) findViewById(R.id.ac_top_set_back);
		exit = (Button) findViewById(R.id.ac_set_btn_exit);
		tv_cache = (TextView) findViewById(R.id.ac_setting_tv_cacheValue);

		cache.setOnClickListener(this);
		mycomplaint.setOnClickListener(this);
		feedback.setOnClickListener(this);
		aboutwe.setOnClickListener(this);
		standard.setOnClickListener(this);
		back.setOnClickListener(this);
		exit.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.ac_top_set_back:
			finish();
			break;
		case R.id.ac_set_rl_cache:

			showAlertDialog();
			break;
		case R.id.ac_set_rl_mycomplaint:

			Toast.makeText(mContext, "开发正在努力进行中", Toast.LENGTH_SHORT).show();
			break;
		case R.id.ac_set_rl_feedback:

			intent.setClass(mContext, FeedbackActivity.class);
			startActivity(intent);
			// Finishing here means that leaving the feedback screen does not come back to
			// settings.
			finish();

			break;
		case R.id.ac_set_rl_aboutwe:
//			开发正在努力进行中
			Toast.makeText(mContext, "开发正在努力进行中", Toast.LENGTH_SHORT).show();
			break;
		case R.id.ac_set_btn_exit:
//			开发正在努力进行中
			Toast.makeText(mContext, "开发正在努力进行中", Toast.LENGTH_SHORT).show();

			break;

		}

	}

	private void showAlertDialog() {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setMessage("清除缓存");
		builder.setTitle("提示");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The clear runs on the main thread; the size is then measured again so the label
				// shows what remains.
				DataCleanManager.cleanInternalCache(mContext);
				dialog.dismiss();
				File cacheDir = SettingActivity.this.getCacheDir();
				String cachePath = cacheDir.getPath();
				// 1: 以B为单位
				cacheSize = FileSizeUtil.getFileOrFilesSize(cachePath, 1);
				// Unit code 1 measures in bytes, so after a clear the label switches from KB to B;
				// a size of 512 prints as "512.0B".
				tv_cache.setText(cacheSize + "B");
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

}
