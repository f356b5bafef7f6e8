package com.lc.ibps.api.base.context;

import com.lc.ibps.api.base.model.User;

/**
 * 当前上下文
 */
public interface CurrentContext {

	/** 当前登录用户 */
	User getCurrentUser();
}
