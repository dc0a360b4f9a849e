package cn.cyravan.ui;

/**
 * The identity information page that PersonalActivity opens.
 */
public class IdentityMessActivity extends InfoActivity {
	public IdentityMessActivity() {
		super("身份信息", "您的姓名、身份证号码和手机号码在报名时登记，用于驾校报名和考试预约，可在“我的报名信息”中查看。");
	}
}
