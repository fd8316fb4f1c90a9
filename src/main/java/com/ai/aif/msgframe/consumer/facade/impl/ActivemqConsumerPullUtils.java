/*
 * Starts ActiveMQ pull loops on a shared cached thread pool and records each task in a static
 * list, so shutdownMessageThread can later flag all of them to stop.
 */
package com.ai.aif.msgframe.consumer.facade.impl;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.jms.MessageConsumer;

public class ActivemqConsumerPullUtils {

	// 线程池
	private static final ExecutorService PULL_THREADPOOL = Executors.newCachedThreadPool();// 线程池
	private static final List<PullMessageTask> pullMessageTaskList = new LinkedList<PullMessageTask>();
	

	/**
	 * 
	 * 启动消费者线程
	 * @return PullMessageTask
	 */
	public static PullMessageTask pullMessageThread(MessageConsumer consumer,ActivemqConsumerPullListener listener) {
		PullMessageTask pullmessageTask = new PullMessageTask(consumer,listener);
		PULL_THREADPOOL.execute(pullmessageTask);
		pullMessageTaskList.add(pullmessageTask);
		return pullmessageTask;
	}
	
	/**
	 * 
	 * 关闭消费者线程
	 * @return void
	 */
	public static void shutdownMessageThread(){
		for(PullMessageTask pullMessageTask : pullMessageTaskList){
			// This only sets the volatile flag. Each loop exits once its current ten-second
			// receive returns.
			pullMessageTask.exit = true;
		}
	}

	
}
