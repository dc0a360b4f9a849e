/*
 * Exam menu fragment: it inflates six rows and sends every tap to one onClick, which opens the
 * ordered-practice or mock-exam activity for two of them and shows a "in development" toast for
 * the four truck rows.
 */
package cn.cyravan.buttom;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.cyravan.R;
import cn.cyravan.ui.AnalogyExaminationActivity;
import cn.cyravan.ui.Section_One_Order_Practice;

/**
 * Each row is found by id in fragment_exam and gets this fragment as its click listener.
 */
public class Home_Questions extends Fragment implements View.OnClickListener {
	
	private RelativeLayout one_practice;// 小车一练习测试
	private RelativeLayout one_Simulation;// 小车一模拟测试
	private RelativeLayout four_animation;// 货车动画
	private RelativeLayout four_Simulation;// 货车模拟测试
	private RelativeLayout four_more;// 更多
	private RelativeLayout four_practice;// 货车练习

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_exam, container, false);
		initView(v);
		initEvents();
		return v;
	}

	private void initEvents() {

	}

	/**
	 * 
	 * @param v
	 *            获取布局文件
	 */
	private void initView(View v) {
		one_practice = (RelativeLayout) v
				.findViewById(R.id.fr_main_rl_one_practice);
		one_Simulation = (RelativeLayout) v
				.findViewById(R.id.fr_main_rl_one_examination);

		four_practice = (RelativeLayout) v
				.findViewById(R.id.fr_main_rl_four_practice);
		four_more = (RelativeLayout) v.findViewById(R.id.fr_main_rl_four_more);
		four_animation = (RelativeLayout) v
				.findViewById(R.id.fr_main_rl_four_animation);
		four_Simulation = (RelativeLayout) v
				.findViewById(R.id.fr_main_rl_four_Simulation);

		one_practice.setOnClickListener(this);
		one_Simulation.setOnClickListener(this);
		four_animation.setOnClickListener(this);
		four_more.setOnClickListener(this);
		four_practice.setOnClickListener(this);
		four_Simulation.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		// One Intent is built before the switch; only the two activity cases give it a target and
		// start it.
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.fr_main_rl_one_practice:
			intent.setClass(getActivity(), Section_One_Order_Practice.class);
			startActivity(intent);
			break;
		case R.id.fr_main_rl_one_examination:// 一号车考试测试
			 intent.setClass(getActivity(), AnalogyExaminationActivity.class);
			 startActivity(intent);
			break;
		case R.id.fr_main_rl_four_practice:// 货车练习
			// The four truck rows differ only in id and all show the same short toast.
			Toast.makeText(getActivity(), "开发正在进行中", Toast.LENGTH_SHORT).show();
			break;
		case R.id.fr_main_rl_four_more:// 更多
			Toast.makeText(getActivity(), "开发正在进行中", Toast.LENGTH_SHORT).show();
			break;
		case R.id.fr_main_rl_four_animation:// 货车动画
			Toast.makeText(getActivity(), "开发正在进行中", Toast.LENGTH_SHORT).show();
			break;
		case R.id.fr_main_rl_four_Simulation:// 货车模拟测试
			Toast.makeText(getActivity(), "开发正在进行中", Toast.LENGTH_SHORT).show();
			break;
		default:
			break;
		}

	}
}
