/*
 * Parses a JSON object string into a Map with one shared Jackson mapper; input that is not a JSON
 * object throws.
 */
package com.lc.ibps.base.core.util.json;

import java.util.Map;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON工具
 */
public class JsonUtil {
	private static final ObjectMapper MAPPER = new ObjectMapper();

	public static Map<String, Object> getMapFromJson(String json) throws Exception {
		return MAPPER.readValue(json, new TypeReference<Map<String, Object>>() {
		});
	}
}
