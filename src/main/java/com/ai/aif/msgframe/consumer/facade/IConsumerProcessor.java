/*
 * Callback contract for consumed messages; listeners call process once for each delivered message.
 */
package com.ai.aif.msgframe.consumer.facade;

import com.ai.aif.msgframe.common.message.MsgFMessage;

import java.io.Serializable;

public interface IConsumerProcessor {
	
	//need transaction if need
	public void process(MsgFMessage msg)throws Exception;
	
	public Serializable processNeedReturn(MsgFMessage msg);
}
