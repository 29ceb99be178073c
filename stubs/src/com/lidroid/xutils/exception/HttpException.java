/*
 * Stand-in for com.lidroid.xutils.exception.HttpException (xUtils 2, not served here):
 * the failure passed to RequestCallBack.onFailure.
 */
package com.lidroid.xutils.exception;

public class HttpException extends Exception {

	public HttpException(String detailMessage) {
		super(detailMessage);
	}

	public HttpException(Throwable cause) {
		super(cause);
	}
}
