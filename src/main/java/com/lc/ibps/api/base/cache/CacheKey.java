/*
 * Immutable holder of the string under which a cache entry is stored.
 */
package com.lc.ibps.api.base.cache;

/**
 * 缓存键
 */
public class CacheKey {
	private final String key;

	public CacheKey(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}
}
