/*
 * Downloads one story file through the FileDownloader library and reports progress and the result
 * to a callback supplied by the caller. When no folder is given, the file goes to
 * MyApplication.path. Before starting, it records the file name against the story id in shared
 * preferences, so a later scan of local files can map each file back to its story. One instance is
 * shared, created on first use from the application context.
 */
package com.zenleria.bogo828.download;

import android.content.Context;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.zenleria.bogo828.activity.MyApplication;
import com.zenleria.bogo828.utils.LogUtils;
import com.zenleria.bogo828.utils.SPUtils;

import java.io.File;

/**
 * 故事下载（FileDownloader），进度在主线程回调
 */
public class DownloadManager {
	private static final String TAG = "DownloadManager";
	private static DownloadManager instance;
	private Context mContext;

	private DownloadManager(Context context) {
		// Keeps the application context so the shared instance does not hold on to an Activity
		// that was passed in.
		mContext = context.getApplicationContext();
	}

	public static synchronized DownloadManager instance(Context context) {
		if (instance == null) {
			instance = new DownloadManager(context);
		}
		return instance;
	}

	/**
	 * 下载到 path/fileName，path 为 null 时存到 MyApplication.path；
	 * 下载失败时 onDownloadFinished 得到 null
	 */
	public void startDownload(int storyId, String fileName, final String url, int categoryId,
			String categoryName, String path, final OnDownload onDownload) {
		if (path == null) {
			path = MyApplication.path;
		}
		// 保存 文件名 -> storyId，扫描本地文件时使用
		SPUtils.put(mContext, fileName, storyId);
		LogUtils.e(TAG, "download " + categoryName + "(" + categoryId + ") " + fileName + " <- " + url);

		FileDownloader.getImpl().create(url)
				.setPath(new File(path, fileName).getAbsolutePath())
				.setListener(new FileDownloadListener() {
					@Override
					protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
						LogUtils.e(TAG, "pending " + url);
					}

					@Override
					protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
						// Skips updates while the total size is zero or negative. The long
						// multiply avoids int overflow: 30,000,000 of 60,000,000 bytes gives 50.
						if (totalBytes > 0) {
							onDownload.onDownloading(url, (int) (soFarBytes * 100L / totalBytes));
						}
					}

					@Override
					protected void completed(BaseDownloadTask task) {
						// Reports 100 before handing over the file, so the caller sees a full bar
						// even if no progress callback reached the total.
						onDownload.onDownloading(url, 100);
						onDownload.onDownloadFinished(new File(task.getTargetFilePath()));
					}

					@Override
					protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
						LogUtils.e(TAG, "paused " + url);
					}

					@Override
					protected void error(BaseDownloadTask task, Throwable e) {
						LogUtils.e(TAG, "error " + url + ": " + e);
						// A failed download ends with a null file, which is the caller's only
						// failure signal. Pause and warn only log and call nothing.
						onDownload.onDownloadFinished(null);
					}

					@Override
					protected void warn(BaseDownloadTask task) {
						LogUtils.e(TAG, "already downloading " + url);
					}
				}).start();
	}
}
