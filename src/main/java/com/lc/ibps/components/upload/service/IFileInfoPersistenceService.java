/*
 * Stores file records: creates a blank one, saves it, finds it by id or content hash, and deletes
 * it.
 */
package com.lc.ibps.components.upload.service;

import com.lc.ibps.api.base.file.FileInfo;

import java.util.Map;

/**
 * 文件信息持久化
 */
public interface IFileInfoPersistenceService<T extends FileInfo> {

	T initFileInfo();

	/** 无id时新增并生成id，否则更新 */
	T save(T fileInfo, Map<String, Object> params);

	T getLocalUpload(String id);

	T getByMd5(String md5);

	void deleteInfo(String id);
}
