/*
 * Checked exception for upload failures that carries only a message.
 */
package com.lc.ibps.components.upload.exception;

/**
 * 上传异常
 */
public class UploadException extends Exception {

	public UploadException(String message) {
		super(message);
	}
}
