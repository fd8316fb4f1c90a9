/*
 * Drives MfConsumerClient end to end over the embedded ActiveMQ broker. It covers push and pull
 * modes, every message kind, transactions, unsubscribing and resubscribing, start arguments that
 * filter subscriptions, the public subscribe API and warm-up. Each test writes its own config
 * through start and uses its own destination names.
 */
package com.ai.aif.msgframe.consumer;

import static com.ai.aif.msgframe.ConsumerTestSupport.*;
import static org.junit.Assert.*;

import com.ai.aif.msgframe.ConsumerTestSupport;
import com.ai.aif.msgframe.ConsumerTestSupport.Recorder;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.interfaces.IWarmUpper;
import com.ai.aif.msgframe.common.message.MsgFByteMessage;
import com.ai.aif.msgframe.common.message.MsgFMapMessage;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.message.MsgFObjectMessage;
import com.ai.aif.msgframe.common.message.MsgFTextMessage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

public class MfConsumerClientActivemqTest extends ConsumerTestSupport {

	@BeforeClass
	public static void writeRules() throws Exception {
		File rules = File.createTempFile("rules", ".properties");
		// The rules give aY, bY and cY tags A and B, so with number 2 those ruleClass queues
		// expand to names such as bY_A_1 or cY_B_0.
		Files.write(rules.toPath(), "aY=A,B\nbY=A,B\ncY=A,B\n".getBytes());
		System.setProperty("msgframe.destinationRule.path", rules.getPath());
	}

	/**
	 * The config is written first, then args go straight to main as start arguments.
	 */
	private static void start(String attrs, String body, String... args) throws Exception {
		System.setProperty("msgframe.config.path", config(attrs, body));
		MfConsumerClient.main(args);
	}

	@Test
	public void pushConsumesEveryKindFromQueueAndTopicWithRoutingFields() throws Exception {
		// number 2 gives physical queues PQ_0 and PQ_1. fromCenter becomes the message's center,
		// and the root's centerName crm becomes its global center.
		start("", "<destinations number=\"2\"><queue name=\"PQ\" cluster=\"amq\" fromCenter=\"src\"/>"
				+ "<topic name=\"PT\" cluster=\"amq\" fromCenter=\"src\"/></destinations>"
				+ subscribe("PQ", "") + subscribe("PT", ""));
		MsgFMapMessage map = new MsgFMapMessage();
		map.getMapmessage().put("k", "v");
		MsgFObjectMessage object = new MsgFObjectMessage();
		object.setMsg("obj");
		MsgFByteMessage bytes = new MsgFByteMessage();
		bytes.setBytearray(new byte[] { 1, 2 });
		map.getHeaderMap().put("region", "GZ");
		// All four kinds go to PQ_1 in one call; the polls below expect them in send order, and
		// only the first message's routing fields are checked.
		send("queue://PQ_1", text("t", "GZ"), map, object, bytes);
		MsgFMessage first = poll(10);
		assertEquals("t", ((MsgFTextMessage) first).getText());
		assertEquals("PQ", first.getDestination());
		assertEquals("PQ_1", first.getRealQueueName());
		assertEquals("amq", first.getCluster());
		assertEquals("crm", first.getGlobalCenter());
		assertEquals("src", first.getCenter());
		assertEquals("GZ", first.getTag());
		assertEquals("v", ((MsgFMapMessage) poll(10)).getMapmessage().get("k"));
		assertEquals("obj", ((MsgFObjectMessage) poll(10)).getMsg());
		assertArrayEquals(new byte[] { 1, 2 }, ((MsgFByteMessage) poll(10)).getBytearray());
		// A topic message sent without a region header yields a null tag.
		send("topic://PT_0", text("to-topic", null));
		MsgFMessage onTopic = poll(10);
		assertEquals("PT_0", onTopic.getRealQueueName());
		assertNull(onTopic.getTag());
	}

	@Test
	public void pullModeConsumesAndUnsubscribeStopsThePullThread() throws Exception {
		start("consumerType=\"pull\"", "<destinations number=\"1\"><queue name=\"LQ\" cluster=\"amq\"/></destinations>" + subscribe("LQ", ""));
		send("queue://LQ_0", text("pulled", null));
		MsgFMessage msg = poll(15);
		assertEquals("pulled", ((MsgFTextMessage) msg).getText());
		assertEquals("LQ_0", msg.getRealQueueName());

		// stderr is captured while unsubscribing, so the test can check that stopping the pull
		// thread logs no subscription error.
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setErr(new PrintStream(log, true));
		try {
			// A subscription declared in the config has the code destination name, underscore,
			// processor class name.
			MfConsumerClient.unsubscribe("LQ", "LQ_" + Recorder.class.getName());
			send("queue://LQ_0", text("after", null));
			assertNull(poll(3));
		} finally {
			System.setErr(err);
		}
		assertFalse(log.toString().contains("消息订阅发生异常"));
		// Subscribing again picks up the message left on LQ_0, which shows it was not consumed
		// after unsubscribe.
		MfConsumerClient.subscribe(new Recorder(), "LQ", "again");
		assertEquals("after", ((MsgFTextMessage) poll(15)).getText());
	}

	@Test
	public void transactionRollsBackAFailureAndTheBrokerRedelivers() throws Exception {
		// The first fail-once throws and the transaction rolls back, so the broker redelivers and
		// the text is recorded twice.
		start("", "<destinations number=\"1\"><queue name=\"TQ\" cluster=\"amq\"/></destinations>" + subscribe("TQ", "transaction=\"true\""));
		send("queue://TQ_0", text("fail-once", null));
		assertEquals("fail-once", ((MsgFTextMessage) poll(10)).getText());
		assertEquals("fail-once", ((MsgFTextMessage) poll(10)).getText());
		// 第二次处理成功并提交，不再重投
		assertNull(poll(3));
	}

