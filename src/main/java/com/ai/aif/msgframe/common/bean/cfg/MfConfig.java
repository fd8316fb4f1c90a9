/*
 * Root of the parsed configuration. MfConfigXmlParser creates it empty and fills it through the
 * setters and through the mutable collections the getters return. Every collection and nested
 * object is created together with the instance, so none of the getters return null. The
 * Destinations object receives this instance while it is being built, so its parent link is set
 * from the start.
 */
package com.ai.aif.msgframe.common.bean.cfg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * msgframe-config.xml 的配置对象，由 MfConfigXmlParser 填充
 */
public class MfConfig {

	private String centerName;
	// 消费模式：pull 为拉取，其他为推送
	private String consumerType;
	private String warmUpClass;
	private boolean log4x;
	/**
	 * Created with this, so getDestinations().getParentCfg() always returns the owning config.
	 */
	private Destinations destinations = new Destinations(this);
	// 目的地名 -> 所属集群名（多个以逗号分隔）
	private Map<String, String> destinationClusterMap = new HashMap<String, String>();
	/**
	 * Keyed by cluster name; a second cluster with the same name replaces the first.
	 */
	private Map<String, Cluster> clusterList = new HashMap<String, Cluster>();
	private List<Subscribe> subscribeList = new ArrayList<Subscribe>();
	private Persistence persistence = new Persistence();
	private MfProperties properties = new MfProperties();

	public String getCenterName() {
		return centerName;
	}

	public void setCenterName(String centerName) {
		this.centerName = centerName;
	}

	public String getConsumerType() {
		return consumerType;
	}

	public void setConsumerType(String consumerType) {
		this.consumerType = consumerType;
	}

	public String getWarmUpClass() {
		return warmUpClass;
	}

	public void setWarmUpClass(String warmUpClass) {
		this.warmUpClass = warmUpClass;
	}

	public boolean isLog4x() {
		return log4x;
	}

	public void setLog4x(boolean log4x) {
		this.log4x = log4x;
	}

	public Destinations getDestinations() {
		return destinations;
	}

	public String getCluster(String destinationName) {
		// Returns null for a destination that was never registered and for one registered without
		// a cluster attribute.
		return destinationClusterMap.get(destinationName);
	}

	public void setCluster(String destinationName, String clusterNames) {
		destinationClusterMap.put(destinationName, clusterNames);
	}

	public Map<String, Cluster> getClusterList() {
		return clusterList;
	}

	public List<Subscribe> getSubscribeList() {
		return subscribeList;
	}

	public Persistence getPersistence() {
		return persistence;
	}

	public MfProperties getProperties() {
		return properties;
	}
}
