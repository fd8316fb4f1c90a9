/*
 * Error codes for the framework, each pairing a code with a message.
 */
package com.ai.aif.msgframe.common.exception;

/**
 * 消息框架异常编码
 */
public enum ExceptionCodeEnum {

	R90004("R90004", "配置文件重载或解析失败");

	private final String code;
	private final String message;

	ExceptionCodeEnum(String code, String message) {
		this.code = code;
		this.message = message;
	}

	@Override
	public String toString() {
		// Gives the code and message joined by a colon, which MsgFrameClientException uses as its
		// message.
		return code + ":" + message;
	}
}
