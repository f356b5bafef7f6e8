/*
 * Integration test of the upload endpoints with file.saveType=db, run through MockMvc against a
 * local database. It checks that the database implementation is chosen, that chunks merge into a
 * record whose bytes every read endpoint serves, and how delete behaves with and without ids.
 * DirtiesContext drops the context after the class, so the db save type does not carry into other
 * test classes.
 */
package com.lc.ibps.components.upload.controller;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.annotation.Resource;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.util.DigestUtils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lc.ibps.components.upload.UploadStrategySelector;
import com.lc.ibps.components.upload.impl.UploadServiceDbImpl;

/**
 * 数据库存储（file.saveType=db）
 */
@SpringBootTest(properties = {
		"spring.datasource.url=jdbc:mariadb://localhost:3306/ibps_upload_test?createDatabaseIfNotExist=true",
		"file.upload=target/test-upload", "file.saveType=db" })
@AutoConfigureMockMvc
@DirtiesContext
class UploadControllerDbTest {
	static final String BASE = "/components/upload/";

	@Resource
	MockMvc mockMvc;

	@Resource
	UploadStrategySelector uploadStrategySelector;

	// Reads the body as UTF-8 so that non-ASCII messages compare correctly.
	JsonNode json(MockHttpServletRequestBuilder request) throws Exception {
		return new ObjectMapper().readTree(mockMvc.perform(request).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
	}

	byte[] bytes(MockHttpServletRequestBuilder request) throws Exception {
		return mockMvc.perform(request).andReturn().getResponse().getContentAsByteArray();
	}

	/** 分片上传并合并，返回合并后的文件信息 */
	JsonNode uploadInChunks(String first, String second, String filename) throws Exception {
		// Both chunks share the hash of the whole content. The callers pass ASCII text, so
		// character length equals byte length.
		String md5 = DigestUtils.md5DigestAsHex((first + second).getBytes());
		// Result 1 means chunk 0 still has to be uploaded.
		assertEquals(1, json(get(BASE + "checkChunk").param("fileMd5", md5).param("chunk", "0").param("chunkSize", "1")).get("result").asInt());
		// Chunk 1 is sent first, so the merge has to order chunks by number rather than by
		// arrival.
		json(multipart(BASE + "upload").file(new MockMultipartFile("file", second.getBytes())).param("fileMd5", md5).param("chunk", "1"));
		json(multipart(BASE + "upload").file(new MockMultipartFile("file", first.getBytes())).param("fileMd5", md5).param("chunk", "0"));
		// fileSize is the total length of both chunks.
		return json(get(BASE + "mergeChunks").param("fileMd5", md5).param("filename", filename).param("fileSize", "" + (first + second).length())).get("fileInfo");
	}

	@Test
	void chunksMergeIntoRecordBytesThatAreServed() throws Exception {
		// file.saveType=db makes the selector return the database implementation.
		assertInstanceOf(UploadServiceDbImpl.class, uploadStrategySelector.getIUploadService());
		// The random part gives a fresh hash, so records left in the shared test database by
		// earlier runs cannot match it.
		byte[] data = ("db" + UUID.randomUUID() + "-end").getBytes();
		String md5 = DigestUtils.md5DigestAsHex(data);
		// Splits after the fifth byte: "db" plus three UUID characters, then the rest.
		String id = uploadInChunks(new String(data, 0, 5), new String(data, 5, data.length - 5), "d.png").get("id").asText();
		// No file named after the hash is expected at the upload root, because the content lives
		// in the record.
		assertFalse(new File("target/test-upload", md5).exists());
		assertEquals(1, json(get(BASE + "checkMd5").param("fileMd5", md5)).get("result").asInt());
		assertArrayEquals(data, bytes(get(BASE + "download").param("downloadId", id)));
		assertArrayEquals(data, bytes(get(BASE + "preview").param("downloadId", id)));
		assertArrayEquals(data, bytes(get(BASE + "getImage").param("id", id)));

		// fileExists=true reuses the stored content under a new name, with no chunks and no
		// fileSize.
		JsonNode copy = json(get(BASE + "mergeChunks").param("fileMd5", md5).param("filename", "c.txt").param("fileExists", "true")).get("fileInfo");
		assertArrayEquals(data, bytes(get(BASE + "getFile").param("id", copy.get("id").asText())));
	}

	@Test
	void deleteRemovesRecordsOrAsksForIds() throws Exception {
		String id = uploadInChunks("del", UUID.randomUUID().toString(), "x.txt").get("id").asText();
		assertEquals(1, json(get(BASE + "delete").param("deleteIds", id)).get("result").asInt());
		// In db mode, a deleted id yields an empty body rather than an error.
		assertEquals(0, bytes(get(BASE + "getFile").param("id", id)).length);

		// Without deleteIds, the call fails with result -1 and the asserted cause text.
		JsonNode none = json(get(BASE + "delete"));
		assertEquals(-1, none.get("result").asInt());
		assertEquals("未获取要删除的文件", none.get("cause").asText());
	}
}
