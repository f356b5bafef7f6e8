/*
 * Base for upload controllers that builds one upload service on first use from the injected
 * strategy selector and attaches a file-info persistence service to it. Subclasses call a
 * getUploadService overload before each use and then read the uploadService field directly.
 */
package com.lc.ibps.components.upload.controller;

import com.lc.ibps.base.web.controller.GenericController;
import com.lc.ibps.components.upload.UploadStrategySelector;
import com.lc.ibps.components.upload.service.IFileInfoPersistenceService;
import com.lc.ibps.components.upload.service.IUploadService;
import com.lc.ibps.components.upload.util.FileInfoPersistenceFactory;

import javax.annotation.Resource;

/**
 * 基础Upload Controller
 * 
 */
public abstract class GenericUploadController extends GenericController {

	@Resource
	protected UploadStrategySelector uploadStrategySelector;

	/**
	 * Null until the first getUploadService call, then reused for every later request this
	 * controller handles.
	 */
	protected IUploadService uploadService;

	public IUploadService getUploadService() throws Exception {
		return getUploadService(FileInfoPersistenceFactory.getIUploadResultPersistence());
	}

	/**
	 * The persistence service is attached only when the field is still null; once it is set, later
	 * calls return the same instance and ignore beanId.
	 */
	public IUploadService getUploadService(String beanId) throws Exception {
		if (uploadService == null) {
			uploadService = uploadStrategySelector.getIUploadService();
			uploadService.setFileInfoPersistenceService(FileInfoPersistenceFactory.getIUploadResultPersistence(beanId));
		}
		return uploadService;
	}

	/**
	 * Same first-call-only rule as the beanId overload: the passed persistence service is ignored
	 * once a service is cached.
	 */
	public IUploadService getUploadService(IFileInfoPersistenceService fileInfoPersistenceService) throws Exception {
		if (uploadService == null) {
			uploadService = uploadStrategySelector.getIUploadService();
			uploadService.setFileInfoPersistenceService(fileInfoPersistenceService);
		}
		return uploadService;
	}
}
