/*
 * Empties the app's internal cache recursively, deleting files but keeping every folder.
 */
package cn.cyravan.utils;

import android.content.Context;

import java.io.File;

/**
 * 清除缓存。
 */
public class DataCleanManager {
	/** 删除应用内部缓存目录(/data/data/包名/cache)下的所有文件，目录保留 */
	public static void cleanInternalCache(Context context) {
		deleteFiles(context.getCacheDir());
	}

	private static void deleteFiles(File dir) {
		File[] files = dir.listFiles();
		// listFiles returns null when the path cannot be listed, and that branch is skipped.
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				deleteFiles(file);
			} else {
				file.delete();
			}
		}
	}
}
