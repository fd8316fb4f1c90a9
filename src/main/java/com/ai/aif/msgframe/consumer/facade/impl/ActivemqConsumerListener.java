/*
 * Push-style listener for the ActiveMQ broker. addListener takes a connection from the cluster's
 * resource pool, opens a session that is transacted or not, creates a queue or topic consumer, and
 * registers a callback that converts each JMS message and hands it to pushMessage. If setup fails,
 * a reconnect thread is registered and the error is rethrown. removeListener closes the consumer,
 * then the session, then the connection, each under its own guard so one failure does not stop the
 * rest. destroyListener can also destroy the cluster's pool.
 */
package com.ai.aif.msgframe.consumer.facade.impl;

import com.ai.aif.msgframe.common.bean.cfg.Destination;
import com.ai.aif.msgframe.common.bean.cfg.Queue;
import com.ai.aif.msgframe.common.util.MessageCovertUtil;
import com.ai.aif.msgframe.consumer.core.MsgfResourceCache;
import com.ai.aif.msgframe.reconnect.pool.ActivemqReconnectPoolUtils;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivemqConsumerListener extends AbstractConsumerListener {

	private final static Logger LOG = LoggerFactory
			.getLogger(ActivemqConsumerListener.class);

	private ActiveMQConnection conn = null;

	private MessageConsumer consumer = null;

	public ActivemqConsumerListener(String clusterName,
			Destination destination, String realQueueName, String url)
			throws Exception {
		super(clusterName, destination, realQueueName, url);
	}

	@Override
	protected void addListener() throws Exception {
		// jms listen
		if (session != null) {
			// An open session means this listener is already consuming, so further subscriptions
			// only add processors.
			return;
		}
		try {
			conn = MsgfResourceCache
					.getCluster(this.clusterName).getResourcePool()
					.createConnection(realQueueName, url);
			// Transport events on this connection go to a dedicated listener that is given the
			// connection.
			conn.addTransportListener(new MsgConsumerTransportListener(conn));
			// Specify whether the consumer is transacted, in which case the
			// consumer's commit will be called for every message it processes
			// confirm whether transaction
			if (transaction) {
				// In a transacted session JMS ignores the acknowledge mode, so messages are
				// settled by the commit and rollback in pushMessage.
				session = conn.createSession(true, Session.AUTO_ACKNOWLEDGE);
			} else {
				session = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
			}
			// Queue destinations get a queue consumer; any other destination type is consumed as a
			// topic.
			if (destination instanceof Queue) {
				consumer = session.createConsumer(session
						.createQueue(realQueueName));
				consumer.setMessageListener(new MessageListener() {

					@Override
					public void onMessage(Message message) {
						try {
							// transfer message
							pushMessage(MessageCovertUtil.transMessage(message));
						} catch (Exception e) {
							// Exceptions are only logged here, because pushMessage has already
							// rolled back and persisted the failure.
							LOG.error("消息订阅发生异常，异常原因：", e);
						}
					}
				});
			} else {
				consumer = session.createConsumer(session
						.createTopic(realQueueName));
				consumer.setMessageListener(new MessageListener() {

					@Override
					public void onMessage(Message message) {
						try {
							// transfer message
							pushMessage(MessageCovertUtil.transMessage(message));
						} catch (Exception e) {
							LOG.error("消息订阅发生异常，异常原因：", e);
						}
					}
				});
			}
		} catch (Exception e) {
			// add reconnect
			ActivemqReconnectPoolUtils.addReconnectThread(this, clusterName);
			// The reconnect thread is registered before the error is rethrown, so recovery is
			// arranged even though the caller sees the failure.
			throw new Exception("消费者消费消息异常", e);
		}
	}

	@Override
	public void removeListener() throws JMSException {
		try {
			if (null != consumer) {
				consumer.close();
				// Each handle is set to null after closing, so calling removeListener again does
				// nothing, and the null session lets addListener open a new one.
				consumer = null;
			}
		} catch (Exception e) {
			LOG.error("An exception occurs when close " + destination
					+ "'s consumer ");
		}
		try {
			if (null != session) {
				session.close();
				session = null;
			}
		} catch (Exception e) {
			LOG.error("An exception occurs when close " + destination
					+ "'s session ");
		}
		try {
			if (null != conn) {
				conn.close();
				conn = null;
			}
		} catch (Exception e) {
			LOG.error("An exception occurs when close " + destination
					+ "'s connnection ");
		}
	}

	@Override
	public void destroyListener(boolean completelyDestroyFlag)
			throws JMSException {
		try {
			removeListener();
		} catch (Exception e) {
			LOG.error("An exception occurs when destroy " + destination
					+ "'s listener ");
		}
		if (completelyDestroyFlag) {
			try {
				// Runs only on complete destruction and destroys the same cluster pool that
				// addListener takes connections from.
				MsgfResourceCache.getCluster(this.clusterName)
						.getResourcePool().destroy();
			} catch (Exception e) {
				LOG.error("An exception occurs when destroy " + destination
						+ "'s resourcePool ");
			}
		}
	}
}
