/*
 * Single-method callback that receives a parsed request result.
 */
package com.my.eternity.fetcher;

public interface MEFetcherCallback<T> {
	public void OnResponse(T data);
}
