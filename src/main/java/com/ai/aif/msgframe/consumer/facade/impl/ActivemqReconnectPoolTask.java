/*
 * Rebuilds an ActiveMQ connection for one listener's queue and URL through the named cluster's
 * resource pool, then registers the listener again once that connection reports it has started.
 */
package com.ai.aif.msgframe.consumer.facade.impl;

import com.ai.aif.msgframe.consumer.core.MsgfResourceCache;

import org.apache.activemq.ActiveMQConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivemqReconnectPoolTask implements Runnable {


	private static final Logger LOG = LoggerFactory.getLogger(ActivemqReconnectPoolTask.class);
	/**
	 * The field is typed as the shared base class, so both constructors, one for push listeners
	 * and one for pull listeners, feed the same run logic.
	 */
	private AbstractConsumerListener consumerListener = null;
	private String clusterName = null;
	
	public ActivemqReconnectPoolTask (ActivemqConsumerListener consumerListener,String clusterName) {
		this.consumerListener = consumerListener;
		this.clusterName = clusterName;
	}
	
	public ActivemqReconnectPoolTask (ActivemqConsumerPullListener consumerListener,String clusterName) {
		this.consumerListener = consumerListener;
		this.clusterName = clusterName;
	}
	
	
	@Override
	public void run() {
		try {
			ActiveMQConnection conn = MsgfResourceCache
					.getCluster(clusterName).getResourcePool().createReConnection(consumerListener.realQueueName,consumerListener.url);
			// If the connection has not started, the listener is not added again and nothing is
			// logged.
			if(conn.isStarted()){
				consumerListener.addListener();
			}
		} catch (Exception e) {
			LOG.error("添加broker失败，broker信息：", e);
		}
	}
	
	
}
