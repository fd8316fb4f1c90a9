/*
 * Schedules one delayed reconnect attempt for an ActiveMQ push or pull listener. Each call queues
 * a single ActivemqReconnectPoolTask on a shared five-thread scheduler, to run 5 seconds later.
 */
package com.ai.aif.msgframe.reconnect.pool;

import com.ai.aif.msgframe.consumer.facade.impl.ActivemqConsumerListener;
import com.ai.aif.msgframe.consumer.facade.impl.ActivemqConsumerPullListener;
import com.ai.aif.msgframe.consumer.facade.impl.ActivemqReconnectPoolTask;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * activemq 重连线程池：监听建立失败时延时重连
 */
public class ActivemqReconnectPoolUtils {

	// 重连延时（秒）
	private static final long RECONNECT_DELAY = 5L;

	/**
	 * Static and shared by all listeners; the default thread factory creates non-daemon threads.
	 */
	private static final ScheduledExecutorService RECONNECT_THREADPOOL = Executors.newScheduledThreadPool(5);

	/**
	 * The two overloads differ only in listener type; the scheduler runs each task once and does
	 * not repeat it.
	 */
	public static void addReconnectThread(ActivemqConsumerListener listener, String clusterName) {
		RECONNECT_THREADPOOL.schedule(new ActivemqReconnectPoolTask(listener, clusterName), RECONNECT_DELAY, TimeUnit.SECONDS);
	}

	public static void addReconnectThread(ActivemqConsumerPullListener listener, String clusterName) {
		RECONNECT_THREADPOOL.schedule(new ActivemqReconnectPoolTask(listener, clusterName), RECONNECT_DELAY, TimeUnit.SECONDS);
	}
}
