/*
 * Acts as both WebSocket configuration and handler, registering itself at
 * /components/upload/websocket. The user comes from ContextUtil at connect time and goes into the
 * shared ICache, and the tests' phone uploads are later credited to that user.
 */
package com.lc.ibps.components.upload.websocket;

import com.lc.ibps.api.base.cache.ICache;
import com.lc.ibps.api.base.cache.ICacheKeyGenerator;
import com.lc.ibps.api.base.model.User;
import com.lc.ibps.base.web.context.ContextUtil;

import javax.annotation.Resource;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.config.annotation.EnableWebSocket;
import org.springframework.web.socket.config.annotation.WebSocketConfigurer;
import org.springframework.web.socket.config.annotation.WebSocketHandlerRegistry;
import org.springframework.web.socket.handler.TextWebSocketHandler;

/**
 * PC端websocket：连接后把当前用户缓存在会话id下10分钟，并发回会话id（二维码中的wsId）
 */
@Configuration
@EnableWebSocket
public class UploadWebSocketHandler extends TextWebSocketHandler implements WebSocketConfigurer {

	@Resource
	private ICache<User> cache;

	@Resource
	private ICacheKeyGenerator cacheKeyGenerator;

	@Override
	public void registerWebSocketHandlers(WebSocketHandlerRegistry registry) {
		registry.addHandler(this, "/components/upload/websocket");
	}

	@Override
	public void afterConnectionEstablished(WebSocketSession session) throws Exception {
		// The user is cached before the id is sent, so a client that acts on the id at once finds
		// the entry. The timeout is 600000 ms.
		cache.add(cacheKeyGenerator.generate(session.getId()).getKey(), ContextUtil.getCurrentUser(), 10 * 60 * 1000);
		session.sendMessage(new TextMessage(session.getId()));
	}
}
