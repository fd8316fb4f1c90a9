/*
 * Serializable base for all message types, carrying routing fields, order-chain fields, a trace
 * context and a map of header properties. MessageCovertUtil copies these fields to and from JMS
 * properties, and MsgUtil sends the whole object with Java serialization. Subclasses add the body,
 * and the converters choose the subclass from the type of the JMS message.
 */
package com.ai.aif.msgframe.common.message;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 消息框架消息基类，生产端序列化发送，消费端填充路由信息后交给处理类
 */
public class MsgFMessage implements Serializable {

	/**
	 * Kept fixed because the bytes written by MsgUtil are read back with the same class; changing
	 * it makes existing serialized messages unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Filled from the msgId property when converting from JMS, falling back to the JMS message id.
	 */
	private String msgId;
	private String globalCenter;
	private String center;
	private String cluster;
	private String realQueueName;
	private String destination;
	private String tag;
	private String currentTraceContext;
	// 顺序消息：首条、末条标志，本条及下一条的顺序消息ID
	private boolean start;
	private boolean over;
	private String orderMsgId;
	private String nextOrderMsgId;
	/**
	 * Created empty and has no setter; the JMS converter copies every JMS property into it.
	 */
	private Map<String, Object> headerMap = new HashMap<String, Object>();

	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public String getGlobalCenter() {
		return globalCenter;
	}

	public void setGlobalCenter(String globalCenter) {
		this.globalCenter = globalCenter;
	}

	public String getCenter() {
		return center;
	}

	public void setCenter(String center) {
		this.center = center;
	}

	public String getCluster() {
		return cluster;
	}

	public void setCluster(String cluster) {
		this.cluster = cluster;
	}

	public String getRealQueueName() {
		return realQueueName;
	}

	public void setRealQueueName(String realQueueName) {
		this.realQueueName = realQueueName;
	}

	public String getDestination() {
		return destination;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getCurrentTraceContext() {
		return currentTraceContext;
	}

	public void setCurrentTraceContext(String currentTraceContext) {
		this.currentTraceContext = currentTraceContext;
	}

	public boolean isStart() {
		return start;
	}

	public void setStart(boolean start) {
		this.start = start;
	}

	public boolean isOver() {
		return over;
	}

	public void setOver(boolean over) {
		this.over = over;
	}

	public String getOrderMsgId() {
		return orderMsgId;
	}

	public void setOrderMsgId(String orderMsgId) {
		this.orderMsgId = orderMsgId;
	}

	public String getNextOrderMsgId() {
		return nextOrderMsgId;
	}

	public void setNextOrderMsgId(String nextOrderMsgId) {
		this.nextOrderMsgId = nextOrderMsgId;
	}

	public Map<String, Object> getHeaderMap() {
		return headerMap;
	}
}
