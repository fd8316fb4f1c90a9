/*
 * Hook with one method that may fail with MsgFrameClientException.
 */
package com.ai.aif.msgframe.common.interfaces;

import com.ai.aif.msgframe.common.exception.MsgFrameClientException;

/**
 * 预热接口，配置的 warmUpClass 在订阅启动前执行
 */
public interface IWarmUpper {

	public void warmup() throws MsgFrameClientException;
}
