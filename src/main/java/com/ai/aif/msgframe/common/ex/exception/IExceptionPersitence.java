/*
 * Callback that receives a failed message together with its center, destination and the exception
 * raised while handling it.
 */
package com.ai.aif.msgframe.common.ex.exception;

import com.ai.aif.msgframe.common.message.MsgFMessage;

/**
 * 消费异常持久化接口（异常持久化类型为 class 时由配置的实现类处理）
 */
public interface IExceptionPersitence {

	public void processException(MsgFMessage message, String center,
			String destination, Exception e);
}
