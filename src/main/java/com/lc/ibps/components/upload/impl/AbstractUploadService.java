/*
 * Shared base for the upload services. It holds the persistence service that the subclasses use
 * for records. It builds byte retrieval, md5 lookup and the duplicate setting on top of the
 * subclass download and existence checks. The persistence service must be injected through the
 * setter before any upload, download, delete or md5 call.
 */
package com.lc.ibps.components.upload.impl;

import com.lc.ibps.api.base.file.FileInfo;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.components.upload.service.IFileInfoPersistenceService;
import com.lc.ibps.components.upload.service.IUploadService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractUploadService<T extends FileInfo> implements IUploadService<T> {
	/**
	 * getClass() resolves to the concrete subclass, so log entries carry that subclass name.
	 */
	protected final Logger logger = LoggerFactory.getLogger(getClass());

	protected IFileInfoPersistenceService<T> fileInfoPersistenceService;

	@Override
	public void setFileInfoPersistenceService(IFileInfoPersistenceService<T> fileInfoPersistenceService) {
		this.fileInfoPersistenceService = fileInfoPersistenceService;
	}

	public void deleteFile(String fileId) throws Exception {
		deleteFile(new String[] { fileId });
	}

	@Override
	public byte[] getFile(String fileId) throws Exception {
		FileInfo fileInfo = downloadFile(fileId);
		if (BeanUtils.isEmpty(fileInfo)) {
			// An empty result from downloadFile gives a zero-length array rather than null.
			return "".getBytes();
		}
		return fileInfo.getFileBytes();
	}

	/**
	 *  由Md5获取已上传好的文件实体，此方法主要用于秒传功能
	 *  
	 *  如果存在则返回true，否则返回false
	 */
	@Override
	public boolean checkMd5(String fileMd5) throws Exception {
		T fileInfo = fileInfoPersistenceService.getByMd5(fileMd5);
		if (BeanUtils.isNotEmpty(fileInfo)) {// 存在实体
			// An md5 match alone is not enough; the subclass decides whether the stored content
			// can still be used.
			return checkFileExists(fileInfo);
		}
		return false;
	}
	
	
	// 秒传时是否复制一份文件，由配置 file.duplicate 控制，默认为 true
	protected boolean isDuplicate(){
		String duplicate = AppUtil.getProperty("file.duplicate", "true");
		// Only the exact string "true" enables copying, so "TRUE" or "yes" gives false; an unset
		// property falls back to "true".
		if("true".equals(duplicate)){
			return true;
		}
		return false;
	}

}
