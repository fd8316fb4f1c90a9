/*
 * Drains one Kafka stream on its own thread, deserializing each message payload and pushing the
 * result to the owning listener.
 */
package com.ai.aif.msgframe.consumer.facade.impl;

import com.ai.aif.msgframe.common.util.MsgUtil;

import kafka.consumer.ConsumerIterator;
import kafka.consumer.KafkaStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * kafka消费线程，从stream中读取消息并交给监听器处理
 */
public class KafkaConsumerThread implements Runnable {

	private static final Logger LOG = LoggerFactory.getLogger(KafkaConsumerThread.class);
	private KafkaStream m_stream;
	private int m_threadNumber;
	private KafkaConsumerListener listener;

	public KafkaConsumerThread(KafkaStream a_stream, int a_threadNumber,KafkaConsumerListener a_listener) {
		m_threadNumber = a_threadNumber;
		m_stream = a_stream;
		this.listener = a_listener;
	}

	public void run() {
		ConsumerIterator<byte[], byte[]> it = m_stream.iterator();
		// hasNext blocks while it waits for data. The loop has no exit condition of its own.
		while (it.hasNext()) {
			try {
				listener.pushMessage(MsgUtil.deserializeBean(it.next().message()));
			} catch (Exception e) {
				LOG.error("kafka消费者消费消息异常",e);
			}
		}
	}
}
