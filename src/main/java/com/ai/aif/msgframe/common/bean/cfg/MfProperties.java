/*
 * Wraps the Properties object that the parser fills from property elements; it is created with the
 * instance and has no setter.
 */
package com.ai.aif.msgframe.common.bean.cfg;

import java.util.Properties;

/**
 * 客户端属性配置，consumer 为 kafka 消费者属性（zookeeper.connect、auto.offset.reset 等）
 */
public class MfProperties {

	private Properties consumerProperties = new Properties();

	public Properties getConsumerProperties() {
		return consumerProperties;
	}
}
