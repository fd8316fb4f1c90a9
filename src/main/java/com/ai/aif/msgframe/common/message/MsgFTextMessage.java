/*
 * Text message with an extra injectInfo field that travels as a JMS string property of the same
 * name.
 */
package com.ai.aif.msgframe.common.message;

/**
 * 文本消息
 */
public class MsgFTextMessage extends MsgFMessage {

	private static final long serialVersionUID = 1L;

	private String text;
	// 公共的消息头信息
	private String injectInfo;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getInjectInfo() {
		return injectInfo;
	}

	public void setInjectInfo(String injectInfo) {
		this.injectInfo = injectInfo;
	}
}
