/*
 * Runnable that opens one kafka stream for a single topic on a given connector and hands it, with
 * the listener, to a KafkaConsumerThread.
 */
package com.ai.aif.msgframe.consumer.facade.impl;

import java.util.Collections;

import kafka.consumer.KafkaStream;
import kafka.javaapi.consumer.ConsumerConnector;

/**
 * kafka消费任务：读取指定主题的消息流并交给监听器处理
 */
public class KafkaConsumerMessageTask implements Runnable {

	private KafkaConsumerListener listener;
	private String realQueueName;
	private ConsumerConnector consumer;

	public KafkaConsumerMessageTask(KafkaConsumerListener listener, String realQueueName, ConsumerConnector consumer) {
		this.listener = listener;
		this.realQueueName = realQueueName;
		this.consumer = consumer;
	}

	@Override
	public void run() {
		// Asks the connector for exactly one stream for this topic and takes the first and only
		// one.
		KafkaStream<byte[], byte[]> stream = consumer.createMessageStreams(
				Collections.singletonMap(realQueueName, 1)).get(realQueueName).get(0);
		// run is called directly rather than start, so consumption happens on the thread that
		// executes this task.
		new KafkaConsumerThread(stream, 1, listener).run();
	}
}
