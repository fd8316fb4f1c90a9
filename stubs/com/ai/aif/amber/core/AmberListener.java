package com.ai.aif.amber.core;

/**
 * 替身（stand-in）：配置中心监听客户端。这里的“配置中心”就是本地文件系统，
 * 没有远程连接可建立，initRemote 什么也不做；变更回调由调用方（测试）直接调用 reload。
 */
public class AmberListener {

	private static final AmberListener INSTANCE = new AmberListener();

	public static AmberListener getInstance() {
		return INSTANCE;
	}

	public void initRemote() {
	}
}
