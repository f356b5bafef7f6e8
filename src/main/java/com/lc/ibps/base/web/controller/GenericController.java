/*
 * Base for controllers. It gives each subclass a logger named after its runtime class, writes a
 * ResultMessage as JSON to a writer, and derives a view name from the current request path.
 */
package com.lc.ibps.base.web.controller;

import com.lc.ibps.base.core.entity.ResultMessage;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.servlet.ModelAndView;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * 基础Controller
 */
public abstract class GenericController {
	protected Logger logger = LoggerFactory.getLogger(getClass());

	private static final ObjectMapper MAPPER = new ObjectMapper();

	/** 以JSON写出结果 */
	protected void writeResultMessage(PrintWriter writer, ResultMessage resultMessage) throws IOException {
		// Prints without flushing or closing, so the owner of the writer must finish the response.
		writer.print(MAPPER.writeValueAsString(resultMessage));
	}

	/** 以请求路径（去掉上下文路径）为视图名 */
	protected ModelAndView getAutoView() {
		HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
		// Strips the context path and the slash after it: "/app/components/upload/x" with context
		// "/app" gives "components/upload/x".
		return new ModelAndView(request.getRequestURI().substring(request.getContextPath().length() + 1));
	}
}
