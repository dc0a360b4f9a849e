/*
 * Edits sex and birthday through two popups and writes the choices into text views; the commit
 * button only shows a toast. Sex comes from AcSexPopwindow, whose button ids onSexClickListener
 * matches. The inner AcBirthPopuWindow wires a DatePicker whose change listener stores calendar
 * and format on the activity and reveals the OK button. mybirthdayListener then formats that
 * calendar into tv_birthday, so OK reads fields that are null until the picker has reported at
 * least one change.
 */
package cn.cyravan.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.cyravan.R;
import cn.cyravan.view.pop.AcSexPopwindow;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class PersonalInformation extends Activity implements View.OnClickListener {
	private ImageView back;
	private TextView commit;
	private RelativeLayout sex;
	private RelativeLayout birthday;

	private AcSexPopwindow MySexPopWin;
	private TextView tv_sex;
	private AcBirthPopuWindow mybirthPop;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.ac_personal_information);
		initView();

	}

	private void initView() {
		back=(ImageView)findViewById(R.id.ac_peraonal_infor_iv_back);
		commit=(TextView)findViewById(R.id.ac_peraonal_infor_tv_commit);
		sex=(RelativeLayout)findViewById(R.id.ac_peraonal_infor_rl__sex);
		birthday=(RelativeLayout)findViewById(R.id.ac_peraonal_infor_rl__birthday);
		tv_sex=(TextView)findViewById(R.id.ac_peraonal_infor_et_sex);
		// tv_birthday is declared further down with the picker fields but is bound here with the
		// other views.
		tv_birthday=(TextView)findViewById(R.id.ac_peraonal_infor_et_birthday);
		
		back.setOnClickListener(this);
		commit.setOnClickListener(this);
		sex.setOnClickListener(this);
		birthday.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ac_peraonal_infor_iv_back:
			finish();
			break;
		case R.id.ac_peraonal_infor_tv_commit:
			Toast.makeText(this, "提交", Toast.LENGTH_SHORT).show();
			break;
		case R.id.ac_peraonal_infor_rl__sex:
			showSexPop(v);
			break;
		case R.id.ac_peraonal_infor_rl__birthday:
			showBirthdayPop(v);
			break;
		default:
			break;

		}
		
	}

	/**
	 * Assigned by each new AcBirthPopuWindow, so it refers to the picker of the most recently
	 * built popup.
	 */
	private DatePicker pop_birth_dpicker;
	private SimpleDateFormat format;
	/**
	 * Rebuilt on every date change from the picker's values. It is kept across popups, so a later
	 * OK without a change reuses the last picked date.
	 */
	private Calendar calendar;
	private TextView tv_birthday;
	/**
	 * @see 显示出生日选择弹框
	 * @param v
	 */
	private void showBirthdayPop(View v) {	
		// 实例化生日选择弹出窗体
		mybirthPop = new AcBirthPopuWindow(
				PersonalInformation.this, mybirthdayListener);
		// 显示窗口
		mybirthPop.showAtLocation(
				(View) findViewById(R.id.ac_peraonal_infor_rl__birthday),
				Gravity.CENTER, 0, 0);
	}
	/**
	 * Non-static inner class, so it can write the activity's picker, calendar and format fields.
	 * It fills the whole window with a dimmed background and closes when a touch is released above
	 * the picker box.
	 */
	public class AcBirthPopuWindow extends PopupWindow{		
		private Context mContext;
		private View view;
		private Button pop_birthday_btn_ok;
		public AcBirthPopuWindow(Context mContext, View.OnClickListener itemsOnClick) {
			this.mContext=mContext;
			view = LayoutInflater.from(mContext).inflate(R.layout.pop_birthday,
					null);
			pop_birth_dpicker = (DatePicker) view
					.findViewById(R.id.pop_dpPicker);
			pop_birthday_btn_ok = (Button) view.findViewById(R.id.pop_birthday_btn_ok);
			pop_birthday_btn_ok.setOnClickListener(itemsOnClick);
			pop_birth_dpicker
					.init(2016, 4, 20,new DatePicker.OnDateChangedListener() {
						@SuppressLint("SimpleDateFormat")
						@Override
						public void onDateChanged(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {
							calendar = Calendar.getInstance();
							calendar.set(year, monthOfYear, dayOfMonth);
							format = new SimpleDateFormat(
									"yyyy年MM月dd日");
							// Showing OK here ties it to the moment calendar and format become
							// non-null.
							pop_birthday_btn_ok.setVisibility(View.VISIBLE);
						}
					});
			dismiss();
			setOutsideTouchable(true);
			view.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					// The dimmed area is what lies above the picker's box. Returning true
					// consumes every touch on the view.
					int height = ((View) pop_birthday_btn_ok.getParent()).getTop();
					int y = (int) event.getY();
					if (event.getAction() == MotionEvent.ACTION_UP) {
						// For example, if the box top is at 600 px, a release at y 200 dismisses
						// and one at 700 does not. Presses and moves never dismiss.
						if (y < height) {
							dismiss();
						}
					}
					return true;
			}
		});
			// 设置弹出窗体的View
			this.setContentView(view);
			// 设置弹出窗体的高
			this.setHeight(LayoutParams.FILL_PARENT);
			// 设置弹出窗体的宽
			this.setWidth(LayoutParams.FILL_PARENT);
			// 设置弹出窗体可点击
			this.setFocusable(true);
			// 实例化一个ColorDrawable颜色为半透明
			ColorDrawable dw = new ColorDrawable(0xB0000000);
			// 设置弹出窗体的背景
			this.setBackgroundDrawable(dw);
			// 设置弹出窗体动画效果
			this.setAnimationStyle(R.style.take_city_anim);

			
		}
		
	}
/**
 * 	生日选择弹出框里面的监听
 */
	private View.OnClickListener mybirthdayListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.pop_birthday_btn_ok:
				// Formats the calendar stored by the last date change, which needs at least one
				// change since the activity started.
				String str = format.format(calendar.getTime());
				tv_birthday.setText(str);
				mybirthPop.dismiss();
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Handles the two option ids of the sex popup: each writes a fixed label and closes
	 * MySexPopWin, which showSexPop assigns before the popup can be clicked.
	 */
	private View.OnClickListener onSexClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.pop_sex_man:
				tv_sex.setText("男");
				MySexPopWin.dismiss();
				break;
			case R.id.pop_sex_woman:
				tv_sex.setText("女");
				MySexPopWin.dismiss();
				break;

			default:
				break;
			}

		}
	};
	/**
	 * @see 显示出性别弹框
	 * @param v
	 */
	private void showSexPop(View v) {
		// A new popup is built on each tap and replaces the reference that onSexClickListener
		// dismisses.
		MySexPopWin = new AcSexPopwindow(PersonalInformation.this, onSexClickListener);
		MySexPopWin.showAtLocation(
				(View) findViewById(R.id.ac_peraonal_infor_rl__sex),
				Gravity.CENTER, 0, 0);
	}
}
