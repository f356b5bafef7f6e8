package com.lc.ibps.base.web.context;

import com.lc.ibps.api.base.context.CurrentContext;
import com.lc.ibps.api.base.model.User;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 替身（stand-in）：代替平台的登录。当前用户总是配置 ibps.user.id/account/fullname 中的用户。
 */
@Component
public class StandInCurrentContext implements CurrentContext, User {

	@Value("${ibps.user.id}")
	private String userId;

	@Value("${ibps.user.account}")
	private String account;

	@Value("${ibps.user.fullname}")
	private String fullname;

	@Override
	public User getCurrentUser() {
		return this;
	}

	@Override
	public String getUserId() {
		return userId;
	}

	@Override
	public String getAccount() {
		return account;
	}

	@Override
	public String getFullname() {
		return fullname;
	}
}
