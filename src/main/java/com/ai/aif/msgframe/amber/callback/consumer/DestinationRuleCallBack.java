/*
 * Reloads destination rules whenever the configuration at the msgframe.destinationRule.path key is
 * updated, by re-running MyDestinationRule.initConfig. Loading the class also runs the one-time
 * environment setup that it shares with the other callback.
 */
package com.ai.aif.msgframe.amber.callback.consumer;

import com.ai.aif.amber.anno.AmberUpdate;
import com.ai.aif.amber.core.intf.IAmbUpListener;
import com.ai.aif.msgframe.common.amber.AmberUtil;
import com.ai.aif.msgframe.common.ex.MyDestinationRule;

import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AmberUpdate("{msgframe.destinationRule.path}")
public class DestinationRuleCallBack implements IAmbUpListener {

	// 消费端日志处理实例
	private final static Logger logger = LoggerFactory
			.getLogger(DestinationRuleCallBack.class);

	static {
		try {
			// compareAndSet flips the shared flag exactly once, so whichever callback class loads
			// first runs the setup and the others skip it. A failed setup still leaves the flag
			// set, so it is not retried.
			if (AmberUtil.getInitialized().compareAndSet(false, true)) {
				logger.info("开始初始化msgframe amber配置。。。");
				AmberUtil.initEnvironmentConfig();
				logger.info("初始化msgframe amber配置成功");
			}
		} catch (Exception e) {
			logger.error("初始化msgframe amber配置错误，错误原因", e);
		}
	}

	@Override
	public void reload(InputStream inputstream) {
		// The stream content is not read; the rule setup is simply run again.
		MyDestinationRule.initConfig();
	}
}
