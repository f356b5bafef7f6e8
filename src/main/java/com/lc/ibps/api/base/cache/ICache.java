/*
 * Keyed cache whose values lapse a set number of milliseconds after being added.
 */
package com.lc.ibps.api.base.cache;

/**
 * 缓存
 */
public interface ICache<T> {

	T getByKey(String key);

	void delByKey(String key);

	/** 添加缓存，timeoutMillis 毫秒后失效 */
	void add(String key, T value, long timeoutMillis);
}
