/*
 * Fixed settings for a local question-bank SQLite database kept in a folder on the device's
 * external storage.
 */
package cn.cyravan.config;

import android.os.Environment;

import java.io.File;

/**
 * @Description: 本地题库配置
 */
public class QuestionConfig {
	/**题库文件存放路径*/
	public static String FILE_PATH = Environment.getExternalStorageDirectory()
			+ File.separator + "question_bank";

	
	public static final String DB_NAME = "question_bank.db";
	public static final int DB_VERSION = 1;
	/**
	 * Built once when the class loads, so reassigning the non-final FILE_PATH later leaves this
	 * path unchanged.
	 */
	public static final String DB_FILE_PATH = FILE_PATH + File.separator
			+ DB_NAME;
	/**题库文件的表名*/
	public static final String TABLE_NAME = "question";

}
