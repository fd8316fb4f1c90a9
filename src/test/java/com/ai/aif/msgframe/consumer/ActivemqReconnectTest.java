/*
 * Checks that a listener started while no broker listens on URL is retried and consumes once a
 * broker comes up. The class does not extend ConsumerTestSupport, so no broker exists when main
 * runs.
 */
package com.ai.aif.msgframe.consumer;

import static com.ai.aif.msgframe.ConsumerTestSupport.*;
import static org.junit.Assert.*;

import com.ai.aif.msgframe.common.message.MsgFTextMessage;

import org.apache.activemq.broker.BrokerService;
import org.junit.Test;

public class ActivemqReconnectTest {

	@Test
	public void aListenerWhoseBrokerIsDownIsRetriedAndConsumesOnceItIsUp() throws Exception {
		System.setProperty("msgframe.config.path", config("",
				"<destinations number=\"1\"><queue name=\"RQ\" cluster=\"amq\"/></destinations>" + subscribe("RQ", "")));
		MfConsumerClient.main(new String[0]);
		// Gives the first connection attempt time to fail before the broker starts.
		Thread.sleep(1000);
		BrokerService broker = startBroker(URL);
		try {
			send("queue://RQ_0", text("back", null));
			// The 30-second wait leaves room for retries spaced by the 5-second reconnect delay.
			assertEquals("back", ((MsgFTextMessage) poll(30)).getText());
		} finally {
			broker.stop();
		}
	}
}
