/*
 * A logging-only ActiveMQ transport listener for pull consumers that mirrors the push variant. It
 * keeps the transport's text from construction, logs interruptions as errors and resumptions as
 * info, and does nothing for commands or exceptions.
 */
package com.ai.aif.msgframe.consumer.facade.impl;

import java.io.IOException;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.transport.TransportListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class MsgConsumerTransportPullListener implements TransportListener {
	/**
	 * The logger is created with the push variant's class, so output from both listeners shares
	 * one logger category.
	 */
	private static transient Logger LOG = LoggerFactory.getLogger(MsgConsumerTransportListener.class);
	private String url;

	MsgConsumerTransportPullListener(ActiveMQConnection cConn) {
		// The text is read once, so later log lines show the transport as it was captured at
		// construction.
		this.url = cConn.getTransport().toString();
	}

	/**
	 * @see org.apache.activemq.transport.TransportListener#onCommand(java.lang.Object)
	 */
	@Override
	public void onCommand(Object command) {
	}

	/**
	 * @see org.apache.activemq.transport.TransportListener#onException(java.io.IOException)
	 */
	@Override
	public void onException(IOException error) {
	}

	/**
	 * 当消费端与服务端的连接出现中断时，记录错误日志
	 * 
	 * @see org.apache.activemq.transport.TransportListener#transportInterupted()
	 */
	@Override
	public void transportInterupted() {
		LOG.error("transportInterupted,消费端与服务器" + this.url + "连接发生中断......");

	}

	/**
	 * @see org.apache.activemq.transport.TransportListener#transportResumed()
	 */
	@Override
	public void transportResumed() {
		LOG.info("消费端" + this.url + " 服务器重新连接成功");
	}

}
