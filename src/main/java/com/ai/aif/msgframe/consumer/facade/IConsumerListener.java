package com.ai.aif.msgframe.consumer.facade;

import com.ai.aif.msgframe.common.bean.cfg.Subscribe;

/**
 * A consumer bound to one real queue or topic. Processors are registered under a subscribe code,
 * and destroy releases the listener.
 */
public interface IConsumerListener {

	/**
	 * get SubscribeCode
	 * 
	 * @return
	 */
	public String getSubscribeCode();

	/**
	 * add consume process
	 * 
	 * @param subscribeCode
	 *            determine unique
	 * @param icp
	 * @throws Exception
	 */
	public void addMonitor(String subscribeCode, IConsumerProcessor icp)
			throws Exception;

	/**
	 * add consume process
	 * 
	 * @param subscribeCode
	 *            determine unique
	 * @param icp
	 * @param scribe
	 *            use for attributes selection
	 * @throws Exception
	 */
	public void addMonitor(String subscribeCode, IConsumerProcessor icp,
			Subscribe scribe) throws Exception;

	/**
	 * remove by SubscribeCode
	 * 
	 * @param subscribeCode
	 * @throws Exception
	 */
	public void removeMonitor(String subscribeCode) throws Exception;

	/**
	 * close this listener
	 * 
	 * @throws Exception
	 */
	public void destroy() throws Exception;

	/**
	 * get real queue name
	 * 
	 * @return
	 * @throws Exception
	 */
	public String getRealQueueName() throws Exception;

}
