/*
 * Static helpers for reading, writing and deleting files by path.
 */
package com.lc.ibps.base.core.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * 文件工具
 */
public class FileUtil {

	public static byte[] readByte(String path) throws IOException {
		return Files.readAllBytes(Path.of(path));
	}

	/** 创建文件所在的目录 */
	public static void createFolderFile(String filePath) {
		// getAbsoluteFile makes a bare name such as "x.txt" resolve against the working directory,
		// so getParentFile is not null.
		new File(filePath).getAbsoluteFile().getParentFile().mkdirs();
	}

	public static void writeFile(String path, InputStream is) throws IOException {
		// The caller's stream is closed here, and an existing target is overwritten. The parent
		// directory must already exist.
		try (is) {
			Files.copy(is, Path.of(path), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	public static void deleteFile(String path) {
		new File(path).delete();
	}
}
