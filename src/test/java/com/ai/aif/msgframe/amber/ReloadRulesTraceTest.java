/*
 * Tests config reloads, rule-based destinations and trace propagation against the inherited
 * embedded broker. Each test points msgframe.config.path at a generated config and calls
 * MfConsumerClient.main. The rules file is written once before the class runs; one test rewrites
 * it and reloads it through DestinationRuleCallBack.
 */
package com.ai.aif.msgframe.amber;

import static com.ai.aif.msgframe.ConsumerTestSupport.*;
import static org.junit.Assert.*;

import com.ai.aif.log4x.Log4xClient;
import com.ai.aif.msgframe.ConsumerTestSupport;
import com.ai.aif.msgframe.amber.callback.consumer.DestinationRuleCallBack;
import com.ai.aif.msgframe.amber.callback.consumer.MsgframeConfigCallBack;
import com.ai.aif.msgframe.common.ex.MyDestinationRule;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.message.MsgFTextMessage;
import com.ai.aif.msgframe.consumer.MfConsumerClient;
import com.ai.aif.msgframe.consumer.core.MsgfResourceCache;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class ReloadRulesTraceTest extends ConsumerTestSupport {

	private static File rules;

	/**
	 * Before any client start, the rules file maps RD to tag A alone and is made known through the
	 * rules-path system property.
	 */
	@BeforeClass
	public static void writeRules() throws Exception {
		rules = File.createTempFile("rules", ".properties");
		Files.write(rules.toPath(), "RD=A\n".getBytes());
		System.setProperty("msgframe.destinationRule.path", rules.getPath());
	}

	/**
	 * One-queue config with number 1, so the physical queue is name_0; the subscription uses
	 * processor in place of Recorder.
	 */
	private static String queue(String name, String attrs, Class<?> processor) throws Exception {
		return config(attrs, "<destinations number=\"1\"><queue name=\"" + name + "\" cluster=\"amq\"/></destinations>"
				+ subscribe(name, "").replace(Recorder.class.getName(), processor.getName()));
	}

	@Test
	public void reloadFromTheConfigCentreSwapsTheSubscriptionsAndABadStreamKeepsThem() throws Exception {
		System.setProperty("msgframe.config.path", queue("OLDQ", "", Recorder.class));
		MfConsumerClient.main(new String[0]);
		// The config-centre callback loads the NEWQ config in place of OLDQ's subscription, so
		// only the NEWQ_0 message arrives and OLDQ_0 yields nothing within two seconds.
		new MsgframeConfigCallBack().reload(new FileInputStream(queue("NEWQ", "", Recorder.class)));
		send("queue://OLDQ_0", text("old", null));
		send("queue://NEWQ_0", text("new", null));
		assertEquals("new", ((MsgFTextMessage) poll(10)).getText());
		assertNull(poll(2));

		// A stream that is not XML must leave the current NEWQ subscription in place.
		MfConsumerClient.resubscribe(new ByteArrayInputStream("not xml".getBytes()));
		// 集群无法解析、监听建不起来的配置同样保留原有订阅
		MfConsumerClient.resubscribe(new FileInputStream(config("", "<destinations number=\"1\"><queue name=\"BADQ\" cluster=\"none\"/></destinations>")));
		// NEWQ still consumes after both bad resubscribes.
		send("queue://NEWQ_0", text("still", null));
		assertEquals("still", ((MsgFTextMessage) poll(10)).getText());

		// A missing config file makes main throw MsgFrameClientException; the empty catch is the
		// expected path, and fail marks any other outcome.
		System.setProperty("msgframe.config.path", "no-such-config.xml");
		try {
			MfConsumerClient.main(new String[0]);
			fail();
		} catch (MsgFrameClientException e) {
		}
	}

	@Test
	public void amberConfigTypeLoadsTheConfigThroughTheConfigCentre() throws Exception {
		// The amber type loads the config through the config centre; the property is cleared in
		// finally so later starts read the config from file again.
		System.setProperty("msgframe.config.type", "amber");
		try {
			System.setProperty("msgframe.config.path", queue("AMBERQ", "", Recorder.class));
			MfConsumerClient.main(new String[0]);
		} finally {
			System.clearProperty("msgframe.config.type");
		}
		send("queue://AMBERQ_0", text("amber", null));
		assertEquals("amber", ((MsgFTextMessage) poll(10)).getText());
	}

	@Test
	public void ruleClassMakesOneQueuePerTagAndTheCallbackReloadsTheRules() throws Exception {
		// ruleClass splits RD into per-tag physical queues. With the rule RD=A only RD_A_0 exists,
		// so the A-tagged Recorder gets one message, and the C-tagged Other has no queue yet.
		String path = config("", "<destinations number=\"1\"><queue name=\"RD\" cluster=\"amq\" ruleClass=\"" + MyDestinationRule.class.getName()
				+ "\"/></destinations>" + subscribe("RD", "tag=\"A\"") + subscribe("RD", "tag=\"C\"").replace(Recorder.class.getName(), Other.class.getName()));
		System.setProperty("msgframe.config.path", path);
		MfConsumerClient.main(new String[0]);
		send("queue://RD_A_0", text("a", null));
		assertEquals("RD_A_0", poll(10).getRealQueueName());
		assertNull(poll(2));

		// Rewrites the rules to give RD tags A and C; the callback, called with a null stream,
		// rereads the file, which the next assertion confirms through the cached rule instance.
		Files.write(rules.toPath(), "RD=A,C\n".getBytes());
		new DestinationRuleCallBack().reload(null);
		assertEquals(Arrays.asList("RD_A_0", "RD_C_0"), MsgfResourceCache.getRuleClassInstance("RD")
				.makeDestinations(MsgfResourceCache.getConfig(null).getDestinations().getDestination().get(0)));
		// Resubscribing with the same config then creates the RD_C_0 listener for the C-tagged
		// Other subscription.
		MfConsumerClient.resubscribe(new FileInputStream(path));
		send("queue://RD_C_0", text("c", null));
		assertEquals("RD_C_0", poll(10).getRealQueueName());
		assertNull(poll(2));
	}

	public static class TraceRecorder extends Recorder {
		@Override
		public void process(MsgFMessage msg) throws Exception {
			// Captures whatever trace Log4xClient reports on the processing thread while process
			// runs.
			msg.getHeaderMap().put("trace", String.valueOf(Log4xClient.getInstance().getTrace()));
			super.process(msg);
		}
	}

	@Test
	public void log4xOnSavesTheMessagesTraceContextBeforeProcessing() throws Exception {
		// With log4x on, the trace context sent with the message is current during processing, so
		// ctx-1 is recorded.
		String on = queue("TRQ", "log4x=\"true\"", TraceRecorder.class);
		System.setProperty("msgframe.config.path", on);
		MfConsumerClient.main(new String[0]);
		MsgFTextMessage msg = text("traced", null);
		msg.setCurrentTraceContext("ctx-1");
		send("queue://TRQ_0", msg);
		assertEquals("ctx-1", poll(10).getHeaderMap().get("trace"));

		// With log4x off, the same message object is resent with ctx-2, and the recorded trace
		// must differ from it.
		String off = queue("NOTRQ", "log4x=\"false\"", TraceRecorder.class);
		System.setProperty("msgframe.config.path", off);
		MfConsumerClient.main(new String[0]);
		msg.setCurrentTraceContext("ctx-2");
		send("queue://NOTRQ_0", msg);
		assertNotEquals("ctx-2", poll(10).getHeaderMap().get("trace"));
	}
}
