/*
 * Starts the Spring Boot upload service. Both the disk and the database upload service
 * implementations are imported as beans, and UploadStrategySelector chooses one of them by
 * file.saveType.
 */
package com.lc.ibps;

import com.lc.ibps.components.upload.impl.UploadServiceDbImpl;
import com.lc.ibps.components.upload.impl.UploadServiceDiskImpl;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Import;

/**
 * 文件上传服务启动类
 */
@SpringBootApplication
@Import({ UploadServiceDiskImpl.class, UploadServiceDbImpl.class })
public class UploadApplication {

	public static void main(String[] args) {
		SpringApplication.run(UploadApplication.class, args);
	}
}
