/*
 * Builds an AlertDialog subclass through a fluent Builder: the setters only record the title, the
 * message, the two button texts and their listeners, and create() applies them all to a new dialog
 * at once. Setter order therefore does not matter, and each create() call returns a separate
 * dialog built from the values held at that moment.
 */
package cn.cyravan.utils.custom;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 提示对话框：标题、内容、确定和取消两个按钮；点按钮先调用其监听再关闭对话框。
 */
public class CustomDialog extends AlertDialog {

	public CustomDialog(Context context) {
		super(context);
	}

	/**
	 * Fields stay null until set; create() only reads them, so one Builder can produce several
	 * dialogs.
	 */
	public static class Builder {
		private Context context;
		private String title;
		private String message;
		private String positiveButtonText;
		private String negativeButtonText;
		private DialogInterface.OnClickListener positiveButtonClickListener;
		private DialogInterface.OnClickListener negativeButtonClickListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setPositiveButton(String positiveButtonText, DialogInterface.OnClickListener listener) {
			this.positiveButtonText = positiveButtonText;
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(String negativeButtonText, DialogInterface.OnClickListener listener) {
			this.negativeButtonText = negativeButtonText;
			this.negativeButtonClickListener = listener;
			return this;
		}

		public CustomDialog create() {
			CustomDialog dialog = new CustomDialog(context);
			dialog.setTitle(title);
			dialog.setMessage(message);
			// A button appears only if its text is non-null; setting a listener with null text
			// adds no button.
			if (positiveButtonText != null) {
				dialog.setButton(BUTTON_POSITIVE, positiveButtonText, positiveButtonClickListener);
			}
			if (negativeButtonText != null) {
				dialog.setButton(BUTTON_NEGATIVE, negativeButtonText, negativeButtonClickListener);
			}
			return dialog;
		}
	}
}
