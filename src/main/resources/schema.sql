CREATE TABLE IF NOT EXISTS ibps_file_attachment (
	id VARCHAR(64) NOT NULL PRIMARY KEY,
	file_name VARCHAR(255),
	ext VARCHAR(32),
	file_size BIGINT,
	file_path VARCHAR(512),
	md5 VARCHAR(64),
	file_bytes LONGBLOB,
	creator VARCHAR(64),
	creator_name VARCHAR(128),
	KEY idx_md5 (md5)
);
