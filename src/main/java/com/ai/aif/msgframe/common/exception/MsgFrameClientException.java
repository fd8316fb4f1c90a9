/*
 * Checked exception whose message is either the formatted error code or a free text with a cause.
 */
package com.ai.aif.msgframe.common.exception;

/**
 * 消息框架客户端异常
 */
public class MsgFrameClientException extends Exception {

	private static final long serialVersionUID = 1L;

	public MsgFrameClientException(ExceptionCodeEnum code) {
		super(code.toString());
	}

	public MsgFrameClientException(String message, Throwable cause) {
		super(message, cause);
	}
}
