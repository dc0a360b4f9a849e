/*
 * Inflates the two-item gender layout into a wrap-content popup and gives both items the same
 * caller listener, which must tell them apart by view id.
 */
package cn.cyravan.view.pop;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import cn.cyravan.R;

/**
 * 性别选择弹出窗：男(pop_sex_man)、女(pop_sex_woman)，点击交给调用者的监听。
 */
public class AcSexPopwindow extends PopupWindow {

	public AcSexPopwindow(Context context, View.OnClickListener itemsOnClick) {
		View view = LayoutInflater.from(context).inflate(R.layout.pop_sex, null);
		view.findViewById(R.id.pop_sex_man).setOnClickListener(itemsOnClick);
		view.findViewById(R.id.pop_sex_woman).setOnClickListener(itemsOnClick);
		setContentView(view);
		setWidth(LayoutParams.WRAP_CONTENT);
		setHeight(LayoutParams.WRAP_CONTENT);
		// Focusable so the popup receives the back key; with outside touch and the background
		// below, either one dismisses it.
		setFocusable(true);
		setOutsideTouchable(true);
		// 需有背景，点窗外和返回键才能关闭
		setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
	}
}
