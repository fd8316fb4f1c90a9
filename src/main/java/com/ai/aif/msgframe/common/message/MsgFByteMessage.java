/*
 * Message whose body is a raw byte array.
 */
package com.ai.aif.msgframe.common.message;

/**
 * 字节消息
 */
public class MsgFByteMessage extends MsgFMessage {

	private static final long serialVersionUID = 1L;

	private byte[] bytearray;

	public byte[] getBytearray() {
		return bytearray;
	}

	public void setBytearray(byte[] bytearray) {
		this.bytearray = bytearray;
	}
}
