/*
 * Prefixes a WebSocket session id to form the cache key for that session's user.
 */
package com.lc.ibps.base.core.cache;

import com.lc.ibps.api.base.cache.CacheKey;
import com.lc.ibps.api.base.cache.ICacheKeyGenerator;

import org.springframework.stereotype.Component;

/**
 * 缓存键生成器：上传websocket通讯id的键
 */
@Component
public class DefaultCacheKeyGenerator implements ICacheKeyGenerator {

	@Override
	public CacheKey generate(String id) {
		// For example, id "abc" gives "upload:ws:abc".
		return new CacheKey("upload:ws:" + id);
	}
}
