/*
 * Persists each consumer failure as one row of MSGF_CONSUMER_EXCEPTION. Every call opens its own
 * JDBC connection from the config's persistence settings and closes it, together with the
 * statement, when the call ends. The message is stored as serialized bytes, and the database
 * supplies the timestamp.
 */
package com.ai.aif.msgframe.persistence.impl;

import com.ai.aif.msgframe.common.bean.cfg.MfConfig;
import com.ai.aif.msgframe.common.bean.cfg.Persistence;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.util.MsgUtil;
import com.ai.aif.msgframe.persistence.IMsgConsumerExceptionInterface;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 消费异常入库（表 MSGF_CONSUMER_EXCEPTION，见 msgframe-schema.sql），每次失败一行
 */
public class MsgConsumerExceptionImpl implements IMsgConsumerExceptionInterface {

	private final static Logger log = LoggerFactory.getLogger(MsgConsumerExceptionImpl.class);

	private MfConfig config;

	public MsgConsumerExceptionImpl(MfConfig config) {
		this.config = config;
	}

	@Override
	public void saveException(String msgId, String subscribeCode, MsgFMessage message,
			String destination, String error) {
		Persistence persistence = config.getPersistence();
		// Failures while opening the connection or preparing the statement inside the resource
		// list reach the catch below, just like failures while inserting.
		try (Connection conn = DriverManager.getConnection(persistence.getJdbcUrl(),
				persistence.getJdbcUser(), persistence.getJdbcPassword());
				PreparedStatement ps = conn.prepareStatement("INSERT INTO MSGF_CONSUMER_EXCEPTION"
						+ " (MSG_ID, SUBSCRIBE_CODE, DESTINATION, CENTER, MESSAGE, ERROR_MSG, CREATE_TIME)"
						+ " VALUES (?, ?, ?, ?, ?, ?, CURRENT_TIMESTAMP)")) {
			ps.setString(1, msgId);
			ps.setString(2, subscribeCode);
			ps.setString(3, destination);
			// The center column comes from the config held by this instance, not from the message.
			ps.setString(4, config.getCenterName());
			ps.setBytes(5, MsgUtil.serializeBean(message));
			ps.setString(6, error);
			ps.executeUpdate();
		} catch (Exception e) {
			log.error("消费异常入库失败，消息ID：" + msgId, e);
		}
	}
}
