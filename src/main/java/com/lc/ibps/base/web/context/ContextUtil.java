/*
 * Gets the current user from whatever CurrentContext bean the Spring context holds, looking it up
 * again on each call.
 */
package com.lc.ibps.base.web.context;

import com.lc.ibps.api.base.context.CurrentContext;
import com.lc.ibps.api.base.model.User;
import com.lc.ibps.base.core.util.AppUtil;

/**
 * 上下文工具
 */
public class ContextUtil {

	public static User getCurrentUser() {
		return AppUtil.getBean(CurrentContext.class).getCurrentUser();
	}
}
