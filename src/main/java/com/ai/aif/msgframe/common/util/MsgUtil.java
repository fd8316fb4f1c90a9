/*
 * Writes a message to a byte array with Java serialization and reads it back, with both streams
 * closed after use.
 */
package com.ai.aif.msgframe.common.util;

import com.ai.aif.msgframe.common.message.MsgFMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * 消息序列化工具（Java 序列化，生产端序列化发送）
 */
public class MsgUtil {

	public static MsgFMessage deserializeBean(byte[] bytes) throws IOException, ClassNotFoundException {
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
			// The cast throws ClassCastException when the bytes hold another type; a class missing
			// on this side gives ClassNotFoundException.
			return (MsgFMessage) in.readObject();
		}
	}

	public static byte[] serializeBean(MsgFMessage message) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The stream is closed before toByteArray so that all buffered data reaches the byte
		// array.
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(message);
		}
		return bytes.toByteArray();
	}
}
