/*
 * Polls one JMS consumer in a loop until its volatile exit flag is set, converting each message
 * and pushing it to the pull listener.
 */
package com.ai.aif.msgframe.consumer.facade.impl;

import com.ai.aif.msgframe.common.util.MessageCovertUtil;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PullMessageTask implements Runnable{

		private static final Logger LOG = LoggerFactory.getLogger(PullMessageTask.class); 
	 	private MessageConsumer consumer;
		private ActivemqConsumerPullListener listener;
		
		public volatile boolean exit = false;
		
	 	public PullMessageTask(MessageConsumer consumer,ActivemqConsumerPullListener listener){
	 		this.consumer = consumer;
	 		this.listener = listener;
	 	}
	 	
	 	public void run(){
	 			while(!exit){
	 				try {
 						// The ten-second timeout limits how long a stop request waits to take
 						// effect. A null result is skipped.
 						Message message = consumer.receive(10000);
 						if(null!=message){
 							listener.pushMessage(MessageCovertUtil.transMessage(message));
 						}
					} catch (Exception e){
						// On a transacted session, a failure rolls the session back so the broker
						// can redeliver. Errors from the rollback itself are swallowed.
						if (listener.transaction) {
							try {
								listener.session.rollback();
							}catch (JMSException e1) {
							}
						}
						LOG.error("消息订阅发生异常，异常原因：", e);
					}
	 			}
	 	}
}
