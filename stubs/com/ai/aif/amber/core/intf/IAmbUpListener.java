package com.ai.aif.amber.core.intf;

import java.io.InputStream;

/**
 * 替身（stand-in）：配置中心变更回调接口，配置变更时配置中心以新内容调用 reload
 */
public interface IAmbUpListener {
	void reload(InputStream inputstream);
}
