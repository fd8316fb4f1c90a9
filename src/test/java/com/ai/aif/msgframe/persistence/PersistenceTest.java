/*
 * Tests the consumer's persistence settings against an in-memory H2 database. Each start writes a
 * one-queue config whose persistence element points at that database and then launches
 * MfConsumerClient. Each test then sends a message and checks the log table, the exception table
 * or a configured handler class, and reads rows back through row, which retries for up to 10
 * seconds.
 */
package com.ai.aif.msgframe.persistence;

import static com.ai.aif.msgframe.ConsumerTestSupport.*;
import static org.junit.Assert.*;

import com.ai.aif.msgframe.ConsumerTestSupport;
import com.ai.aif.msgframe.common.ex.exception.IExceptionPersitence;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.message.MsgFTextMessage;
import com.ai.aif.msgframe.consumer.MfConsumerClient;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.Test;

public class PersistenceTest extends ConsumerTestSupport {

	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so the consumer's
	 * rows stay visible to the test's own connections; INIT runs the schema script each time a
	 * connection opens.
	 */
	private static final String JDBC = "jdbc:h2:mem:p;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:msgframe-schema.sql'";

	private static void start(String queue, String persistence) throws Exception {
		// The config reaches the consumer through the msgframe.config.path system property, which
		// is set before main is called.
		System.setProperty("msgframe.config.path", config("", "<destinations number=\"1\"><queue name=\"" + queue
				+ "\" cluster=\"amq\"/></destinations>" + subscribe(queue, "") + "<persistence jdbcUrl=\"" + JDBC + "\" jdbcUser=\"sa\" "
				+ persistence + "/>"));
		MfConsumerClient.main(new String[0]);
	}

	/**
	 * The msgId is the key that row uses to look rows up.
	 */
	private static MsgFTextMessage message(String text, String msgId) {
		MsgFTextMessage msg = ConsumerTestSupport.text(text, null);
		msg.setMsgId(msgId);
		return msg;
	}

	/**
	 * 按消息ID查询，最多等待 10 秒；返回首行，没有时返回 null
	 */
	private static String[] row(String sql, String msgId, int columns) throws Exception {
		try (Connection conn = DriverManager.getConnection(JDBC, "sa", "")) {
			for (int i = 0; i < 20; i++) {
				// sql must not contain a WHERE clause, because the MSG_ID filter is appended here;
				// twenty tries with 500 ms sleeps give the 10-second limit.
				PreparedStatement ps = conn.prepareStatement(sql + " WHERE MSG_ID = ?");
				ps.setString(1, msgId);
				ResultSet rs = ps.executeQuery();
				if (rs.next()) {
					String[] values = new String[columns];
					for (int c = 0; c < columns; c++) {
						values[c] = rs.getString(c + 1);
					}
					return values;
				}
				Thread.sleep(500);
			}
		}
		return null;
	}

	@Test
	public void logPersistenceWritesOneRowPerHandledMessageOnlyWhenOn() throws Exception {
		start("LOGQ", "logPersistence=\"true\"");
		send("queue://LOGQ_0", message("logged", "m1"));
		assertNotNull(poll(10));
		// TOPIC holds the configured name LOGQ, not the LOGQ_0 address the message was sent to.
		assertArrayEquals(new String[] { "m1", "LOGQ", "crm" }, row("SELECT MSG_ID, TOPIC, CENTER FROM MSGF_CONSUMER_LOG", "m1", 3));

		start("NOLOGQ", "logPersistence=\"false\"");
		send("queue://NOLOGQ_0", message("not-logged", "m2"));
		assertNotNull(poll(10));
		// This null check passes only after row has waited out its full 10 seconds.
		assertNull(row("SELECT MSG_ID FROM MSGF_CONSUMER_LOG", "m2", 1));
	}

	@Test
	public void dbExceptionPersistenceWritesTheFailure() throws Exception {
		start("DBQ", "exceptionPersitence=\"true\" exceptionType=\"db\"");
		send("queue://DBQ_0", message("fail", "e1"));
		String[] row = row("SELECT DESTINATION, ERROR_MSG FROM MSGF_CONSUMER_EXCEPTION", "e1", 2);
		assertEquals("DBQ", row[0]);
		assertTrue(row[1].contains("处理失败：fail"));
	}

	public static class Handler implements IExceptionPersitence {
		/**
		 * Holds the last call's arguments joined by "|", which the test reads back.
		 */
		static String seen;

		@Override
		public void processException(MsgFMessage message, String center, String destination, Exception e) {
			seen = ((MsgFTextMessage) message).getText() + "|" + center + "|" + destination + "|" + e.getMessage();
		}
	}

	@Test
	public void classExceptionPersistenceCallsTheConfiguredClassAndAnUnknownClassStillConsumes() throws Exception {
		start("CLSQ", "exceptionPersitence=\"true\" exceptionType=\"class\" consumerExceptionClass=\"" + Handler.class.getName() + "\"");
		send("queue://CLSQ_0", message("fail", "c1"));
		assertNotNull(poll(10));
		// The pause gives the consumer time to call Handler after the message is seen.
		Thread.sleep(500);
		assertEquals("fail|crm|CLSQ|处理失败：fail", Handler.seen);

		// An unknown handler class must not stop consumption, so the next message still has to
		// arrive.
		start("NOCLSQ", "exceptionPersitence=\"true\" exceptionType=\"class\" consumerExceptionClass=\"no.such.Handler\"");
		send("queue://NOCLSQ_0", message("runs", "c2"));
		assertEquals("runs", ((MsgFTextMessage) poll(10)).getText());
	}
}
