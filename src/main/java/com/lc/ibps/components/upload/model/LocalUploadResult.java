/*
 * Outcome of one upload as a plain bean: a numeric result code, a message and the saved FileInfo.
 * The message and file info stay null until they are set.
 */
package com.lc.ibps.components.upload.model;

import com.lc.ibps.api.base.file.FileInfo;

/**
 * 上传结果
 */
public class LocalUploadResult {
	private int result;
	private String message;
	private FileInfo fileInfo;

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public FileInfo getFileInfo() {
		return fileInfo;
	}

	public void setFileInfo(FileInfo fileInfo) {
		this.fileInfo = fileInfo;
	}
}
