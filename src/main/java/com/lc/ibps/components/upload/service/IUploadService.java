/*
 * Storage back end for uploaded files, generic over the FileInfo subtype it returns.
 * UploadStrategySelector chooses one by getSaveType, and the record store is passed in through
 * setFileInfoPersistenceService.
 */
package com.lc.ibps.components.upload.service;

import com.lc.ibps.api.base.file.FileInfo;

import java.io.InputStream;
import java.util.Map;

/**
 * 上传服务
 */
public interface IUploadService<T extends FileInfo> {

	/** 存储方式，见 SaveType */
	String getSaveType();

	void setFileInfoPersistenceService(IFileInfoPersistenceService<T> fileInfoPersistenceService);

	T uploadFile(InputStream is, Map<String, Object> params) throws Exception;

	void deleteFile(String[] deleteIds) throws Exception;

	T downloadFile(String downloadId) throws Exception;

	byte[] getFile(String fileId) throws Exception;

	boolean checkMd5(String fileMd5) throws Exception;

	/** 分片需要上传时返回true */
	boolean checkChunk(Map<String, Object> params);

	/**
	 * The tests call this once every chunk of one fileMd5 has been uploaded.
	 */
	T mergeChunks(Map<String, Object> params) throws Exception;

	/** 文件已存在（秒传），只保存文件信息 */
	T saveFile(Map<String, Object> params) throws Exception;

	boolean checkFileExists(FileInfo fileInfo);
}
