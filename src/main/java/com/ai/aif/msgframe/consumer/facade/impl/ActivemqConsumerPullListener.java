/*
 * Pull-style listener for the ActiveMQ broker. It opens its connection and session the same way as
 * the push listener, but gives the consumer to a pull task from ActivemqConsumerPullUtils instead
 * of registering a callback. removeListener first flags that task to exit and then closes the
 * consumer, session and connection in order. destroyListener also shuts down the utility's message
 * thread handling, and when the flag is set it destroys the cluster resource pool.
 */
package com.ai.aif.msgframe.consumer.facade.impl;

import com.ai.aif.msgframe.common.bean.cfg.Destination;
import com.ai.aif.msgframe.common.bean.cfg.Queue;
import com.ai.aif.msgframe.consumer.core.MsgfResourceCache;
import com.ai.aif.msgframe.reconnect.pool.ActivemqReconnectPoolUtils;

import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivemqConsumerPullListener extends AbstractConsumerListener {

	private final static Logger log = LoggerFactory
			.getLogger(ActivemqConsumerPullListener.class);

	private ActiveMQConnection conn = null;
	
	/**
	 * Read by the pull task rather than by a registered callback.
	 */
	private MessageConsumer consumer = null;

	// 本监听的拉取线程，关闭消费者时一并停止
	private PullMessageTask pullMessageTask = null;

	public ActivemqConsumerPullListener(String clusterName,
			Destination destination, String realQueueName, String url)
			throws Exception {
		super(clusterName, destination, realQueueName, url);
	}

	@Override
	protected void addListener() throws Exception {
		// jms listen
		if(session != null)
			return;
		try {
			conn = MsgfResourceCache
					.getCluster(this.clusterName).getResourcePool()
					.createConnection(realQueueName, url);
			// Uses a pull-specific transport listener that is given this connection.
			conn.addTransportListener(new MsgConsumerTransportPullListener(conn));
			// Specify whether the consumer is transacted, in which case the
			// consumer's commit will be called for every message it processes
			// confirm whether transaction
			if (transaction){
				// Transacted sessions let pushMessage, which the pull path also reaches, commit or
				// roll back each message.
				session = conn.createSession(true,Session.AUTO_ACKNOWLEDGE);
			}
			else
			{
				session = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
			}	
			if (destination instanceof Queue) {
				consumer = session.createConsumer(session
						.createQueue(realQueueName));
				// Both queue and topic consumers get a pull task, and the returned task is kept so
				// removeListener can stop it.
				pullMessageTask = ActivemqConsumerPullUtils.pullMessageThread(consumer, this);
			} else {
				consumer = session.createConsumer(session
						.createTopic(realQueueName));
				pullMessageTask = ActivemqConsumerPullUtils.pullMessageThread(consumer, this);
			}
		} catch (Exception e) {
			// add reconnect
			ActivemqReconnectPoolUtils.addReconnectThread(this, clusterName);
			throw new Exception("消费者消费消息异常", e);
		}
	}

	@Override
	public void removeListener() throws JMSException {
		if (null != pullMessageTask) {
			// The exit flag is set before the consumer is closed, and the reference is dropped so
			// a later addListener starts a fresh task.
			pullMessageTask.exit = true;
			pullMessageTask = null;
		}
		try {
			if (null != consumer) {
				consumer.close();
				consumer = null;
			}
		} catch (Exception e) {
			log.error("An exception occurs when close " + destination + "'s consumer ");
		}		
		try {
			if (null != session) {
				session.close();
				session = null;
			}
		} catch (Exception e) {
			log.error("An exception occurs when close " + destination + "'s session ");
		}	
		try {
			if (null != conn) {
				conn.close();
				conn = null;
			}
		} catch (Exception e) {
			log.error("An exception occurs when close " + destination + "'s connnection ");
		}
	}

	@Override
	public void destroyListener(boolean completelyDestroyFlag)
			throws JMSException {
		try {
			// This utility-level shutdown runs before this listener's own resources are closed,
			// and a failure in it is only logged.
			ActivemqConsumerPullUtils.shutdownMessageThread();
		} catch (Exception e){
			log.error("An exception occurs when close " + destination + "'s pullMessageThreadPool ");
		}
		try {
			removeListener();
		} catch (Exception e) {
			log.error("An exception occurs when destroy " + destination + "'s listener ");
		}
		if(completelyDestroyFlag){
			try {
				// Runs only on complete destruction and destroys the pool that addListener takes
				// connections from.
				MsgfResourceCache.getCluster(this.clusterName).getResourcePool().destroy();
			} catch (Exception e) {
				log.error("An exception occurs when destroy " + destination + "'s resourcePool ");
			}
		}
	}
}
