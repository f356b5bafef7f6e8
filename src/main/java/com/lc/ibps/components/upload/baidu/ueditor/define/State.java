/*
 * Result of an upload that records named values, reports success and serializes itself to JSON.
 */
package com.lc.ibps.components.upload.baidu.ueditor.define;

/**
 * 执行上传后的状态
 *
 */
public interface State {

	boolean isSuccess();

	void putInfo(String name, String val);

	void putInfo(String name, long val);

	String toJSONString();
}
