/*
 * Converts between JMS messages, framework messages and rocketmq messages. From JMS, the body type
 * picks the subclass, every JMS property is copied into the header map, and the id, order and
 * trace fields are read from properties of the same names. The reverse direction builds ActiveMQ
 * message objects without a session, writes the header map first and then the fixed fields, so the
 * fields win over header entries with the same name. Rocketmq messages carry the whole framework
 * message serialized as the body.
 */
package com.ai.aif.msgframe.common.util;

import com.ai.aif.msgframe.common.message.MsgFByteMessage;
import com.ai.aif.msgframe.common.message.MsgFMapMessage;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.message.MsgFObjectMessage;
import com.ai.aif.msgframe.common.message.MsgFTextMessage;
import com.alibaba.rocketmq.common.message.MessageExt;

import java.util.Enumeration;
import java.util.Map;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.TextMessage;

import org.apache.activemq.command.ActiveMQBytesMessage;
import org.apache.activemq.command.ActiveMQMapMessage;
import org.apache.activemq.command.ActiveMQMessage;
import org.apache.activemq.command.ActiveMQObjectMessage;
import org.apache.activemq.command.ActiveMQTextMessage;

/**
 * 消息转换工具：JMS 消息、rocketmq 消息与框架消息之间的转换。
 * JMS 属性全部放入消息头，消息ID、顺序消息字段及调用链上下文另存于同名属性中
 */
public class MessageCovertUtil {

	/**
	 * The instanceof checks run in order text, object, map, bytes; any other JMS type becomes a
	 * bare MsgFMessage with headers but no body.
	 */
	public static MsgFMessage transMessage(Message message) throws JMSException {
		MsgFMessage msg;
		if (message instanceof TextMessage) {
			msg = new MsgFTextMessage();
			((MsgFTextMessage) msg).setText(((TextMessage) message).getText());
			((MsgFTextMessage) msg).setInjectInfo(message.getStringProperty("injectInfo"));
		} else if (message instanceof ObjectMessage) {
			msg = new MsgFObjectMessage();
			((MsgFObjectMessage) msg).setMsg(((ObjectMessage) message).getObject());
		} else if (message instanceof MapMessage) {
			msg = new MsgFMapMessage();
			Enumeration<?> names = ((MapMessage) message).getMapNames();
			while (names.hasMoreElements()) {
				String name = (String) names.nextElement();
				((MsgFMapMessage) msg).getMapmessage().put(name, ((MapMessage) message).getObject(name));
			}
		} else if (message instanceof BytesMessage) {
			msg = new MsgFByteMessage();
			// The buffer is sized from the body length, so readBytes fills the whole body in one
			// call.
			byte[] bytes = new byte[(int) ((BytesMessage) message).getBodyLength()];
			((BytesMessage) message).readBytes(bytes);
			((MsgFByteMessage) msg).setBytearray(bytes);
		} else {
			msg = new MsgFMessage();
		}
		// Every property is copied, including msgId, start, over and injectInfo, so these show up
		// both in the header map and in the dedicated fields.
		Enumeration<?> names = message.getPropertyNames();
		while (names.hasMoreElements()) {
			String name = (String) names.nextElement();
			msg.getHeaderMap().put(name, message.getObjectProperty(name));
		}
		String msgId = message.getStringProperty("msgId");
		// When no msgId property is present, the broker-assigned JMS message id is used instead.
		msg.setMsgId(null != msgId ? msgId : message.getJMSMessageID());
		// A missing boolean property converts to false under JMS rules, so a message without order
		// markers reads as neither start nor over.
		msg.setStart(message.getBooleanProperty("start"));
		msg.setOver(message.getBooleanProperty("over"));
		msg.setOrderMsgId(message.getStringProperty("orderMsgId"));
		msg.setNextOrderMsgId(message.getStringProperty("nextOrderMsgId"));
		msg.setCurrentTraceContext(message.getStringProperty("currentTraceContext"));
		return msg;
	}

	/**
	 * 框架消息转为 JMS 消息（不依赖会话），供顺序消息暂存于 broker
	 */
	public static Message transMessage(MsgFMessage msg) throws JMSException {
		Message message;
		if (msg instanceof MsgFTextMessage) {
			message = new ActiveMQTextMessage();
			((TextMessage) message).setText(((MsgFTextMessage) msg).getText());
			// Mirrors the read side, which takes injectInfo from the JMS property of the same
			// name.
			message.setStringProperty("injectInfo", ((MsgFTextMessage) msg).getInjectInfo());
		} else if (msg instanceof MsgFObjectMessage) {
			message = new ActiveMQObjectMessage();
			((ObjectMessage) message).setObject(((MsgFObjectMessage) msg).getMsg());
		} else if (msg instanceof MsgFMapMessage) {
			message = new ActiveMQMapMessage();
			for (Map.Entry<String, Object> entry : ((MsgFMapMessage) msg).getMapmessage().entrySet()) {
				((MapMessage) message).setObject(entry.getKey(), entry.getValue());
			}
		} else if (msg instanceof MsgFByteMessage) {
			message = new ActiveMQBytesMessage();
			((BytesMessage) message).writeBytes(((MsgFByteMessage) msg).getBytearray());
		} else {
			message = new ActiveMQMessage();
		}
		// Header entries go first, so the fixed properties written below replace any header entry
		// with the same name.
		for (Map.Entry<String, Object> entry : msg.getHeaderMap().entrySet()) {
			message.setObjectProperty(entry.getKey(), entry.getValue());
		}
		message.setStringProperty("msgId", msg.getMsgId());
		message.setBooleanProperty("start", msg.isStart());
		message.setBooleanProperty("over", msg.isOver());
		message.setStringProperty("orderMsgId", msg.getOrderMsgId());
		message.setStringProperty("nextOrderMsgId", msg.getNextOrderMsgId());
		message.setStringProperty("currentTraceContext", msg.getCurrentTraceContext());
		return message;
	}

	/**
	 * rocketmq 消息体为生产端序列化的框架消息
	 */
	public static MsgFMessage CovertToBean(MessageExt messageExt) throws Exception {
		// Deserializes the body with MsgUtil; a body that is not a serialized MsgFMessage throws.
		return MsgUtil.deserializeBean(messageExt.getBody());
	}
}
