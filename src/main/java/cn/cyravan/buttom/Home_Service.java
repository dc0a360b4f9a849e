/*
 * Service menu fragment: four rows and a quit button all send taps to one onClick, which opens the
 * robot chat or about screen, shows the share popup, asks before placing a phone call, or wipes
 * the app's preferences and ends the process.
 */
package cn.cyravan.buttom;

import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import cn.cyravan.R;
import cn.cyravan.ui.AboutUsActivity;
import cn.cyravan.ui.RobotActivity;
import cn.cyravan.utils.Constant;
import cn.cyravan.utils.custom.CustomDialog;
import cn.cyravan.weixin.WXSharePop;

public class Home_Service extends Fragment implements View.OnClickListener {

	private RelativeLayout rl_mankefu, rl_kefu, rl_share, rl_about_us;// 人工客服、在线客服、分享和关于我们
	Button bt_quit;
	/**
	 * Loaded lazily by showAlertDialog; the quit branch uses its own local instance instead.
	 */
	SharedPreferences sp;
	View v;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		v=inflater.inflate(R.layout.fragment_more, container, false);
		initView(v);
		return v;
	}

	/**
	 * 
	 * @param v
	 *            获取布局文件
	 */
	private void initView(View v) {
		rl_mankefu = (RelativeLayout) v.findViewById(R.id.fr_service_rl_phone);
		rl_kefu = (RelativeLayout) v.findViewById(R.id.fr_service_rl_kefu);
		rl_about_us = (RelativeLayout) v.findViewById(R.id.fr_service_rl_about);
		rl_share = (RelativeLayout) v.findViewById(R.id.fr_service_rl_share);
		
		bt_quit=(Button)v.findViewById(R.id.bt_quit);
		
		rl_kefu.setOnClickListener(this);
		rl_mankefu.setOnClickListener(this);
		rl_about_us.setOnClickListener(this);
		rl_share.setOnClickListener(this);
		bt_quit.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fr_service_rl_kefu:
			
			Intent intent=new Intent();
			intent.setClass(getActivity(), RobotActivity.class);
			startActivity(intent);
			break;
		case R.id.fr_service_rl_phone:
			showAlertDialog();
			break;
		case R.id.fr_service_rl_share:
			WXSharePop wxSharePop=new WXSharePop(getActivity());
			// The clicked view is passed as parent so the share popup is shown centred in that
			// view's window.
			wxSharePop.showAtLocation(v, Gravity.CENTER, 0, 0);
			
			break;
		case R.id.fr_service_rl_about:
			Intent intent1=new Intent();
			intent1.setClass(getActivity(), AboutUsActivity.class);
			startActivity(intent1);
			break;
		case R.id.bt_quit:
			SharedPreferences sp = getActivity().getSharedPreferences(
					Constant.SHAREPREFERENCE_CYRAVAN,
					Context.MODE_PRIVATE);
			// clear() removes every key in the app's preference file and commit() writes it
			// synchronously, so the wipe is saved before System.exit ends the process.
			sp.edit().clear().commit();
			System.exit(0);
			break;
		default:
			break;
		}
	}

	/**
	 * 打电话的方法
	 */
	private void showAlertDialog() {
		// The preferences are loaded on first use, so sp stays null until this dialog is first
		// opened.
		if(null==sp){
			sp=getActivity().getSharedPreferences(Constant.SHAREPREFERENCE_CYRAVAN, Context.MODE_PRIVATE);
		}
		CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
		builder.setMessage("学车平台在线咨询时间为08:00~20:00，确认拨打电话进行咨询?");
		builder.setTitle("提示");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 用intent启动拨打电话
				String service_tel=sp.getString("service_tel", "13800000000");
				// ACTION_CALL places the call directly, without the dialer's confirmation step,
				// and needs the CALL_PHONE permission.
				Intent intent = new Intent(Intent.ACTION_CALL);
				Uri data = Uri.parse("tel:" + service_tel);
				intent.setData(data);
				startActivity(intent);
				dialog.dismiss();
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
