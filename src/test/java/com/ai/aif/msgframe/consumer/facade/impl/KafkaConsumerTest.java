/*
 * Runs consumers against an in-process ZooKeeper and Kafka broker, started once for the class on
 * free ports. The client started in setup subscribes Recorder to topics KQ and KB, while topic KP
 * is consumed by a hand-built listener through KafkaConsumerPoolUtils. Messages are produced as
 * serialized MsgFMessage bytes. The class does not extend ConsumerTestSupport, so each test clears
 * RECEIVED itself.
 */
package com.ai.aif.msgframe.consumer.facade.impl;

import static com.ai.aif.msgframe.ConsumerTestSupport.*;
import static org.junit.Assert.*;

import com.ai.aif.msgframe.ConsumerTestSupport;
import com.ai.aif.msgframe.ConsumerTestSupport.Other;
import com.ai.aif.msgframe.ConsumerTestSupport.Recorder;
import com.ai.aif.msgframe.common.bean.cfg.Destination;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.message.MsgFTextMessage;
import com.ai.aif.msgframe.common.util.MsgUtil;
import com.ai.aif.msgframe.consumer.MfConsumerClient;
import com.ai.aif.msgframe.consumer.core.MsgfResourceCache;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Properties;

import kafka.consumer.Consumer;
import kafka.consumer.ConsumerConfig;
import kafka.javaapi.consumer.ConsumerConnector;
import kafka.server.KafkaConfig;
import kafka.server.KafkaServer;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.network.ListenerName;
import org.apache.kafka.common.security.auth.SecurityProtocol;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.apache.kafka.common.utils.Time;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class KafkaConsumerTest {

	private static ServerCnxnFactory zk;
	private static KafkaServer kafka;
	private static KafkaProducer<byte[], byte[]> producer;
	private static String zkConnect;

	@BeforeClass
	public static void start() throws Exception {
		File dir = Files.createTempDirectory("kafka").toFile();
		// Port 0 takes a free port, which is read back for the connect string; 64 is the limit on
		// client connections.
		zk = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 64);
		// The temp dir holds both snapshots and logs, with a 500 ms tick.
		zk.startup(new ZooKeeperServer(dir, dir, 500));
		zkConnect = "127.0.0.1:" + zk.getLocalPort();
		Properties p = new Properties();
		p.put("zookeeper.connect", zkConnect);
		// Port 0 again; the real port is read through boundPort when the producer is set up.
		p.put("listeners", "PLAINTEXT://127.0.0.1:0");
		p.put("log.dirs", new File(dir, "kafka").getPath());
		p.put("log.cleaner.enable", "false");
		// Passes the constructor's default for its fourth argument.
		kafka = new KafkaServer(KafkaConfig.fromProps(p), Time.SYSTEM, scala.Option.empty(), KafkaServer.$lessinit$greater$default$4());
		kafka.startup();
		Properties pp = new Properties();
		pp.put("bootstrap.servers", "127.0.0.1:" + kafka.boundPort(ListenerName.forSecurityProtocol(SecurityProtocol.PLAINTEXT)));
		producer = new KafkaProducer<byte[], byte[]>(pp, new ByteArraySerializer(), new ByteArraySerializer());
		// Must run after zkConnect is set, because the consumer properties embed it.
		System.setProperty("msgframe.config.path", config(subscribe("KQ", "") + subscribe("KB", "")));
		MfConsumerClient.main(new String[0]);
	}

	private static String config(String subscribes) throws Exception {
		// A second clusters element adds the kafka cluster kf. The consumer properties point at
		// the embedded ZooKeeper and start from the smallest offset when none is committed, so
		// messages produced before a consumer joins are still read.
		return ConsumerTestSupport.config("", "<clusters><cluster name=\"kf\" type=\"kafka\"><url>127.0.0.1</url></cluster></clusters>"
				+ "<destinations number=\"2\"><queue name=\"KQ\" cluster=\"kf\"/><queue name=\"KP\" cluster=\"kf\"/><queue name=\"KB\" cluster=\"kf\"/></destinations>"
				+ subscribes + "<consumerProperties><property name=\"zookeeper.connect\" value=\"" + zkConnect
				+ "\"/><property name=\"auto.offset.reset\" value=\"smallest\"/></consumerProperties>");
	}

	@AfterClass
	public static void stop() {
		// Stops in the reverse order of startup.
		producer.close();
		kafka.shutdown();
		zk.shutdown();
	}

	private static void produce(String topic, String text) throws Exception {
		// get waits for the broker's acknowledgement, so the message is stored before polling
		// starts.
		producer.send(new ProducerRecord<byte[], byte[]>(topic, MsgUtil.serializeBean(text(text, "GZ")))).get();
	}

	@Test
	public void mainSubscribesPerTopicUnsubscribeStopsOnlyThatTopicAndReloadSwapsTheProcessor() throws Exception {
		RECEIVED.clear();
		produce("KQ", "k1");
		MsgFMessage msg = poll(30);
		assertEquals("k1", ((MsgFTextMessage) msg).getText());
		// For Kafka the real queue name is the topic itself, with no _n suffix.
		assertEquals("KQ", msg.getRealQueueName());
		assertEquals("KQ", msg.getDestination());
		assertEquals("kf", msg.getCluster());
		assertEquals("GZ", msg.getTag());

		// Only KQ stops; the KB subscription keeps consuming.
		MfConsumerClient.unsubscribe("KQ", "KQ_" + Recorder.class.getName());
		produce("KQ", "k2");
		assertNull(poll(5));
		// 其他主题继续消费
		produce("KB", "b1");
		assertEquals("b1", ((MsgFTextMessage) poll(30)).getText());

		// The new config subscribes only Other to KB, so b2 is handled once, by Other, and nothing
		// else arrives.
		MfConsumerClient.resubscribe(new FileInputStream(config(subscribe("KB", "").replace(Recorder.class.getName(), Other.class.getName()))));
		produce("KB", "b2");
		msg = poll(30);
		assertEquals("b2", ((MsgFTextMessage) msg).getText());
		assertEquals("Other", msg.getHeaderMap().get("processor"));
		assertNull(poll(3));
	}

	@Test
	public void poolThreadHandsTheTopicsMessagesToTheListener() throws Exception {
		RECEIVED.clear();
		// Index 1 in the destination list KQ, KP, KB is KP.
		Destination destination = MsgfResourceCache.getConfig("").getDestinations().getDestination().get(1);
		KafkaConsumerListener listener = new KafkaConsumerListener("kf", destination, "KP_0", "127.0.0.1");
		// The processor map is filled directly, without subscribing, and a separate consumer
		// group, pool, reads KP.
		listener.processorMap.put("code", new Recorder());
		Properties props = new Properties();
		props.put("zookeeper.connect", zkConnect);
		props.put("group.id", "pool");
		props.put("auto.offset.reset", "smallest");
		ConsumerConnector connector = Consumer.createJavaConsumerConnector(new ConsumerConfig(props));
		// Starts a thread that reads topic KP from the connector and passes each message to the
		// listener.
		KafkaConsumerPoolUtils.kafkaConsumerThread(listener, "KP", connector);
		produce("KP", "p1");
		MsgFMessage msg = poll(30);
		assertEquals("p1", ((MsgFTextMessage) msg).getText());
		assertEquals("KP", msg.getRealQueueName());
		// Shutting down the connector ends that consumption.
		connector.shutdown();
	}
}
