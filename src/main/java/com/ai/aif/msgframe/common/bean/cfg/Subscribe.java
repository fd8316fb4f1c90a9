/*
 * Holds one subscription: the center and destination it covers, a tag filter, the handler class
 * and a transaction flag.
 */
package com.ai.aif.msgframe.common.bean.cfg;

/**
 * 订阅配置：本中心对某目的地（及标签）的处理类
 */
public class Subscribe {

	private String subscribeCenter;
	private String subDestination;
	// 默认订阅全部标签
	private String tag = "*";
	private String implclass;
	/**
	 * False unless the transaction attribute parses as "true", ignoring case.
	 */
	private boolean transaction;

	public String getSubscribeCenter() {
		return subscribeCenter;
	}

	public void setSubscribeCenter(String subscribeCenter) {
		this.subscribeCenter = subscribeCenter;
	}

	public String getSubDestination() {
		return subDestination;
	}

	public void setSubDestination(String subDestination) {
		this.subDestination = subDestination;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getImplclass() {
		return implclass;
	}

	public void setImplclass(String implclass) {
		this.implclass = implclass;
	}

	public boolean isTransaction() {
		return transaction;
	}

	public void setTransaction(boolean transaction) {
		this.transaction = transaction;
	}
}
