/*
 * Reads typed request parameters, all through getString, where a missing or blank value becomes
 * the default and any other value is trimmed. It also sends a byte array as a file download.
 */
package com.lc.ibps.base.web.util;

import com.lc.ibps.base.core.util.string.StringUtil;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

/**
 * 请求工具
 */
public class RequestUtil {

	public static String getString(HttpServletRequest request, String name) {
		return getString(request, name, "");
	}

	public static String getString(HttpServletRequest request, String name, String defaultValue) {
		String value = request.getParameter(name);
		return StringUtil.isBlank(value) ? defaultValue : value.trim();
	}

	public static Boolean getBoolean(HttpServletRequest request, String name, boolean defaultValue) {
		String value = getString(request, name);
		// Any text other than "true" in any letter case gives false, so "yes" is false.
		return value.isEmpty() ? defaultValue : Boolean.valueOf(value);
	}

	public static long getLong(HttpServletRequest request, String name) {
		String value = getString(request, name);
		// Blank gives 0, and non-numeric text throws NumberFormatException.
		return value.isEmpty() ? 0 : Long.parseLong(value);
	}

	public static int getInt(HttpServletRequest request, String name) {
		String value = getString(request, name);
		return value.isEmpty() ? 0 : Integer.parseInt(value);
	}

	/** 逗号分隔的参数值，无参数时为null */
	public static String[] getStringAryByStr(HttpServletRequest request, String name) {
		String value = getString(request, name);
		// "a,b" gives ["a","b"], and split drops trailing empty items, so "a,b," gives the same
		// result.
		return value.isEmpty() ? null : value.split(",");
	}

	public static JSONObject getJSONObject(HttpServletRequest request, String name) {
		String value = getString(request, name);
		return value.isEmpty() ? null : JSONObject.fromObject(value);
	}

	/** 以附件下载字节，附件名取文件名路径的最后一段 */
	public static void downLoadFileByByte(HttpServletRequest request, HttpServletResponse response, byte[] bytes, String fileName) throws IOException {
		// Uses only the last path segment and percent-encodes it as UTF-8. The encoder's "+" is
		// turned back into "%20", so "my file.png" becomes "my%20file.png".
		String name = URLEncoder.encode(new File(fileName).getName(), StandardCharsets.UTF_8).replace("+", "%20");
		response.setContentType("application/octet-stream");
		// Sends the same encoded name both as the plain filename and as the UTF-8 filename*
		// parameter.
		response.setHeader("Content-Disposition", "attachment;filename=" + name + ";filename*=UTF-8''" + name);
		response.getOutputStream().write(bytes);
	}
}
