/*
 * Consumes a RocketMQ topic through a scheduled pull service. The constructor strips the last
 * underscore suffix from the queue name to get the topic. addListener names the group from center,
 * cluster and topic, and picks clustering mode for Queue destinations and broadcasting otherwise.
 * It then applies the PULLCONSUMER parameters, registers a callback that pulls batches per message
 * queue, pushes each message and advances the stored offset, and starts the service. A static map
 * records started groups so that a second listener does not start the same group again.
 */
package com.ai.aif.msgframe.consumer.facade.impl;

import com.ai.aif.msgframe.common.bean.cfg.Destination;
import com.ai.aif.msgframe.common.bean.cfg.Queue;
import com.ai.aif.msgframe.common.bean.cfg.RqClientParamParser;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.util.MessageCovertUtil;
import com.ai.aif.msgframe.common.util.RocketMqUtil;
import com.alibaba.rocketmq.client.consumer.MQPullConsumer;
import com.alibaba.rocketmq.client.consumer.MQPullConsumerScheduleService;
import com.alibaba.rocketmq.client.consumer.PullResult;
import com.alibaba.rocketmq.client.consumer.PullTaskCallback;
import com.alibaba.rocketmq.client.consumer.PullTaskContext;
import com.alibaba.rocketmq.client.exception.MQClientException;
import com.alibaba.rocketmq.common.MixAll;
import com.alibaba.rocketmq.common.message.MessageExt;
import com.alibaba.rocketmq.common.message.MessageQueue;
import com.alibaba.rocketmq.common.protocol.heartbeat.MessageModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RocketmqConsumerPullListener extends AbstractConsumerListener {


	private static final Logger log = LoggerFactory.getLogger(RocketmqConsumerPullListener.class);

	// 规则订阅列表
	private static Map<String, String> ruleSubMap = new HashMap<String, String>();

	// 普通消费者
	private MQPullConsumerScheduleService scheduleService;

	public RocketmqConsumerPullListener(String clusterName,Destination destination,String realQueueName,String url) throws MQClientException, MsgFrameClientException {
		super(clusterName,destination,realQueueName,url);
		// For example, "orders_2" gives the topic "orders". A name with no underscore makes
		// substring throw.
		this.realQueueName = realQueueName.substring(0,realQueueName.lastIndexOf("_"));
	}

	/**
	 * 添加订阅监听
	 * 
	 * @throws MsgFrameClientException 
	 * 
	 */

	@Override
	protected void addListener() throws Exception {
		String centerName = destination.getParent().getParentCfg()
				.getCenterName();
		// 生成consumerGroup
		String groupName = centerName + "_" + clusterName + "_" + realQueueName;
		// The static map stops a group that another listener already started from being started
		// again. The field check below stops this instance from starting twice.
		if (ruleSubMap.get(groupName)!= null) {
			return;
		}
		if (scheduleService != null) {
			return;
		}
		scheduleService = new MQPullConsumerScheduleService(groupName);
		// 广播模式：topic,发布订阅；队列，集群模式：queue
		if (destination instanceof Queue) {
			log.info("订阅主题:" + realQueueName
					+ "的消费模式为：queue,groupName:" + groupName);
			scheduleService.setMessageModel(MessageModel.CLUSTERING);
		} else {
			log.info("订阅主题:" + realQueueName
					+ "的消费模式为：topic,groupName:" + groupName);
			scheduleService.setMessageModel(MessageModel.BROADCASTING);
		}
		// 设置nameServer地址
		scheduleService.getDefaultMQPullConsumer().setNamesrvAddr(url);
		scheduleService.getDefaultMQPullConsumer().setInstanceName(
				"p"+centerName + realQueueName+System.currentTimeMillis());
		try{
		Map<String,String> consumerMap = RqClientParamParser.allParamMap.get("PULLCONSUMER");
		RocketMqUtil.map2Object(consumerMap, scheduleService.getDefaultMQPullConsumer());
		// pullThreadNums must be present in the PULLCONSUMER map. A missing map, or a missing or
		// non-numeric value, lands in the catch and is rethrown as a client exception.
		scheduleService.setPullThreadNums(Integer.parseInt(consumerMap.get("pullThreadNums")));
		}catch(Exception e1){
			log.error("加载rocketmq消费者失败！",e1);
			throw new MsgFrameClientException("消费者参数设置异常：", e1);
		}
		scheduleService.registerPullTaskCallback(realQueueName,
				new PullTaskCallback() {
					@Override
					public void doPullTask(MessageQueue mq,
							PullTaskContext context) {
						MQPullConsumer consumer = context.getPullConsumer();
						try {
							// 获取消费进度
							long offset = consumer
									.fetchConsumeOffset(mq, false);
							// A negative offset means none is known yet, so pulling starts from 0.
							if (offset < 0)
								offset = 0;
							PullResult pullResult = consumer.pull(mq, "*",
									offset, 128);
							List<MessageExt> list = pullResult.getMsgFoundList();
							if (list != null) {
								for (MessageExt msg : list) {
									try {
										long processtime = System
												.currentTimeMillis();

										log.info("获取消费的消息msgId(key):"+msg.getKeys()+",msgId:"+ msg.getMsgId() + ",处理时间："
												+ processtime);
										pushMessage(MessageCovertUtil
												.CovertToBean(msg));
										log.info("获取消费的消息msgId(key):"+msg.getKeys()+"消费消息耗时:"
												+ (System.currentTimeMillis() - processtime));
									} catch (Exception e) {
										log.error("处理消息异常！", e);
										// 消费进度停在失败的消息，下次拉取时重新消费
										consumer.updateConsumeOffset(mq, msg.getQueueOffset());
										return;
									}
								}
							}
							// 根据拉取状态修正消费进度
							switch (pullResult.getPullStatus()) {
							case FOUND:
								break;
							case NO_NEW_MSG:
							case OFFSET_ILLEGAL:
								// For example, offset 0 when the queue minimum is 500 falls
								// outside the range, so the offset is replaced with the next begin
								// offset returned by the pull.
								if (offset < pullResult.getMinOffset()
										|| offset > pullResult.getMaxOffset()) {
									consumer.updateConsumeOffset(mq,
											pullResult.getNextBeginOffset());
								}
								break;
							}
							// Every status, FOUND included, ends by storing the next begin offset,
							// so a batch whose messages were all pushed is not pulled again.
							consumer.updateConsumeOffset(mq,
									pullResult.getNextBeginOffset());
							// 设置再过200ms后重新拉取
							context.setPullNextDelayTimeMillis(200);
						} catch (Exception e) {
							e.printStackTrace();
							log.error("处理消息异常！", e);
						}
					}
				});

		log.info("启动消费者拉消息服务，消费的主题为："+realQueueName+",queuenumers:"+destination.getParent().getNumber());
		scheduleService.start();
		// 启动成功后才记录已订阅，启动前失败时其他监听可重新创建
		ruleSubMap.put(groupName, "1");
		// This runs after start and creates the topic through the default topic key with the
		// destination's queue count. If it throws, the group is already marked as started.
		scheduleService.getDefaultMQPullConsumer().createTopic(MixAll.DEFAULT_TOPIC, realQueueName, destination.getParent().getNumber());
	}

	@Override
	protected void removeListener() throws Exception {
		if (isHasNoSubscriber()) {
			destroyListener(false);
		}
	}

	@Override
	protected void destroyListener(boolean completelyDestroyFlag)
			throws Exception {
		if (scheduleService != null) {
			scheduleService.shutdown();
			scheduleService = null;
			// This rebuilds the same center, cluster and topic key used in addListener, so another
			// listener can start the group afterwards.
			ruleSubMap.remove(destination.getParent().getParentCfg().getCenterName() + "_" + clusterName + "_" + realQueueName);
		}
	}
}
