/*
 * Fetches the file record store from the Spring context either by type, which needs exactly one
 * matching bean, or by bean id.
 */
package com.lc.ibps.components.upload.util;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.components.upload.service.IFileInfoPersistenceService;

/**
 * 文件信息持久化服务工厂
 */
public class FileInfoPersistenceFactory {

	public static IFileInfoPersistenceService<?> getIUploadResultPersistence() {
		return AppUtil.getBean(IFileInfoPersistenceService.class);
	}

	public static IFileInfoPersistenceService<?> getIUploadResultPersistence(String beanId) {
		return AppUtil.getBean(beanId);
	}
}
