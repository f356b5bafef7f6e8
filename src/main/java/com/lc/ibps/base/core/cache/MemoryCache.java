/*
 * In-memory cache over a concurrent map that stores each value with its absolute expiry time.
 * Expired entries read as null and are dropped only when a later add sweeps them.
 */
package com.lc.ibps.base.core.cache;

import com.lc.ibps.api.base.cache.ICache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * 内存缓存，条目超时后失效
 */
@Component
public class MemoryCache<T> implements ICache<T> {

	private record Entry<T>(T value, long expireAt) {
	}

	private final Map<String, Entry<T>> entries = new ConcurrentHashMap<>();

	@Override
	public T getByKey(String key) {
		Entry<T> entry = entries.get(key);
		// An entry is still returned at its exact expiry millisecond: added at 1000 with timeout
		// 600000, it is readable at 601000 and null at 601001.
		if (entry == null || entry.expireAt() < System.currentTimeMillis()) {
			return null;
		}
		return entry.value();
	}

	@Override
	public void delByKey(String key) {
		entries.remove(key);
	}

	@Override
	public void add(String key, T value, long timeoutMillis) {
		long now = System.currentTimeMillis();
		// 顺带清除已失效的条目
		entries.values().removeIf(entry -> entry.expireAt() < now);
		entries.put(key, new Entry<>(value, now + timeoutMillis));
	}
}
