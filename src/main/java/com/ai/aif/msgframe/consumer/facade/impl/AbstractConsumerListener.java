/*
 * Base listener that ties message processors, keyed by subscribe code, to a single destination and
 * its real queue name. addMonitor applies the tag filter, registers the processor, and then asks
 * the subclass to open a broker listener through addListener. Subclasses feed each received
 * message to pushMessage. pushMessage stamps routing details onto the message, runs every
 * registered processor, commits an open transacted session, and queues a log entry. On failure it
 * rolls back, persists the exception as configured, and rethrows. removeMonitor closes the broker
 * listener only once no processors remain, while destroy clears them all and destroys everything.
 */
package com.ai.aif.msgframe.consumer.facade.impl;

import com.ai.aif.log4x.Log4xClient;
import com.ai.aif.msgframe.common.bean.BOMsgSendLogBean;
import com.ai.aif.msgframe.common.bean.cfg.Destination;
import com.ai.aif.msgframe.common.bean.cfg.Subscribe;
import com.ai.aif.msgframe.common.ex.exception.IExceptionPersitence;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.consumer.MfConsumerClient;
import com.ai.aif.msgframe.consumer.facade.IConsumerListener;
import com.ai.aif.msgframe.consumer.facade.IConsumerProcessor;
import com.ai.aif.msgframe.persistence.IMsgConsumerExceptionInterface;
import com.ai.aif.msgframe.persistence.impl.MsgConsumerExceptionImpl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jms.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractConsumerListener implements IConsumerListener {

	private final static Logger LOG = LoggerFactory
			.getLogger(AbstractConsumerListener.class);
	/**
	 * Keyed by subscribe code; ConcurrentHashMap rejects null keys and values, so a null subscribe
	 * code or processor fails in addMonitor.
	 */
	protected Map<String, IConsumerProcessor> processorMap = new ConcurrentHashMap<String, IConsumerProcessor>();
	protected Destination destination;
	protected String url;
	protected String realQueueName;
	protected String clusterName;
	protected boolean transaction;
	/**
	 * Stays null until a subclass opens a broker session; while it is null, pushMessage neither
	 * commits nor rolls back.
	 */
	protected Session session = null;

	protected String tag;
	private IMsgConsumerExceptionInterface consumerException;
	private IExceptionPersitence exceptionPersitence;
	/**
	 * Snapshot array of the registered subscribe codes, rebuilt after every add and remove.
	 */
	private String[] keys;

	public AbstractConsumerListener(String clusterName,
			Destination destination, String realQueueName, String url)
			throws MsgFrameClientException {
		this.destination = destination;
		this.url = url;
		this.realQueueName = realQueueName;
		this.clusterName = clusterName;
		// The exception-persistence mode is chosen once, here: "db" builds a database-backed
		// saver, and "class" loads the configured class by reflection. Any other type leaves both
		// fields null.
		if (destination.getParent().getParentCfg().getPersistence()
				.getExceptionPersistence().isExceptionPersitence()) {
			if ("db".equals(destination.getParent().getParentCfg()
					.getPersistence().getExceptionPersistence()
					.getExceptionType())) {
				consumerException = new MsgConsumerExceptionImpl(destination
						.getParent().getParentCfg());
			} else if ("class".equals(destination.getParent().getParentCfg()
					.getPersistence().getExceptionPersistence()
					.getExceptionType())) {
				try {
					exceptionPersitence = (IExceptionPersitence) Class
							.forName(
									destination
											.getParent()
											.getParentCfg()
											.getPersistence()
											.getExceptionPersistence()
											.getConsumerExceptionClass())
							.newInstance();
				} catch (Exception e) {
					// A failed instantiation is only logged and leaves exceptionPersitence null,
					// which pushMessage checks before using it.
					LOG.error("实例化持久化类异常！", e);
				}
			}
		}
	}

	/**
	 * The subscribe code reported is the real queue name.
	 */
	public String getSubscribeCode() {
		return realQueueName;
	}

	public final void addMonitor(String subscribeCode, IConsumerProcessor icp)
			throws Exception {
		addMonitor(subscribeCode, icp, new Subscribe());
	}

	public final void addMonitor(String subscribeCode, IConsumerProcessor icp,
			Subscribe scribe) throws Exception {
		// Example of the tag filter: with queue "ORDER_east_1", tag "east" matches "_east_" and
		// subscribes, while tag "west" does nothing and raises no error.
		try {
			/**
			 * 按 tag 过滤：队列名包含 _tag_，或 tag 为 * 或空时才订阅
			 */
			if (realQueueName.contains("_" + scribe.getTag() + "_")
					|| "*".equals(scribe.getTag()) || "".equals(scribe.getTag())) {
				// 会话已打开时保留打开它的事务标志，与会话的事务模式一致
				if (null == session)
					this.transaction = scribe.isTransaction();
				// When a subscribe code is registered twice, the earlier processor is kept and the
				// new one is dropped.
				if (!processorMap.containsKey(subscribeCode))
					processorMap.put(subscribeCode, icp);
				keys = processorMap.keySet().toArray(new String[0]);
				// The listener's tag is overwritten by the most recent matching subscriber.
				this.tag = scribe.getTag();
				// Called on every matching add; subclasses return at once when their session is
				// already open, so later processors only join the map.
				addListener();
			}
		} catch (Exception e) {
			// Wraps any failure, including one from addListener, so callers see a single exception
			// type.
			throw new Exception("消费消息出现异常", e);
		}
	}

	protected abstract void addListener() throws Exception;

	public final void removeMonitor(String subscribeCode) throws Exception {
		try {
			// 仍有其他处理类时不关闭监听，只在最后一个处理类取消后关闭
			processorMap.remove(subscribeCode);
			keys = processorMap.keySet().toArray(new String[0]);
			// The broker listener is closed only when the map becomes empty after this removal.
			if (isHasNoSubscriber())
				this.removeListener();
		} catch (Exception e) {
			throw new Exception("取消订阅出现异常", e);
		}
	}

	public final void destroy() throws Exception {
		try {
			// Processors are cleared first so nothing is left registered; destroyListener(true)
			// then also tears down the cluster resource pool.
			processorMap.clear();
			destroyListener(true);
		} catch (Exception e) {
			throw new Exception("取消订阅出现异常", e);
		}
	}

	protected abstract void removeListener() throws Exception;

	protected abstract void destroyListener(boolean completelyDestroyFlag)
			throws Exception;

	protected void pushMessage(MsgFMessage message) throws Exception {
		try {
			message.setGlobalCenter(destination.getParent().getParentCfg()
					.getCenterName());
			message.setCenter(destination.getFromCenter());
			message.setCluster(clusterName);
			message.setRealQueueName(realQueueName);
			message.setDestination(destination.getName());
			// The tag comes from the "region" header; a non-String value there throws
			// ClassCastException, which the catch below handles as a consumption failure.
			message.setTag((String) message.getHeaderMap().get("region"));
			// Every registered processor receives the same message object, one after another in
			// map iteration order.
			for (Map.Entry<String, IConsumerProcessor> entry : processorMap
					.entrySet()) {

				if (destination.getParent().getParentCfg().isLog4x()) {
					String traceContext = message.getCurrentTraceContext();
					if (null != traceContext) {
						Log4xClient.getInstance()._saveTraceContext(traceContext);
					}
				}
				
				// If a processor throws, the loop stops, so the processors after it never see this
				// message.
				entry.getValue().process(message);
				// 只有 activemq 监听有会话，其他监听的事务标志不提交
				if (transaction && null != session) {
					// The commit happens after each processor, so with two processors a single
					// message is committed twice.
					session.commit();
				}
				if (destination.getParent().getParentCfg().getPersistence()
						.getLogPersistence().isLogPersistence()) {
					saveMessageLog(destination.getName(), message.getMsgId(),
							message);
				}
			}
		} catch (Exception e) {
			// Rollback applies only to a transacted listener that has an open session.
			if (transaction && null != session) {
				session.rollback();
			}
			if (destination.getParent().getParentCfg().getPersistence()
					.getExceptionPersistence().isExceptionPersitence()) {
				if ("db".equals(destination.getParent().getParentCfg()
						.getPersistence().getExceptionPersistence()
						.getExceptionType())) {
					// consumerException is non-null here, because the constructor created it under
					// the same "db" setting.
					consumerException.saveException(message.getMsgId(), "",
							message, destination.getName(), e.toString());
				} else if ("class".equals(destination.getParent()
						.getParentCfg().getPersistence()
						.getExceptionPersistence().getExceptionType())
						&& null != exceptionPersitence) {
					exceptionPersitence.processException(message, destination.getParent()
							.getParentCfg().getCenterName(), destination
							.getName(), e);
				}
			}
			// The failure is rethrown wrapped after rollback and persistence, so the subclass
			// callback sees it.
			throw new Exception("消息消费异常", e);
		}
	}

	protected boolean isHasNoSubscriber() {
		return processorMap.isEmpty();
	}

	private void saveMessageLog(String topic, String messageId,
			MsgFMessage message) {
		if (destination.getParent().getParentCfg().getPersistence()
				.getLogPersistence().isLogPersistence()) {
			BOMsgSendLogBean bean = new BOMsgSendLogBean();
			bean.setMfConfig(this.destination.getParent().getParentCfg());
			bean.setMsgId(messageId);
			bean.setTopic(topic);
			bean.setMessage(message);
			// The log bean is handed to an asynchronous container keyed by message id instead of
			// being written on the consuming thread.
			MfConsumerClient.objAsynContainer.insert(messageId, bean);
		}
	}

	public String getRealQueueName() throws Exception {
		return realQueueName;
	}
}
