/*
 * Stores FileInfo records in the attachment table through JdbcTemplate. BeanPropertyRowMapper maps
 * rows back by matching snake_case columns such as file_name to properties such as fileName.
 */
package com.lc.ibps.components.upload.impl;

import com.lc.ibps.api.base.file.FileInfo;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.components.upload.service.IFileInfoPersistenceService;

import java.util.Map;
import java.util.UUID;

import javax.annotation.Resource;

import org.springframework.dao.support.DataAccessUtils;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * 文件信息存于表 ibps_file_attachment（db方式时文件内容在 file_bytes 列）
 */
@Service
public class FileInfoPersistenceServiceImpl implements IFileInfoPersistenceService<FileInfo> {
	private static final BeanPropertyRowMapper<FileInfo> ROW_MAPPER = new BeanPropertyRowMapper<>(FileInfo.class);

	@Resource
	private JdbcTemplate jdbcTemplate;

	@Override
	public FileInfo initFileInfo() {
		return new FileInfo();
	}

	@Override
	public FileInfo save(FileInfo fileInfo, Map<String, Object> params) {
		String sql = "UPDATE ibps_file_attachment SET file_name=?, ext=?, file_size=?, file_path=?, md5=?, file_bytes=?, creator=?, creator_name=? WHERE id=?";
		// A null or empty id means a new row. A 32-character UUID without dashes is assigned
		// before the insert, and the caller's object keeps it.
		if (StringUtil.isEmpty(fileInfo.getId())) {
			fileInfo.setId(UUID.randomUUID().toString().replace("-", ""));
			// Both statements list id last, so they bind the same argument list below.
			sql = "INSERT INTO ibps_file_attachment (file_name, ext, file_size, file_path, md5, file_bytes, creator, creator_name, id) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
		}
		// An update for an id with no row changes nothing, and the returned row count is not
		// checked.
		jdbcTemplate.update(sql, fileInfo.getFileName(), fileInfo.getExt(), fileInfo.getFileSize(), fileInfo.getFilePath(), fileInfo.getMd5(),
				fileInfo.getFileBytes(), fileInfo.getCreator(), fileInfo.getCreatorName(), fileInfo.getId());
		return fileInfo;
	}

	@Override
	public FileInfo getLocalUpload(String id) {
		// No row gives null, and more than one row makes singleResult throw.
		return DataAccessUtils.singleResult(jdbcTemplate.query("SELECT * FROM ibps_file_attachment WHERE id=?", ROW_MAPPER, id));
	}

	@Override
	public FileInfo getByMd5(String md5) {
		// LIMIT 1 keeps singleResult from throwing when several records share one content hash, as
		// instant-upload copies do.
		return DataAccessUtils.singleResult(jdbcTemplate.query("SELECT * FROM ibps_file_attachment WHERE md5=? LIMIT 1", ROW_MAPPER, md5));
	}

	@Override
	public void deleteInfo(String id) {
		jdbcTemplate.update("DELETE FROM ibps_file_attachment WHERE id=?", id);
	}
}
