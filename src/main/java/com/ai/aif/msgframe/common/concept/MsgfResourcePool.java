/*
 * Caches started ActiveMQ connections under the concatenation of real queue name and broker URL,
 * so each pair reuses one connection. createConnection builds a connection lazily and replaces any
 * cached one that has been closed. createReConnection always builds a new failover connection and
 * closes the one it replaces. destroy closes everything and clears the cache, and later calls can
 * fill it again.
 */
package com.ai.aif.msgframe.common.concept;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jms.JMSException;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 集群的 activemq 连接池，按 实际队列名 + 地址 缓存已启动的连接
 */
public class MsgfResourcePool {

	private final static Logger log = LoggerFactory.getLogger(MsgfResourcePool.class);

	private Map<String, ActiveMQConnection> connectionMap = new ConcurrentHashMap<String, ActiveMQConnection>();

	/**
	 * Synchronized so that two threads asking for the same key do not both create and start a
	 * connection.
	 */
	public synchronized ActiveMQConnection createConnection(String realQueueName, String url) throws JMSException {
		ActiveMQConnection conn = connectionMap.get(realQueueName + url);
		// A closed cached connection is treated as absent and replaced by a new, started one.
		if (null == conn || conn.isClosed()) {
			conn = (ActiveMQConnection) new ActiveMQConnectionFactory(url).createConnection();
			conn.start();
			connectionMap.put(realQueueName + url, conn);
		}
		return conn;
	}

	/**
	 * 以新连接替换原连接；新连接走 failover，broker 未恢复时等待其恢复
	 */
	public ActiveMQConnection createReConnection(String realQueueName, String url) throws JMSException {
		ActiveMQConnection conn = (ActiveMQConnection) new ActiveMQConnectionFactory(
				url.startsWith("failover:") ? url : "failover:(" + url + ")").createConnection();
		conn.start();
		// The cache key uses the URL as passed in, not the failover form, so createConnection with
		// the same arguments finds this connection. put returns the previous connection, or null,
		// and close ignores null.
		close(connectionMap.put(realQueueName + url, conn));
		return conn;
	}

	/**
	 * 关闭全部连接，连接池仍可继续使用
	 */
	public synchronized void destroy() {
		// Close errors are logged one by one in close, so one failure does not stop the remaining
		// connections from closing.
		for (ActiveMQConnection conn : connectionMap.values()) {
			close(conn);
		}
		connectionMap.clear();
	}

	private void close(ActiveMQConnection conn) {
		try {
			if (null != conn) {
				conn.close();
			}
		} catch (JMSException e) {
			log.error("关闭activemq连接异常", e);
		}
	}
}
