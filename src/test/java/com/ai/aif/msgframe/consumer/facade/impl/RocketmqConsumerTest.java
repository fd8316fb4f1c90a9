/*
 * Runs push, pull and ordered RocketMQ consumers against a name server and a broker started
 * in-process on fixed ports, with storage in a temp dir. Setup changes the shared client parameter
 * sections to refresh routes every 500 ms and read from the first offset. It then starts the
 * client with StackRecorder subscribed to RMQ, RMT and RMO. Tests produce serialized messages and
 * collect them by text with receive.
 */
package com.ai.aif.msgframe.consumer.facade.impl;

import static com.ai.aif.msgframe.ConsumerTestSupport.*;
import static org.junit.Assert.*;

import com.ai.aif.msgframe.ConsumerTestSupport.Other;
import com.ai.aif.msgframe.ConsumerTestSupport.Recorder;
import com.ai.aif.msgframe.common.bean.cfg.RqClientParamParser;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.message.MsgFTextMessage;
import com.ai.aif.msgframe.common.util.MsgUtil;
import com.ai.aif.msgframe.consumer.MfConsumerClient;
import com.ai.aif.msgframe.consumer.core.MsgfResourceCache;
import com.alibaba.rocketmq.broker.BrokerController;
import com.alibaba.rocketmq.client.producer.DefaultMQProducer;
import com.alibaba.rocketmq.common.BrokerConfig;
import com.alibaba.rocketmq.common.MQVersion;
import com.alibaba.rocketmq.common.message.Message;
import com.alibaba.rocketmq.common.namesrv.NamesrvConfig;
import com.alibaba.rocketmq.namesrv.NamesrvController;
import com.alibaba.rocketmq.remoting.netty.NettyClientConfig;
import com.alibaba.rocketmq.remoting.netty.NettyServerConfig;
import com.alibaba.rocketmq.remoting.protocol.RemotingCommand;
import com.alibaba.rocketmq.store.config.MessageStoreConfig;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

public class RocketmqConsumerTest {

	private static final String ADDR = "127.0.0.1:19876";
	private static DefaultMQProducer producer;

	@BeforeClass
	public static void start() throws Exception {
		// 进程内启动的 broker 须带上版本号注册，否则名称服务不保存其主题
		System.setProperty(RemotingCommand.RemotingVersionKey, Integer.toString(MQVersion.CurrentVersion));
		File dir = Files.createTempDirectory("rmq").toFile();
		// 广播消费的本地消费进度存于临时目录，不写入用户目录
		System.setProperty("rocketmq.client.localOffsetStoreDir", dir.getPath());
		NamesrvConfig nc = new NamesrvConfig();
		nc.setKvConfigPath(new File(dir, "kv.json").getPath());
		NettyServerConfig nsc = new NettyServerConfig();
		nsc.setListenPort(19876);
		// The name server must be initialized and started before the broker, which registers with
		// it at ADDR.
		NamesrvController namesrv = new NamesrvController(nc, nsc);
		namesrv.initialize();
		namesrv.start();
		BrokerConfig bc = new BrokerConfig();
		bc.setRocketmqHome(dir.getPath());
		bc.setNamesrvAddr(ADDR);
		bc.setBrokerIP1("127.0.0.1");
		bc.setBrokerIP2("127.0.0.1");
		NettyServerConfig bsc = new NettyServerConfig();
		bsc.setListenPort(19911);
		MessageStoreConfig ms = new MessageStoreConfig();
		ms.setStorePathRootDir(dir.getPath());
		ms.setStorePathCommitLog(new File(dir, "commitlog").getPath());
		ms.setHaListenPort(19912);
		// 8 << 20 is 8,388,608 bytes, or 8 MiB, per commit-log file.
		ms.setMapedFileSizeCommitLog(8 << 20);
		BrokerController broker = new BrokerController(bc, bsc, new NettyClientConfig(), ms);
		broker.initialize();
		broker.start();
		producer = new DefaultMQProducer("testProducer");
		producer.setNamesrvAddr(ADDR);
		producer.start();
		// Every parsed section is changed in place before main, so consumers created afterwards
		// poll the name server every 500 ms and start at the first offset.
		for (Map<String, String> section : RqClientParamParser.allParamMap.values()) {
			section.put("pollNameServerInteval", "500");
			section.put("consumeFromWhere", "CONSUME_FROM_FIRST_OFFSET");
		}
		// A plain queue, a topic and an ordered queue, each subscribed by StackRecorder.
		start("push", "<queue name=\"RMQ\" cluster=\"rmq\"/><topic name=\"RMT\" cluster=\"rmq\"/><queue name=\"RMO\" cluster=\"rmq\" order=\"true\"/>",
				"RMQ", "RMT", "RMO");
	}

	private static void start(String consumerType, String destinations, String... subscribed) throws Exception {
		System.setProperty("msgframe.config.path", rocketmqConfig(consumerType, destinations, StackRecorder.class, subscribed));
		MfConsumerClient.main(new String[0]);
	}

