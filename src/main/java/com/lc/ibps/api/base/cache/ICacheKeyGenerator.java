/*
 * Turns an id into the CacheKey that stores its cached value.
 */
package com.lc.ibps.api.base.cache;

/**
 * 缓存键生成器
 */
public interface ICacheKeyGenerator {

	CacheKey generate(String id);
}
