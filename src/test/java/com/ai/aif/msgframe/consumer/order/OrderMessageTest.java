/*
 * Hands a three-link ordered chain to OrderMessageJMSUtil as last, first, then middle after a
 * pause, and checks that the processor sees first, middle, last once each, even though middle
 * throws. The processor writes each message's text and the current trace into the static SEEN
 * queue, which the timed polls read back in processing order.
 */
package com.ai.aif.msgframe.consumer.order;

import static org.junit.Assert.*;

import com.ai.aif.log4x.Log4xClient;
import com.ai.aif.msgframe.ConsumerTestSupport;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.message.MsgFTextMessage;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.activemq.broker.BrokerService;
import org.junit.Test;

public class OrderMessageTest {

	private static final BlockingQueue<String> SEEN = new LinkedBlockingQueue<String>();

	/**
	 * The text doubles as the msgId, and next is null for the chain's tail.
	 */
	private static MsgFTextMessage chain(String text, String orderMsgId, String next) {
		MsgFTextMessage msg = ConsumerTestSupport.text(text, null);
		msg.setMsgId(text);
		msg.setOrderMsgId(orderMsgId);
		msg.setNextOrderMsgId(next);
		return msg;
	}

	@Test
	public void aChainHandedOverLastFirstMiddleIsProcessedInOrderOnce() throws Exception {
		BrokerService broker = ConsumerTestSupport.startBroker(ConsumerTestSupport.URL);
		try {
			ConsumerTestSupport.Recorder processor = new ConsumerTestSupport.Recorder() {
				@Override
				public void process(MsgFMessage msg) {
					// With no trace context set, the stub trace's context is null, so the first
					// message records as "first@null".
					SEEN.add(((MsgFTextMessage) msg).getText() + "@" + Log4xClient.getInstance().getTrace());
					// 中间一条处理失败，顺序链仍继续
					if ("middle".equals(((MsgFTextMessage) msg).getText()))
						throw new IllegalStateException();
				}
			};
			MsgFTextMessage first = chain("first", "o1", "o2");
			first.setStart(true);
			MsgFTextMessage middle = chain("middle", "o2", "o3");
			middle.setCurrentTraceContext("tc");
			MsgFTextMessage last = chain("last", "o3", null);
			last.setOver(true);
			OrderMessageJMSUtil.setMessage(last, processor);
			OrderMessageJMSUtil.setMessage(first, processor);
			// 中间一条在首条处理之后才到达
			Thread.sleep(1000);
			OrderMessageJMSUtil.setMessage(middle, processor);
			assertEquals("first@null", SEEN.poll(10, TimeUnit.SECONDS));
			// tc.1 is the stub Trace's sub-trace form of the context "tc" that was set on middle.
			assertEquals("middle@tc.1", SEEN.poll(10, TimeUnit.SECONDS));
			assertTrue(SEEN.poll(10, TimeUnit.SECONDS).startsWith("last@"));
			// No fourth entry within two seconds means that no message, not even the failing
			// middle, is processed twice.
			assertNull(SEEN.poll(2, TimeUnit.SECONDS));
		} finally {
			broker.stop();
		}
	}
}