	private static String rocketmqConfig(String consumerType, String destinations, Class<?> processor, String... subscribed) throws Exception {
		// Only the rmq cluster is declared here; each destination uses number 2.
		String body = "<clusters><cluster name=\"rmq\" type=\"rocketmq\"><url>" + ADDR + "</url></cluster></clusters><destinations number=\"2\">" + destinations + "</destinations>";
		for (String destination : subscribed) {
			// rocketmq 没有 JMS 会话，事务标志不影响消费
			body += subscribe(destination, "transaction=\"true\"").replace(Recorder.class.getName(), processor.getName());
		}
		return config("consumerType=\"" + consumerType + "\"", body);
	}

	private static void produce(String topic, String text) throws Exception {
		producer.send(new Message(topic, MsgUtil.serializeBean(text(text, "GZ"))));
	}

	/**
	 * 记录处理时是否经由顺序消费服务
	 */
	public static class StackRecorder extends Recorder {
		@Override
		public void process(MsgFMessage msg) throws Exception {
			// Searches the current stack for ConsumeMessageOrderlyService and stores the answer as
			// a Boolean header.
			msg.getHeaderMap().put("orderly", java.util.Arrays.toString(new Throwable().getStackTrace()).contains("ConsumeMessageOrderlyService"));
			super.process(msg);
		}
	}

	/**
	 * Waits up to 40 s per message and keys the results by text, so arrival order does not matter,
	 * then expects 3 s of silence. A missing message makes getText throw a NullPointerException.
	 */
	private static Map<String, MsgFMessage> receive(int count) throws Exception {
		Map<String, MsgFMessage> received = new HashMap<String, MsgFMessage>();
		for (int i = 0; i < count; i++) {
			MsgFMessage msg = poll(40);
			received.put(((MsgFTextMessage) msg).getText(), msg);
		}
		assertNull(poll(3));
		return received;
	}

	@Test
	public void pushConsumesQueueTopicAndOrderedDestinations() throws Exception {
		assertEquals(2, producer.fetchPublishMessageQueues("RMQ").size());
		RECEIVED.clear();
		produce("RMQ", "q");
		produce("RMT", "t");
		produce("RMO", "o");
		Map<String, MsgFMessage> received = receive(3);
		MsgFMessage q = received.get("q");
		assertEquals("RMQ", q.getDestination());
		assertEquals("RMQ", q.getRealQueueName());
		assertEquals("rmq", q.getCluster());
		assertEquals("GZ", q.getTag());
		// The plain queue is consumed outside the orderly service, and the ordered queue through
		// it.
		assertEquals(false, q.getHeaderMap().get("orderly"));
		assertEquals("RMT", received.get("t").getDestination());
		assertEquals(true, received.get("o").getHeaderMap().get("orderly"));
	}

	@Test
	public void pullConsumesEachMessageOnce() throws Exception {
		// Restarts the client with only RMP in pull mode.
		start("pull", "<queue name=\"RMP\" cluster=\"rmq\"/>", "RMP");
		RECEIVED.clear();
		produce("RMP", "p");
		assertEquals("RMP", receive(1).get("p").getRealQueueName());
	}

	@Test
	public void reloadSwapsTheProcessorAndUnsubscribeStopsTheConsumer() throws Exception {
		for (String type : new String[] { "push", "pull", "order" }) {
			// Each consumer type gets a fresh queue, RRpush, RRpull or RRorder, and only the order
			// type sets order="true".
			String queue = "RR" + type, destinations = "<queue name=\"" + queue + "\" cluster=\"rmq\" order=\"" + "order".equals(type) + "\"/>";
			start(type, destinations, queue);
			// Resubscribing with the same destinations swaps the processor to Other.
			MfConsumerClient.resubscribe(new FileInputStream(rocketmqConfig(type, destinations, Other.class, queue)));
			RECEIVED.clear();
			// 处理失败的消息再次消费
			produce(queue, "fail-once" + type);
			// fail-once throws on first delivery and is consumed again, so receive(2) sees it
			// twice; both copies are handled by Other.
			assertEquals("Other", receive(2).get("fail-once" + type).getHeaderMap().get("processor"));
			// 取消订阅后消费者停止，已消费的进度已提交，未消费的消息留在 broker，再次订阅时由新消费者消费
			MfConsumerClient.unsubscribe(queue, queue + "_" + Other.class.getName());
			produce(queue, "kept");
			assertNull(poll(3));
			MfConsumerClient.subscribe(new Recorder(), queue, "again");
			assertNotNull(receive(1).get("kept"));
		}
	}

	@Test
	public void pullWithoutPullThreadNumsFailsTheSubscription() throws Exception {
		// The PULLCONSUMER section is shared by running consumers, so pullThreadNums is removed
		// only for this call and put back in finally.
		String threads = RqClientParamParser.allParamMap.get("PULLCONSUMER").remove("pullThreadNums");
		try {
			// addMonitor fails the subscription; fail throws an AssertionError, which is not an
			// Exception, so it escapes the catch.
			new RocketmqConsumerPullListener("rmq", MsgfResourceCache.getConfig("").getDestinations().getDestination().get(0), "RNP_0", ADDR)
					.addMonitor("code", new Recorder());
			fail();
		} catch (Exception e) {
			// The MsgFrameClientException arrives as the cause of the thrown exception.
			assertTrue(e.getCause() instanceof MsgFrameClientException);
		} finally {
			RqClientParamParser.allParamMap.get("PULLCONSUMER").put("pullThreadNums", threads);
		}
	}
}
