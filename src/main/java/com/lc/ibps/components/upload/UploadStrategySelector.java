/*
 * From all IUploadService beans, picks the first whose getSaveType equals file.saveType, which
 * defaults to "disk".
 */
package com.lc.ibps.components.upload;

import com.lc.ibps.components.upload.service.IUploadService;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 按配置 file.saveType 选择上传服务
 */
@Component
public class UploadStrategySelector {

	@Resource
	private List<IUploadService<?>> uploadServices;

	@Value("${file.saveType:disk}")
	private String saveType;

	public IUploadService<?> getIUploadService() {
		for (IUploadService<?> uploadService : uploadServices) {
			if (uploadService.getSaveType().equals(saveType)) {
				return uploadService;
			}
		}
		// When no service matches, callers get null, not an exception.
		return null;
	}
}
