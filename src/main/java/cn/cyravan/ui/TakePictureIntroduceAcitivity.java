package cn.cyravan.ui;

/**
 * The photo instructions that the sign-up panel opens.
 */
public class TakePictureIntroduceAcitivity extends InfoActivity {
	public TakePictureIntroduceAcitivity() {
		super("照相说明", "请携带身份证到驾校指定的照相点拍摄白底彩色证件照：免冠，不戴有色眼镜，露出眉毛和耳朵。照片用于体检表和驾驶证。");
	}
}
