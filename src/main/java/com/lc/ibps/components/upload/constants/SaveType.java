package com.lc.ibps.components.upload.constants;

/**
 * 文件存储方式
 */
public enum SaveType {
	/** 磁盘 */
	disk,
	/** 数据库 */
	db
}
