/*
 * Sets up the shared ImageLoader for the app. Images are kept in a 2 MB LRU memory cache and in an
 * unlimited disk cache under the app's cache directory, with MD5 file names. Display calls that
 * pass no options of their own cache in both places. initImageLoader must run before any image is
 * loaded.
 */
package cn.cyravan.image;

import android.content.Context;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;

/**
 * 全局配置图片加载器：内存缓存，磁盘缓存放在应用缓存目录下的cacheDirName文件夹。
 */
public class ImageLoaderConfig {

	public static void initImageLoader(Context context, String cacheDirName) {
		File cacheDir = new File(context.getCacheDir(), cacheDirName);
		// The folder is made before the disk cache is built on it; mkdirs does nothing if it
		// already exists.
		cacheDir.mkdirs();
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.memoryCache(new LruMemoryCache(2 * 1024 * 1024))
				.diskCache(new UnlimitedDiskCache(cacheDir))
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.defaultDisplayImageOptions(options)
				.build();
		ImageLoader.getInstance().init(config);
	}
}
