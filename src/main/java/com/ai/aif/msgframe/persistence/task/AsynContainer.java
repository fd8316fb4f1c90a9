/*
 * Separates producers of beans from a batch task. insert offers beans to a bounded queue. One
 * daemon thread, started in the constructor, waits up to waitSeconds for a first item, drains
 * everything else queued into the same list and hands that list to the single task instance. Beans
 * that do not fit in the queue are dropped and logged.
 */
package com.ai.aif.msgframe.persistence.task;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 异步容器：insert 入队，后台线程每取到数据即整批交给任务类处理
 */
public class AsynContainer {

	private final static Logger log = LoggerFactory.getLogger(AsynContainer.class);

	private final BlockingQueue<Object> queue;

	/**
	 * @param waitSeconds 后台线程每次等待数据的秒数
	 * @param capacity 队列容量，满时丢弃并记录日志
	 * @param taskClass 批处理任务类（IAsynTask）
	 */
	public AsynContainer(final long waitSeconds, long capacity, Class<? extends IAsynTask> taskClass) throws Exception {
		// capacity is cast to int, and LinkedBlockingQueue rejects a capacity that is zero or
		// negative after the cast.
		this.queue = new LinkedBlockingQueue<Object>((int) capacity);
		final IAsynTask task = taskClass.newInstance();
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					try {
						// The timed poll returns null after waitSeconds with nothing queued, and
						// then no batch runs.
						Object first = queue.poll(waitSeconds, TimeUnit.SECONDS);
						if (null != first) {
							List<Object> beans = new ArrayList<Object>();
							beans.add(first);
							// The batch is the first item plus whatever is queued at that moment:
							// with 4 more waiting, the task gets a list of 5.
							queue.drainTo(beans);
							task.execute(beans);
						}
					} catch (Exception e) {
						// A failing batch is only logged; its beans are not retried, and the loop
						// moves on to the next batch.
						log.error("异步容器处理数据异常", e);
					}
				}
			}
		}, "msgframe-asyn-" + taskClass.getSimpleName());
		// As a daemon, this loop does not keep the JVM alive.
		thread.setDaemon(true);
		thread.start();
	}

	public void insert(String key, Object bean) {
		// offer does not block; when the queue is full the bean is lost, and only its key is
		// logged.
		if (!queue.offer(bean)) {
			log.error("异步容器已满，丢弃数据：" + key);
		}
	}
}
