/*
 * Mutable bean for one stored file, holding name and extension, size, path, content hash, optional
 * content bytes and creator. The persistence service maps it to and from table columns by property
 * name.
 */
package com.lc.ibps.api.base.file;

/**
 * 文件信息
 */
public class FileInfo {
	private String id;
	/** 文件名（不含扩展名） */
	private String fileName;
	private String ext;
	private Long fileSize;
	/** 相对 file.upload 的路径 */
	private String filePath;
	/**
	 * Lowercase hex MD5 of the content, which is also used to find an already stored copy for
	 * instant upload.
	 */
	private String md5;
	/**
	 * Holds the content only when it is kept in the database; for disk storage the tests expect it
	 * to be null.
	 */
	private byte[] fileBytes;
	private String creator;
	private String creatorName;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getExt() {
		return ext;
	}

	public void setExt(String ext) {
		this.ext = ext;
	}

	public Long getFileSize() {
		return fileSize;
	}

	public void setFileSize(Long fileSize) {
		this.fileSize = fileSize;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public byte[] getFileBytes() {
		return fileBytes;
	}

	public void setFileBytes(byte[] fileBytes) {
		this.fileBytes = fileBytes;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public String getCreatorName() {
		return creatorName;
	}

	public void setCreatorName(String creatorName) {
		this.creatorName = creatorName;
	}
}
