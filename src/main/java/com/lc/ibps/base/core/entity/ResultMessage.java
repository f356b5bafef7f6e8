/*
 * Result code with an optional message and cause, which GenericController writes to clients as
 * JSON through the getters.
 */
package com.lc.ibps.base.core.entity;

/**
 * 返回结果
 */
public class ResultMessage {
	private int result;
	private String message;
	/**
	 * Stays null unless set; the tests read it for failure detail next to result -1.
	 */
	private String cause;

	public ResultMessage(int result) {
		this.result = result;
	}

	public ResultMessage(int result, String message) {
		this.result = result;
		this.message = message;
	}

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getCause() {
		return cause;
	}

	public void setCause(String cause) {
		this.cause = cause;
	}
}
