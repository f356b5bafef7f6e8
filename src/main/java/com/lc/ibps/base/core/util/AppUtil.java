/*
 * Keeps the Spring application context in a static field once Spring calls setApplicationContext,
 * so static code elsewhere can look up beans and properties. Any lookup that runs before that call
 * fails with a NullPointerException.
 */
package com.lc.ibps.base.core.util;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * 取运行中的Spring上下文的bean与配置
 */
@Component
public class AppUtil implements ApplicationContextAware {
	private static ApplicationContext context;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) {
		context = applicationContext;
	}

	public static <T> T getBean(Class<T> beanClass) {
		return context.getBean(beanClass);
	}

	@SuppressWarnings("unchecked")
	public static <T> T getBean(String beanId) {
		// The cast is unchecked, so a bean of the wrong type fails with ClassCastException at the
		// caller's assignment.
		return (T) context.getBean(beanId);
	}

	public static String getProperty(String key, String defaultValue) {
		return context.getEnvironment().getProperty(key, defaultValue);
	}
}
