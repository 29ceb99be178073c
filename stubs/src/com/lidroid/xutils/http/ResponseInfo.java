/*
 * Stand-in for com.lidroid.xutils.http.ResponseInfo (xUtils 2, not served here):
 * a successful response; result is the body.
 */
package com.lidroid.xutils.http;

public class ResponseInfo<T> {
	public final T result;

	public ResponseInfo(T result) {
		this.result = result;
	}
}
