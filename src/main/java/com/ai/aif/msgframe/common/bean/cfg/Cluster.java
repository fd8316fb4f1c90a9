/*
 * Describes one configured cluster by name and type, together with its list of broker addresses as
 * strings.
 */
package com.ai.aif.msgframe.common.bean.cfg;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息容器集群，type 为 activemq、rocketmq 或 kafka，每个地址一个监听
 */
public class Cluster {

	private String name;
	private String type;
	/**
	 * Never null and has no setter; the XML parser appends trimmed url texts through
	 * getUrlList().add, in document order.
	 */
	private List<String> urlList = new ArrayList<String>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public List<String> getUrlList() {
		return urlList;
	}
}
