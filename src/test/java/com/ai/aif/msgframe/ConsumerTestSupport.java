/*
 * Shared fixture for consumer tests. Subclasses get an in-memory ActiveMQ broker on the fixed URL,
 * started before their tests and stopped after them, and RECEIVED is cleared before each test.
 * Tests write a temporary XML config with config and subscribe, push messages with send, and read
 * what Recorder processed through poll. RECEIVED and Recorder's static fields are shared by every
 * test class running in the same JVM.
 */
package com.ai.aif.msgframe;

import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.message.MsgFTextMessage;
import com.ai.aif.msgframe.common.util.MessageCovertUtil;
import com.ai.aif.msgframe.consumer.facade.IConsumerProcessor;

import java.io.File;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQDestination;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

/**
 * 测试公共部分：内嵌 activemq broker（子类测试前启动）、生成配置文件、发送消息、记录处理结果的处理类
 */
public class ConsumerTestSupport {

	private static BrokerService broker;

	@BeforeClass
	public static void startBroker() throws Exception {
		broker = startBroker(URL);
	}

	@AfterClass
	public static void stopBroker() throws Exception {
		// Stops the broker started for this class; stopBroker depends on startBroker having
		// assigned it.
		broker.stop();
	}

	@Before
	public void clear() {
		// Cleared so that messages left over from an earlier test cannot satisfy a later poll.
		RECEIVED.clear();
	}

	/**
	 * Fixed port; ActivemqReconnectTest starts its own broker on this URL and therefore does not
	 * extend this class.
	 */
	public static final String URL = "tcp://127.0.0.1:61616";

	public static final BlockingQueue<MsgFMessage> RECEIVED = new LinkedBlockingQueue<MsgFMessage>();

	public static BrokerService startBroker(String url) throws Exception {
		BrokerService broker = new BrokerService();
		// No persistence and no JMX, so nothing is written to disk and messages live only as long
		// as this broker.
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.addConnector(url);
		broker.start();
		return broker;
	}

	/**
	 * 写出配置文件：根元素属性 attrs，集群 amq 指向内嵌 broker，其余内容 body
	 */
	public static String config(String attrs, String body) throws Exception {
		File file = File.createTempFile("msgframe-config", ".xml");
		// The root element names center crm and one activemq cluster called amq. attrs are
		// inserted raw into the root tag and body after the clusters element, so both must be
		// well-formed XML fragments.
		Files.write(file.toPath(), ("<msgframe centerName=\"crm\" " + attrs + "><clusters><cluster name=\"amq\" type=\"activemq\"><url>"
				+ URL + "</url></cluster></clusters>" + body + "</msgframe>").getBytes("UTF-8"));
		return file.getPath();
	}

	public static String subscribe(String destination, String extra) {
		// subscribeCenter crm matches the root's centerName; extra holds raw attributes such as
		// tag="A". Tests swap the processor by string-replacing Recorder's class name.
		return "<subscribe subscribeCenter=\"crm\" subDestination=\"" + destination + "\" implclass=\"" + Recorder.class.getName() + "\" " + extra + "/>";
	}

	public static MsgFTextMessage text(String text, String region) {
		MsgFTextMessage msg = new MsgFTextMessage();
		msg.setText(text);
		// The consumer tests expect this region header to come back as the message's tag, for
		// example GZ.
		msg.getHeaderMap().put("region", region);
		return msg;
	}

	/**
	 * 发送到 queue://名称 或 topic://名称
	 */
	public static void send(String destination, MsgFMessage... msgs) throws Exception {
		// Each call opens a new connection and closes it in finally, which also closes its session
		// and producers.
		Connection conn = new ActiveMQConnectionFactory(URL).createConnection();
		try {
			Session session = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
			for (MsgFMessage msg : msgs) {
				session.createProducer(null).send(ActiveMQDestination.createDestination(destination, ActiveMQDestination.QUEUE_TYPE),
						MessageCovertUtil.transMessage(msg));
			}
		} finally {
			conn.close();
		}
	}

	public static MsgFMessage poll(long seconds) throws InterruptedException {
		// Returns null after the timeout, which tests use to assert that nothing more arrived.
		return RECEIVED.poll(seconds, TimeUnit.SECONDS);
	}

	/**
	 * 记录收到的消息及处理类名（消息头 processor）；文本为 fail 时抛出异常，以 fail-once 开头的文本只在首次抛出
	 */
	public static class Recorder implements IConsumerProcessor {

		/**
		 * Counts constructor calls without synchronization; tests only compare the values before
		 * and after a start.
		 */
		public static int created;
		/**
		 * Holds the fail-once texts that have already thrown, so each distinct text throws once
		 * per JVM.
		 */
		private static final java.util.Set<String> FAILED = java.util.concurrent.ConcurrentHashMap.newKeySet();

		public Recorder() {
			created++;
		}

		@Override
		public void process(MsgFMessage msg) throws Exception {
			// Records the runtime class name, so subclasses such as Other report their own name.
			msg.getHeaderMap().put("processor", getClass().getSimpleName());
			// The message is recorded before any exception, so each delivery, failed or not,
			// appears once.
			RECEIVED.add(msg);
			String text = msg instanceof MsgFTextMessage ? ((MsgFTextMessage) msg).getText() : "";
			// "fail" throws on every delivery. "fail-oncepush" throws when add returns true on its
			// first delivery and succeeds on redelivery, when add returns false.
			if ("fail".equals(text) || (text.startsWith("fail-once") && FAILED.add(text))) {
				throw new IllegalStateException("处理失败：" + text);
			}
		}

		@Override
		public Serializable processNeedReturn(MsgFMessage msg) {
			return null;
		}
	}

	/**
	 * 另一个处理类，收到的消息同样记录
	 */
	public static class Other extends Recorder {
	}
}
