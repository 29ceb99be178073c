/*
 * Stand-in for com.lidroid.xutils.http.callback.RequestCallBack (xUtils 2, not served here):
 * the callbacks of HttpUtils.send, all called on the main thread.
 */
package com.lidroid.xutils.http.callback;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

public abstract class RequestCallBack<T> {

	/** 请求开始；需要时覆写 */
	public void onStart() {
	}

	/** 读取响应的进度；需要时覆写 */
	public void onLoading(long total, long current, boolean isUploading) {
	}

	public abstract void onSuccess(ResponseInfo<T> responseInfo);

	/** I/O 错误或非 2xx 响应 */
	public abstract void onFailure(HttpException error, String msg);
}
