/*
 * Writes consumption-log beans as rows of MSGF_CONSUMER_LOG, using one connection and one JDBC
 * batch per call. The connection settings come from the first bean's config, so a batch is
 * expected to share one config. Each row's center is taken from its own bean.
 */
package com.ai.aif.msgframe.persistence.task;

import com.ai.aif.msgframe.common.bean.BOMsgSendLogBean;
import com.ai.aif.msgframe.common.bean.cfg.Persistence;
import com.ai.aif.msgframe.common.util.MsgUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.List;

/**
 * 消费日志批量入库（表 MSGF_CONSUMER_LOG，见 msgframe-schema.sql）
 */
public class MsgConsumerSendLogTaskImpl implements IAsynTask {

	@Override
	public void execute(List<Object> beans) throws Exception {
		// Needs a non-empty list; AsynContainer always passes at least one bean.
		Persistence persistence = ((BOMsgSendLogBean) beans.get(0)).getMfConfig().getPersistence();
		try (Connection conn = DriverManager.getConnection(persistence.getJdbcUrl(),
				persistence.getJdbcUser(), persistence.getJdbcPassword());
				PreparedStatement ps = conn.prepareStatement("INSERT INTO MSGF_CONSUMER_LOG"
						+ " (MSG_ID, TOPIC, CENTER, MESSAGE, CREATE_TIME) VALUES (?, ?, ?, ?, CURRENT_TIMESTAMP)")) {
			for (Object obj : beans) {
				// Any element that is not a BOMsgSendLogBean throws ClassCastException and fails
				// the whole batch before it is sent.
				BOMsgSendLogBean bean = (BOMsgSendLogBean) obj;
				ps.setString(1, bean.getMsgId());
				ps.setString(2, bean.getTopic());
				ps.setString(3, bean.getMfConfig().getCenterName());
				ps.setBytes(4, MsgUtil.serializeBean(bean.getMessage()));
				ps.addBatch();
			}
			// All rows go out in one executeBatch; an exception propagates to the caller, which in
			// AsynContainer is logged.
			ps.executeBatch();
		}
	}
}
