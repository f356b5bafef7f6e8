/*
 * Builds storage paths under the file.upload directory and fills a FileInfo from an upload's
 * parameter map, falling back to defaults for empty values.
 */
package com.lc.ibps.components.upload.util;

import com.lc.ibps.api.base.file.FileInfo;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.string.StringUtil;

import java.io.File;
import java.util.Map;
import java.util.UUID;

/**
 * 上传工具
 */
public class UploadUtil {

	/** file.upload 下的绝对路径 */
	public static String getAbsolutePath(String relativePath) {
		return getAbsolutePath(new String[] { relativePath });
	}

	/** file.upload 下的绝对路径，由不为null的各段拼接 */
	public static String getAbsolutePath(String[] parts) {
		// The base defaults to "upload", relative to the working directory. With
		// file.upload=target/test-upload, the parts {"file","alice","x.txt"} give
		// target/test-upload/file/alice/x.txt where the separator is "/".
		StringBuilder path = new StringBuilder(AppUtil.getProperty("file.upload", "upload"));
		for (String part : parts) {
			if (part != null) {
				path.append(File.separator).append(part);
			}
		}
		return path.toString();
	}

	public static String getString(Map<String, Object> params, String key, String defaultValue) {
		Object value = params.get(key);
		// Null, empty strings and empty collections all count as missing, so "" yields the
		// default.
		return BeanUtils.isEmpty(value) ? defaultValue : value.toString();
	}

	/** 新文件的相对目录：上传类型/账号 */
	public static String getRelativeDirPath(Map<String, Object> params) {
		// With neither key set, this gives "file" and "anonymous" joined by the separator.
		return getString(params, "uploadType", "file") + File.separator + getString(params, "curAccount", "anonymous");
	}

	/** 生成唯一文件名，保留扩展名 */
	public static String generateFileName(FileInfo fileInfo) {
		return getFileName(UUID.randomUUID().toString().replace("-", ""), fileInfo.getExt());
	}

	public static String getFileName(String fileName, String ext) {
		// An empty extension adds no dot, so ("abc", "") gives "abc" and ("abc", "png") gives
		// "abc.png".
		return StringUtil.isEmpty(ext) ? fileName : fileName + "." + ext;
	}

	/** 由上传参数填充文件信息 */
	public static <T extends FileInfo> T getFileInfo(T fileInfo, Map<String, Object> params) {
		String originalFilename = getString(params, "originalFilename", "");
		// Splits at the last dot: "a.b.txt" gives name "a.b" and ext "txt", "README" gives ext "",
		// and ".env" gives an empty name.
		int dot = originalFilename.lastIndexOf('.');
		fileInfo.setFileName(dot < 0 ? originalFilename : originalFilename.substring(0, dot));
		fileInfo.setExt(dot < 0 ? "" : originalFilename.substring(dot + 1));
		// fileSize must be a Long or absent, because any other number type throws
		// ClassCastException.
		fileInfo.setFileSize((Long) params.get("fileSize"));
		fileInfo.setMd5(getString(params, "fileMd5", null));
		fileInfo.setCreator(getString(params, "curUserId", null));
		fileInfo.setCreatorName(getString(params, "curUserName", null));
		return fileInfo;
	}

	public static <T extends FileInfo> T getFileInfo(T fileInfo, Map<String, Object> params, String filePath) {
		getFileInfo(fileInfo, params).setFilePath(filePath);
		return fileInfo;
	}
}
