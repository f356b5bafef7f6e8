/*
 * Follows the cause chain to the deepest exception and returns its message, which may be null.
 */
package com.lc.ibps.base.core.util;

/**
 * 异常工具
 */
public class ExceptionUtil {

	/** 根异常的消息 */
	public static String analysisCause(Throwable e) {
		while (e.getCause() != null && e.getCause() != e) {
			e = e.getCause();
		}
		return e.getMessage();
	}
}
