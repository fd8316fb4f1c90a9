/*
 * Subscribes one Kafka topic through the high-level consumer API and hands its streams to worker
 * threads that push decoded messages to this listener. The constructor strips the last underscore
 * suffix from the queue name to get the topic. addListener builds a consumer whose group id is
 * topic, cluster and center joined by underscores, asks for ten streams and runs one
 * KafkaConsumerThread per stream on a fixed pool. A static map shared by all instances marks a
 * cluster and topic pair as subscribed, so only the first listener for that pair creates a
 * consumer. destroyListener clears that mark along with the consumer and the pool.
 */
package com.ai.aif.msgframe.consumer.facade.impl;

import com.ai.aif.msgframe.common.bean.cfg.Destination;
import com.ai.aif.msgframe.consumer.core.MsgfResourceCache;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kafka.consumer.Consumer;
import kafka.consumer.ConsumerConfig;
import kafka.consumer.KafkaStream;
import kafka.javaapi.consumer.ConsumerConnector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KafkaConsumerListener extends AbstractConsumerListener {

	private static final Logger LOG = LoggerFactory.getLogger(KafkaConsumerListener.class); 
	// 规则订阅列表
	private static Map<String, String> ruleSubMap = new HashMap<String, String>();
	// kafka消费者
	private ConsumerConnector consumer;
	// 线程池
	private ExecutorService executor;
	
	public KafkaConsumerListener(String clusterName,Destination destination,String realQueueName,String url) throws Exception {
		super(clusterName,destination,realQueueName,url);
		// For example, "orders_3" becomes "orders". A name without an underscore makes lastIndexOf
		// return -1, and then substring throws.
		this.realQueueName =  realQueueName.substring(0,realQueueName.lastIndexOf("_"));
	}

	private ConsumerConfig createConsumerConfig() throws Exception {
		// properties
		Properties props = MsgfResourceCache.getConfig("").getProperties().getConsumerProperties();
		// 生成consumerGroup
		String centerName = destination.getParent().getParentCfg()
				.getCenterName();
		String consumerGroup = realQueueName + "_" + clusterName + "_" + centerName;
		LOG.info("consumerGroup:"+consumerGroup);
		props.setProperty("group.id",consumerGroup);
		LOG.info("getconsumerGroup:"+props.getProperty("group.id"));
		return new ConsumerConfig(props);
	}

	
	@Override
	protected void addListener() throws Exception {
	
		if(ruleSubMap.get(clusterName+"_"+realQueueName)!=null){
			return ;
		}
		
			consumer = Consumer
					.createJavaConsumerConnector(this.createConsumerConfig());
			// 记录已订阅，避免重复订阅
			ruleSubMap.put(clusterName+"_"+realQueueName, "1");
			// The same count sizes both the stream request and the fixed pool, so each returned
			// stream has a thread to run on.
			int consumerThreads = 10;
			// 产生线程数量
			Map<String, Integer> topicCountMap = new HashMap<String, Integer>();
			// key为topic的名字,value为分配的线程数
			topicCountMap.put(realQueueName, consumerThreads);
			Map<String, List<KafkaStream<byte[], byte[]>>> consumerMap = consumer
					.createMessageStreams(topicCountMap);
			// 因为一个topic对应多个partition,所以可以拿到一个list
			List<KafkaStream<byte[], byte[]>> streams = consumerMap.get(realQueueName);
			// 创建一个线程池
			executor = Executors.newFixedThreadPool(consumerThreads);
			for (KafkaStream stream : streams) {
				// 启动线程
				executor.submit(new KafkaConsumerThread(stream, consumerThreads,
						this));

			}
	}

	@Override
	protected void removeListener() throws Exception {
		// Teardown happens only when no subscriber remains. destroyListener ignores
		// completelyDestroyFlag.
		if(this.isHasNoSubscriber()){
			destroyListener(false);
		}
		
	}

	@Override
	protected void destroyListener(boolean completelyDestroyFlag)
			throws Exception {
		// 只关闭本监听创建的消费者，同一主题的其他监听没有消费者
		if(consumer != null){
			consumer.shutdown();
			consumer = null;
			ruleSubMap.remove(clusterName+"_"+realQueueName);
		}
		// 消费线程随消费者停止，关闭线程池
		if(executor != null){
			executor.shutdown();
			executor = null;
		}
	}
}
