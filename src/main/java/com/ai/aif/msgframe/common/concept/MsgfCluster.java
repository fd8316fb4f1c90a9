/*
 * Wraps one MsgfResourcePool, created with the instance and returned by getResourcePool.
 */
package com.ai.aif.msgframe.common.concept;

import com.ai.aif.msgframe.common.bean.cfg.Cluster;

/**
 * 运行期集群：配置的集群对应的 activemq 连接池
 */
public class MsgfCluster {

	private MsgfResourcePool resourcePool = new MsgfResourcePool();

	public MsgfCluster(Cluster cluster) {
	}

	public MsgfResourcePool getResourcePool() {
		return resourcePool;
	}
}
