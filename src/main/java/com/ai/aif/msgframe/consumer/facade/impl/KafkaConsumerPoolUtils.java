/*
 * Hands KafkaConsumerMessageTask runnables, built from a listener, a topic name and a connector,
 * to one static cached pool that adds threads as concurrent tasks need them.
 */
package com.ai.aif.msgframe.consumer.facade.impl;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kafka.javaapi.consumer.ConsumerConnector;

public class KafkaConsumerPoolUtils {

	private static final ExecutorService KAFKA_THREADPOOL = Executors.newCachedThreadPool();// 线程池
	
	/**
	 * 
	 * 启动线程
	 * @return void
	 */
	public static void kafkaConsumerThread(KafkaConsumerListener listener,String realQueueName,ConsumerConnector consumer) {
		KAFKA_THREADPOOL.execute(new KafkaConsumerMessageTask(listener,realQueueName,consumer));
	}
}
