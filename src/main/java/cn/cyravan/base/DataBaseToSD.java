/*
 * Copies the bundled raw question bank into QuestionConfig.DB_FILE_PATH on external storage, after
 * creating the QuestionConfig.FILE_PATH directory. The copy runs only when storage is mounted and
 * the target file does not exist yet, so an existing file is never overwritten. When storage is
 * not mounted, a long toast reports it and nothing is written.
 */
package cn.cyravan.base;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import cn.cyravan.R;
import cn.cyravan.config.QuestionConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DataBaseToSD {
	private Context mContext;
	public DataBaseToSD(Context context){
		mContext=context;
	}
	public static boolean isMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}
	public void WriteToSD(){
		if(isMounted()){
			File file = new File(QuestionConfig.FILE_PATH);
			if (!file.exists()) {
				file.mkdirs();
			}
			File file_db = new File(QuestionConfig.DB_FILE_PATH);
			if (!file_db.exists()) {
				InputStream is =mContext.getResources().openRawResource(R.raw.question_bank);  
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(QuestionConfig.DB_FILE_PATH);
					byte[] buffer = new byte[2048];  
					int count = 0;  
					// Reads in 2048-byte chunks until read returns -1, and writes only count bytes
					// so a short final chunk adds no stale buffer bytes.
					while ((count = is.read(buffer)) != -1) {  
						fos.write(buffer, 0, count);  
					}  
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
					// a copy cut short would be taken for the bank and never replaced
					file_db.delete();
				} finally {
					try {
						is.close(); 
						if (fos != null) fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}  
			}  
		}else{
			Toast.makeText(mContext, "您的SD卡没有挂载", Toast.LENGTH_LONG).show();
		}
	}
}
