/*
 * Handles each consumed message by printing its contents to standard output according to its
 * concrete message type; the variant that returns a value always yields null.
 */
package com.ai.aif.msgframe.consumer.core;

import com.ai.aif.msgframe.common.message.MsgFByteMessage;
import com.ai.aif.msgframe.common.message.MsgFMapMessage;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.message.MsgFObjectMessage;
import com.ai.aif.msgframe.common.message.MsgFTextMessage;
import com.ai.aif.msgframe.consumer.facade.IConsumerProcessor;

import java.io.Serializable;
import java.util.Arrays;

public class ConsumerProcessorImpl implements IConsumerProcessor {

	@Override
	public void process(MsgFMessage msg) throws Exception {

		// The type checks run in order, and a message that matches none of the four types is
		// ignored without any output.
		if (msg instanceof MsgFTextMessage) {
			System.out.println(Thread.currentThread().getName() + ">>>>>>text>>>>>" + ((MsgFTextMessage) msg).getText());
			System.out.println("公共的消息头信息为：" + ((MsgFTextMessage) msg).getInjectInfo());
			// Sleeps 200 ms after each text message, which holds the delivering thread for that
			// time before the next message can reach this processor.
			Thread.sleep(200);
		} else if (msg instanceof MsgFObjectMessage) {
			MsgFObjectMessage msgObject = (MsgFObjectMessage) msg;
			System.out.println("<<<<<<_________<" + msgObject.getMsg().toString());
		} else if (msg instanceof MsgFMapMessage) {
			System.out.println(">>>>>>map>>" + ((MsgFMapMessage) msg).getMapmessage().toString());
		} else if (msg instanceof MsgFByteMessage) {
			// Arrays.toString renders the bytes as a signed decimal list, e.g. a two-byte payload
			// 0x01 0xFF prints as [1, -1].
			System.out.println(">>>>>>byte>>" + Arrays.toString(((MsgFByteMessage) msg).getBytearray()));
		}
	}

	@Override
	public Serializable processNeedReturn(MsgFMessage msg) {
		// Gives no result, so a caller of the returning variant always receives null.
		return null;
		
	}
}
