/*
 * Integration test of the upload endpoints with the default disk storage. It runs a real server on
 * a random port so a WebSocket client can connect, while MockMvc sends the HTTP calls. It covers
 * upload and replacement by fileId, chunk merging in number order, instant upload, download and
 * preview, deletion, rejected ids and chunk names, and the phone QR flow. Files go under
 * target/test-upload and records into a local database, so each payload carries a random part.
 */
package com.lc.ibps.components.upload.controller;

import static org.hamcrest.Matchers.containsString;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.util.DigestUtils;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.handler.TextWebSocketHandler;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * 磁盘存储（file.saveType=disk）与手机扫码上传
 */
@SpringBootTest(webEnvironment = WebEnvironment.RANDOM_PORT, properties = {
		"spring.datasource.url=jdbc:mariadb://localhost:3306/ibps_upload_test?createDatabaseIfNotExist=true",
		"file.upload=target/test-upload" })
@AutoConfigureMockMvc
class UploadControllerTest {
	static final String BASE = "/components/upload/";

	@Resource
	MockMvc mockMvc;

	// Random server port, used to build the WebSocket URL.
	@LocalServerPort
	int port;

	JsonNode json(MockHttpServletRequestBuilder request) throws Exception {
		return new ObjectMapper().readTree(mockMvc.perform(request).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
	}

	// Extra params come as name/value pairs, so ("chunk", "2", "chunkSize", "41") adds two
	// parameters; an odd count throws ArrayIndexOutOfBoundsException.
	JsonNode upload(String name, byte[] bytes, String... params) throws Exception {
		// The second argument is the original file name, from which the stored extension is taken.
		MockHttpServletRequestBuilder request = multipart(BASE + "upload").file(new MockMultipartFile("file", name, null, bytes));
		for (int i = 0; i < params.length; i += 2) {
			request.param(params[i], params[i + 1]);
		}
		return json(request);
	}

	byte[] bytes(MockHttpServletRequestBuilder request) throws Exception {
		return mockMvc.perform(request).andReturn().getResponse().getContentAsByteArray();
	}

	// Appending a random UUID gives each payload its own MD5, so instant upload never matches
	// older data.
	static byte[] unique(String text) {
		return (text + UUID.randomUUID()).getBytes(StandardCharsets.UTF_8);
	}

	// filePath in the response is relative to the upload root.
	static File stored(JsonNode fileInfo) {
		return new File("target/test-upload", fileInfo.get("filePath").asText());
	}

	// An upload with a fileId in paramJson is expected to replace that record's content in place:
	// the id stays the same, the old file is removed, and the creator is unchanged.
	@Test
	void uploadStoresFileAndReplacesByFileId() throws Exception {
		byte[] data = unique("a");
		JsonNode result = upload("a.txt", data);
		assertEquals(1, result.get("result").asInt());
		JsonNode info = result.get("fileInfo");
		assertEquals(DigestUtils.md5DigestAsHex(data), info.get("md5").asText());
		assertEquals("txt", info.get("ext").asText());
		// On disk the content is not kept in the record, so fileBytes is null.
		assertTrue(info.get("fileBytes").isNull());
		assertArrayEquals(data, Files.readAllBytes(stored(info).toPath()));

		byte[] newData = unique("b");
		String id = info.get("id").asText();
		// paramJson carries the id to replace and a different curUserId, which must not change the
		// creator.
		JsonNode replaced = upload("b.txt", newData, "paramJson", "{\"fileId\":\"" + id + "\",\"curUserId\":\"2\"}").get("fileInfo");
		assertEquals(id, replaced.get("id").asText());
		assertEquals("1", replaced.get("creator").asText());
		// The replacement is stored at its own path, and the old file is gone.
		assertFalse(stored(info).exists());
		assertArrayEquals(newData, bytes(get(BASE + "getFile").param("id", id)));
	}

	@Test
	void chunkedUploadMergesInNumberOrderAndInstantUploadFindsIt() throws Exception {
		byte[] first = unique("first"), second = "-second".getBytes();
		// Built from strings, but both parts are ASCII, so this equals the hash of the
		// concatenated bytes.
		String md5 = DigestUtils.md5DigestAsHex((new String(first) + new String(second)).getBytes());
		// Nothing with this hash is stored yet, so checkMd5 gives 0.
		assertEquals(0, json(get(BASE + "checkMd5").param("fileMd5", md5)).get("result").asInt());
		// 1 means chunk 2 still needs uploading; once it has been sent, the same check gives 0.
		assertEquals(1, json(get(BASE + "checkChunk").param("fileMd5", md5).param("chunk", "2").param("chunkSize", "" + first.length)).get("result").asInt());
		// "10" 在字典序中排在 "2" 之前，合并须按数字顺序
		upload("blob", second, "fileMd5", md5, "chunk", "10", "chunkSize", "" + second.length);
		upload("blob", first, "fileMd5", md5, "chunk", "2", "chunkSize", "" + first.length);
		assertEquals(0, json(get(BASE + "checkChunk").param("fileMd5", md5).param("chunk", "2").param("chunkSize", "" + first.length)).get("result").asInt());

		JsonNode merged = json(get(BASE + "mergeChunks").param("fileMd5", md5).param("filename", "m.bin").param("fileSize", "9")).get("fileInfo");
		// The merged file's hash equals md5 only if chunk 2 comes before chunk 10.
		assertEquals(md5, DigestUtils.md5DigestAsHex(Files.readAllBytes(stored(merged).toPath())));
		// No file named after the hash is left at the upload root after merging.
		assertFalse(new File("target/test-upload", md5).exists());
		assertEquals(1, json(get(BASE + "checkMd5").param("fileMd5", md5)).get("result").asInt());

		// Instant upload: fileExists=true creates a new record from the stored content, with its
		// own id and file path.
		JsonNode copy = json(get(BASE + "mergeChunks").param("fileMd5", md5).param("filename", "c.bin").param("fileExists", "true")).get("fileInfo");
		assertNotEquals(merged.get("id"), copy.get("id"));
		assertNotEquals(merged.get("filePath"), copy.get("filePath"));
		assertEquals(md5, DigestUtils.md5DigestAsHex(bytes(get(BASE + "download").param("downloadId", copy.get("id").asText()))));
	}

	@Test
	void downloadPreviewAndServeStoredFiles() throws Exception {
		byte[] png = unique("png"), txt = unique("txt");
		// A Chinese name checks that filename* carries the UTF-8 percent-encoded form.
		JsonNode image = upload("图片.png", png).get("fileInfo");
		String id = image.get("id").asText(), path = image.get("filePath").asText();
		mockMvc.perform(get(BASE + "download").param("downloadId", id))
				.andExpect(header().string("Content-Disposition", containsString("UTF-8''%E5%9B%BE%E7%89%87.png")))
				.andExpect(content().bytes(png));
		assertArrayEquals(png, bytes(get(BASE + "preview").param("downloadId", id)));
		// Preview of the .txt upload is expected to return an empty body, while the .png is
		// served.
		assertEquals(0, bytes(get(BASE + "preview").param("downloadId", upload("t.txt", txt).get("fileInfo").get("id").asText())).length);
		assertArrayEquals(png, bytes(get(BASE + "getImage").param("id", id)));
		// The query suffix after the path must be ignored when the image is served.
		assertArrayEquals(png, bytes(get(BASE + "ueditor/preview").param("imagePath", path + "?noCache=1")));
		// A download by path names the attachment after the last path segment.
		mockMvc.perform(get(BASE + "ueditor/download").param("filePath", path))
				.andExpect(header().string("Content-Disposition", containsString(new File(path).getName())))
				.andExpect(content().bytes(png));
	}

	@Test
	void deleteRemovesRecordsAndFiles() throws Exception {
		// Both ids go in one comma-separated deleteIds value.
		JsonNode a = upload("a.txt", unique("a")).get("fileInfo"), b = upload("b.txt", unique("b")).get("fileInfo");
		JsonNode result = json(get(BASE + "delete").param("deleteIds", a.get("id").asText() + "," + b.get("id").asText()));
		assertEquals(1, result.get("result").asInt());
		assertEquals("删除成功！", result.get("message").asText());
		assertFalse(stored(a).exists() || stored(b).exists());
		// On disk, reading a deleted id raises an exception through MockMvc, unlike the empty body
		// in db mode.
		assertThrows(Exception.class, () -> mockMvc.perform(get(BASE + "getFile").param("id", a.get("id").asText())));
	}

	@Test
	void unknownDownloadIdAndIllegalChunkNamesFail() throws Exception {
		// An unknown id fails with an exception whose cause carries the asserted message.
		Exception e = assertThrows(Exception.class, () -> mockMvc.perform(get(BASE + "download").param("downloadId", "unknown")));
		assertTrue(e.getCause().getMessage().contains("获取不到对应的实体"));
		// A chunk of ".." is refused with result -1, and so is a fileMd5 of ".." on merge.
		assertEquals(-1, upload("x", unique("x"), "fileMd5", "abc", "chunk", "..").get("result").asInt());
		JsonNode merged = json(get(BASE + "mergeChunks").param("fileMd5", "..").param("filename", "x.bin"));
		assertEquals(-1, merged.get("result").asInt());
		assertEquals("非法的分片参数", merged.get("message").asText());
	}

	/** PC端连接websocket，返回二维码中的wsId */
	String connectPc() throws Exception {
		// Completed by the first text message, which the server handler sends as the session id.
		CompletableFuture<String> wsId = new CompletableFuture<>();
		new StandardWebSocketClient().doHandshake(new TextWebSocketHandler() {
			@Override
			protected void handleTextMessage(WebSocketSession session, TextMessage message) {
				wsId.complete(message.getPayload());
			}
		}, "ws://localhost:" + port + BASE + "websocket");
		// Waits at most 10 seconds and throws TimeoutException if no id arrives.
		return wsId.get(10, TimeUnit.SECONDS);
	}

	String scan(String wsId) throws Exception {
		// Plays the phone scanning the QR code; the page model holds the phoneWsId used for later
		// uploads.
		MvcResult result = mockMvc.perform(get(BASE + "upload/usePhone").param("wsId", wsId).param("accept", "image/*")).andReturn();
		return (String) result.getModelAndView().getModel().get("phoneWsId");
	}

	// The phone page is expected to echo the accept filter and to contain the phone flag and
	// phoneWsId as JSON text.
	@Test
	void webSocketIdOpensPhoneForm() throws Exception {
		String wsId = connectPc();
		mockMvc.perform(get(BASE + "upload/usePhone").param("wsId", wsId).param("accept", "image/*"))
				.andExpect(content().string(containsString("accept=\"image/*\"")))
				.andExpect(content().string(containsString("\"phone\":true,\"phoneWsId\":\"")));
	}

	// A phone upload with a valid phoneWsId gets creator "1", as direct uploads do. An unknown
	// phoneWsId gets result 0 with the asserted message, for both upload and merge.
	@Test
	void phoneUploadsForPcUser() throws Exception {
		String phoneWsId = scan(connectPc());
		JsonNode result = upload("p.png", unique("p"), "paramJson", "{\"phone\":true,\"phoneWsId\":\"" + phoneWsId + "\"}");
		assertEquals(1, result.get("result").asInt());
		assertEquals("1", result.get("fileInfo").get("creator").asText());

		JsonNode unknown = upload("p.png", unique("p"), "paramJson", "{\"phone\":true,\"phoneWsId\":\"unknown\"}");
		assertEquals(0, unknown.get("result").asInt());
		assertEquals("操作失败，请重新打开页面，扫描二维码", unknown.get("message").asText());
		assertEquals(0, json(get(BASE + "mergeChunks").param("phoneWsId", "unknown")).get("result").asInt());
	}

	// A wsId works for one scan only: a second scan and an unknown id both show the expired
	// message.
	@Test
	void spentOrUnknownQrCodeFails() throws Exception {
		String wsId = connectPc();
		scan(wsId);
		for (String id : new String[] { wsId, "unknown" }) {
			mockMvc.perform(get(BASE + "upload/usePhone").param("wsId", id)).andExpect(content().string(containsString("二维码已失效，请重新扫描")));
		}
	}
}
