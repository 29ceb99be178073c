/*
 * Callback pair that a download reports to: repeated progress updates, then the finished file.
 */
package com.zenleria.bogo828.download;

import java.io.File;

/**
 * 下载回调（主线程）
 */
public interface OnDownload {
	/** 下载进度，percent 为 0~100 */
	void onDownloading(String url, int percent);

	void onDownloadFinished(File downloadFile);
}
