/*
 * Computes the lowercase hex MD5 of a file's content, reading through a stream that is closed
 * afterwards; a missing file raises IOException.
 */
package com.lc.ibps.base.core.encrypt;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.springframework.util.DigestUtils;

/**
 * 加密工具
 */
public class EncryptUtil {

	/** 文件内容的MD5（小写十六进制） */
	public static String encryptFileMd5(String filePath) throws IOException {
		try (InputStream is = Files.newInputStream(Path.of(filePath))) {
			return DigestUtils.md5DigestAsHex(is);
		}
	}
}
