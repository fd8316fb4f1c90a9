/*
 * Plain holder for one log row: the config in effect, the message id, the topic and the message
 * itself, each with a getter and a setter and no other logic.
 */
package com.ai.aif.msgframe.common.bean;

import com.ai.aif.msgframe.common.bean.cfg.MfConfig;
import com.ai.aif.msgframe.common.message.MsgFMessage;

/**
 * 消费日志记录（一条已消费消息一行）
 */
public class BOMsgSendLogBean {

	private MfConfig mfConfig;
	private String msgId;
	private String topic;
	private MsgFMessage message;

	public MfConfig getMfConfig() {
		return mfConfig;
	}

	public void setMfConfig(MfConfig mfConfig) {
		this.mfConfig = mfConfig;
	}

	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public String getTopic() {
		return topic;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public MsgFMessage getMessage() {
		return message;
	}

	public void setMessage(MsgFMessage message) {
		this.message = message;
	}
}