	@Test
	public void aSecondTransactionFlagAndUnsubscribingOneProcessorKeepTheOthersConsuming() throws Exception {
		// Two processors subscribe to MQ, the second one transactional; the single message reaches
		// both.
		start("", "<destinations number=\"1\"><queue name=\"MQ\" cluster=\"amq\"/></destinations>" + subscribe("MQ", "")
				+ subscribe("MQ", "transaction=\"true\"").replace(Recorder.class.getName(), ConsumerTestSupport.Other.class.getName()));
		send("queue://MQ_0", text("both", null));
		assertNotNull(poll(10));
		assertNotNull(poll(10));
		// Removing Recorder's subscription leaves Other consuming, as the processor header shows.
		MfConsumerClient.unsubscribe("MQ", "MQ_" + Recorder.class.getName());
		send("queue://MQ_0", text("other", null));
		assertEquals("Other", poll(10).getHeaderMap().get("processor"));
	}

	/**
	 * pX is a plain queue and pY a ruleClass queue with a tag-A subscription; a further
	 * subscription on pX names center bill rather than crm.
	 */
	private static String argsConfig(String p) {
		return "<destinations number=\"2\"><queue name=\"" + p + "X\" cluster=\"amq\"/>"
				+ "<queue name=\"" + p + "Y\" cluster=\"amq\" ruleClass=\"com.ai.aif.msgframe.common.ex.MyDestinationRule\"/></destinations>"
				+ subscribe(p + "X", "") + subscribe(p + "Y", "tag=\"A\"")
				+ "<subscribe subscribeCenter=\"bill\" subDestination=\"" + p + "X\" implclass=\"" + ConsumerTestSupport.Other.class.getName() + "\"/>";
	}

	@Test
	public void startArgumentsSelectByDestinationTagAndPhysicalQueue() throws Exception {
		// The argument aX selects by destination name, so only aX_0 is consumed and the message on
		// aY_A_0 stays unread.
		start("", argsConfig("a"), "aX");
		send("queue://aX_0", text("aX", null));
		send("queue://aY_A_0", text("aY", null));
		assertEquals("aX", ((MsgFTextMessage) poll(10)).getText());
		assertNull(poll(2));

		// The argument A selects by tag, so only the tag-A subscription on bY runs: bY_A_1 is
		// consumed while bX_0 and bY_B_0 are not.
		start("", argsConfig("b"), "A");
		send("queue://bX_0", text("bX", null));
		send("queue://bY_B_0", text("bYB", null));
		send("queue://bY_A_1", text("bYA", null));
		assertEquals("bYA", ((MsgFTextMessage) poll(10)).getText());
		assertNull(poll(2));

		// -p cY_A_1 narrows tag A to that one physical queue, so cY_A_0 is ignored.
		start("", argsConfig("c"), "A", "-p", "cY_A_1");
		send("queue://cY_A_0", text("cYA0", null));
		send("queue://cY_A_1", text("cYA1", null));
		assertEquals("cYA1", ((MsgFTextMessage) poll(10)).getText());
		assertNull(poll(2));
	}

	@Test
	public void publicSubscribeAndUnsubscribe() throws Exception {
		// The config has no subscriptions, so listeners come only from the public API.
		start("", "<destinations number=\"2\"><queue name=\"SQ\" cluster=\"amq\"/></destinations>");
		MfConsumerClient.subscribe(new Recorder(), "SQ", "code");
		send("queue://SQ_0", text("s0", null));
		assertEquals("s0", ((MsgFTextMessage) poll(10)).getText());
		MfConsumerClient.unsubscribe("SQ", "code");
		send("queue://SQ_0", text("after", null));
		assertNull(poll(3));

		// The five-argument form takes a Subscribe bean and a physical queue name and binds only
		// to SQ_1.
		MfConsumerClient.subscribe(new Recorder(), "SQ", "code2", new com.ai.aif.msgframe.common.bean.cfg.Subscribe(), "SQ_1");
		send("queue://SQ_1", text("s1", null));
		MsgFMessage msg = poll(10);
		assertEquals("s1", ((MsgFTextMessage) msg).getText());
		assertEquals("SQ_1", msg.getRealQueueName());
	}

	public static class Warmer implements IWarmUpper {
		/**
		 * Holds Recorder.created as it was when warm-up ran.
		 */
		static Integer seen;

		@Override
		public void warmup() throws MsgFrameClientException {
			seen = Recorder.created;
		}
	}

	@Test
	public void warmUpRunsBeforeSubscriptionsAndAnUnknownClassIsSkipped() throws Exception {
		int before = Recorder.created;
		start("warmUpClass=\"" + Warmer.class.getName() + "\"", "<destinations number=\"1\"><queue name=\"WQ\" cluster=\"amq\"/></destinations>" + subscribe("WQ", ""));
		// The counts match only if warm-up ran before any subscription processor was created, and
		// the second check shows processors were created afterwards.
		assertEquals(Integer.valueOf(before), Warmer.seen);
		assertTrue(Recorder.created > before);

		// A warm-up class that cannot be loaded is skipped, and the subscription still consumes.
		start("warmUpClass=\"no.such.Warmer\"", "<destinations number=\"1\"><queue name=\"UQ\" cluster=\"amq\"/></destinations>" + subscribe("UQ", ""));
		send("queue://UQ_0", text("still", null));
		assertEquals("still", ((MsgFTextMessage) poll(10)).getText());
	}
}
