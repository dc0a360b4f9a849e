/*
 * Measures a file or a whole folder tree in bytes and converts the size to B, KB, MB or GB,
 * rounded to two decimals.
 */
package cn.cyravan.utils;

import java.io.File;

/**
 * 文件或文件夹大小。
 */
public class FileSizeUtil {
	/** 文件或文件夹(含子目录)的大小，sizeType 1:B 2:KB 3:MB 4:GB，保留两位小数 */
	public static double getFileOrFilesSize(String filePath, int sizeType) {
		long size = getSize(new File(filePath));
		double value;
		switch (sizeType) {
		case 2:
			value = size / 1024.0;
			break;
		case 3:
			value = size / (1024.0 * 1024);
			break;
		case 4:
			value = size / (1024.0 * 1024 * 1024);
			break;
		default:
			value = size;
			break;
		}
		// Example: 1234567 bytes as MB is 1.1774; times 100 that rounds to 118, giving 1.18. Any
		// sizeType other than 2 to 4 returns bytes.
		return Math.round(value * 100) / 100.0;
	}

	private static long getSize(File file) {
		if (!file.isDirectory()) {
			return file.length();
		}
		long size = 0;
		File[] files = file.listFiles();
		if (files != null) {
			for (File f : files) {
				size += getSize(f);
			}
		}
		return size;
	}
}
