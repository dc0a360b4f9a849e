package cn.cyravan.ui;

/**
 * The sign-up notice that the sign-up panel and the sign-up confirmation open.
 */
public class DisplaySignUpNoticeAcitivity extends InfoActivity {
	public DisplaySignUpNoticeAcitivity() {
		super("报名须知", "报名学车须年满18周岁，身体条件符合驾驶要求。报名时请携带本人身份证原件，完成体检和照相后，驾校为您受理报名并预约考试。");
	}
}
