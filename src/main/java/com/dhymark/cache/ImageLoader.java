/*
 * Shows web pictures in ImageViews without blocking the caller. DisplayImage answers at once from
 * the in-memory map; otherwise it clears the view and hands a PhotoLoader to a pool of five
 * threads. The loader reads the file cache, or downloads into it first, then puts the bitmap in
 * memory and posts it back to the Handler's thread. The bitmap is set only if the view still wants
 * that address. clearCache shuts the pool and wipes both caches, and it shares the object lock
 * with the steps that write, so nothing is written once it has run.
 */
package com.dhymark.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

import com.example.utils.FileManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 图片异步加载：先查内存缓存，再查文件缓存，最后从网络下载
 */
public class ImageLoader {

	/**
	 * Never trimmed or bounded; keyed by the exact address string, so an address with a trailing
	 * space is a different entry.
	 */
	private Map<String, Bitmap> memoryCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	// 每个ImageView当前要显示的地址，列表行复用时旧的任务不再覆盖它
	private Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private ExecutorService executorService = Executors.newFixedThreadPool(5);
	/**
	 * Bound to the looper of the thread that builds the loader, so construct it on the main thread
	 * for posted setImageBitmap calls to run there.
	 */
	private Handler handler = new Handler();
	private File cacheDir;

	public ImageLoader() {
		cacheDir = new File(FileManager.getSaveFilePath());
		cacheDir.mkdirs();
	}

	/**
	 * @param isLoadOnlyFromCache 为true时只显示内存缓存里的图片（列表快速滑动时）
	 */
	public void DisplayImage(String url, ImageView imageView, boolean isLoadOnlyFromCache) {
		// Recorded first, so a task still running for this view's old row fails the check in
		// PhotoLoader and leaves the view alone.
		imageViews.put(imageView, url);
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		// A recycled row would otherwise keep the previous row's picture until the download ends.
		imageView.setImageDrawable(null);
		if (!isLoadOnlyFromCache) {
			// After clearCache the pool accepts no tasks, so only cache-only calls make sense
			// then.
			executorService.submit(new PhotoLoader(url, imageView));
		}
	}

	// 先读文件缓存，没有再下载到文件缓存
	private Bitmap getBitmap(String url) {
		File f = new File(cacheDir, String.valueOf(url.hashCode()));
		// 先写临时文件，写完再改名，同一图片的另一个任务不会读到半个文件
		File tmp = new File(cacheDir, f.getName() + "." + Thread.currentThread().getId());
		try {
			if (!f.exists()) {
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout(30000);
				conn.setReadTimeout(30000);
				InputStream is = conn.getInputStream();
				FileOutputStream os;
				// 离开后（clearCache之后）不再往缓存目录写文件
				synchronized (this) {
					if (executorService.isShutdown()) {
						is.close();
						return null;
					}
					os = new FileOutputStream(tmp);
				}
				byte[] buff = new byte[1024];
				int rc;
				while ((rc = is.read(buff)) > 0) {
					os.write(buff, 0, rc);
				}
				os.close();
				is.close();
				// clearCache已删掉临时文件时改名失败，缓存里不会多出文件
				synchronized (this) {
					tmp.renameTo(f);
				}
			}
			// Gives null for a file that does not decode; run() then shows nothing.
			return BitmapFactory.decodeFile(f.getPath());
		} catch (Exception e) {
			tmp.delete();
			return null;
		}
	}

	class PhotoLoader implements Runnable {
		String url;
		ImageView imageView;

		PhotoLoader(String url, ImageView imageView) {
			this.url = url;
			this.imageView = imageView;
		}

		@Override
		public void run() {
			final Bitmap bitmap = getBitmap(url);
			if (bitmap == null) {
				return;
			}
			// Same lock as clearCache, so a bitmap finishing after the clear is dropped, not
			// cached.
			synchronized (ImageLoader.this) {
				if (executorService.isShutdown()) {
					return;
				}
				memoryCache.put(url, bitmap);
			}
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (url.equals(imageViews.get(imageView))) {
						imageView.setImageBitmap(bitmap);
					}
				}
			});
		}
	}

	/**
	 * 清空内存缓存和文件缓存，并停止加载：之后完成的下载不再写入缓存
	 */
	public synchronized void clearCache() {
		executorService.shutdownNow();
		memoryCache.clear();
		File[] files = cacheDir.listFiles();
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
	}
}
