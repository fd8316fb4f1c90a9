/*
 * Contract for persisting one failed consumption: its ids, the message, the destination and the
 * error text.
 */
package com.ai.aif.msgframe.persistence;

import com.ai.aif.msgframe.common.message.MsgFMessage;

/**
 * 消费异常持久化
 */
public interface IMsgConsumerExceptionInterface {

	public void saveException(String msgId, String subscribeCode, MsgFMessage message,
			String destination, String error);
}
