/*
 * Subscribes a RocketMQ push consumer to a topic and passes each received message, converted to
 * the framework bean, to pushMessage. addListener builds, configures and starts one consumer per
 * center, cluster and topic key, and records that key in the static ruleSubMap shared by all
 * instances. destroyListener shuts the consumer down and clears the key, so a later addListener
 * can start a new one. Ordered destinations get an orderly listener that suspends the queue when a
 * message fails; other destinations get a concurrent listener that asks for redelivery.
 * removeListener tears the consumer down only once no subscriber remains.
 */
package com.ai.aif.msgframe.consumer.facade.impl;

import com.ai.aif.msgframe.common.bean.cfg.Destination;
import com.ai.aif.msgframe.common.bean.cfg.Queue;
import com.ai.aif.msgframe.common.bean.cfg.RqClientParamParser;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.util.MessageCovertUtil;
import com.ai.aif.msgframe.common.util.RocketMqUtil;
import com.alibaba.rocketmq.client.consumer.DefaultMQPushConsumer;
import com.alibaba.rocketmq.client.consumer.listener.ConsumeConcurrentlyContext;
import com.alibaba.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import com.alibaba.rocketmq.client.consumer.listener.ConsumeOrderlyContext;
import com.alibaba.rocketmq.client.consumer.listener.ConsumeOrderlyStatus;
import com.alibaba.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import com.alibaba.rocketmq.client.consumer.listener.MessageListenerOrderly;
import com.alibaba.rocketmq.client.exception.MQClientException;
import com.alibaba.rocketmq.common.MixAll;
import com.alibaba.rocketmq.common.message.MessageExt;
import com.alibaba.rocketmq.common.protocol.heartbeat.MessageModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * rocketmq推送消费监听
 * 
 */
public class RocketmqConsumerPushListener extends AbstractConsumerListener
{
    private static final Logger log = LoggerFactory.getLogger(RocketmqConsumerPushListener.class);
    
    /**
     * Static, so it spans every listener instance: the key is centerName + clusterName + topic
     * name, and the value is "1" once a consumer for that key has started. The synchronized
     * methods below lock each instance separately, not this map.
     */
    private static Map<String, String> ruleSubMap = new HashMap<String, String>();
    
    // 本监听启动的推送消费者，同一主题的其他队列号监听为空
    private DefaultMQPushConsumer consumer;
    
    public RocketmqConsumerPushListener(String clusterName, Destination destination, String realQueueName,
            String url) throws MQClientException, MsgFrameClientException
    {
        super(clusterName, destination, realQueueName, url);
        // Drops the last underscore and everything after it to get the topic name, e.g.
        // "ORDER_TOPIC_3" becomes "ORDER_TOPIC", so queue listeners of one topic share one key. A
        // name with no underscore makes substring(0, -1) throw StringIndexOutOfBoundsException.
        this.realQueueName = realQueueName.substring(0, realQueueName.lastIndexOf("_"));
    }

    @Override
    protected synchronized void addListener() throws Exception
    {
        String centerName = destination.getParent().getParentCfg().getCenterName();
        // The key is marked once the consumer has started, so a setup that throws is tried again
        // by the next call for the same key.
        if (ruleSubMap.get(centerName + clusterName + realQueueName) != null)
        {
            return;
        }
        
        String type = null;
        
        // Queue destinations are load-balanced across the consumer group (clustering); any other
        // destination type makes every consumer instance receive each message (broadcasting).
        if (destination instanceof Queue)
        {
            type = "clustering";
        }
        else {
            type = "broadcasting";
        }
        
        // For example, topic "ORDER", cluster "c1" and center "crm" give the group "ORDER_c1_crm";
        // consumers in the same group share the clustering load.
        String consumerGroup = realQueueName + "_" + clusterName + "_" + centerName;
        consumer = new DefaultMQPushConsumer(consumerGroup);
        try
        {
            // The "PUSHCONSUMER" parameters are applied before the settings below, so the message
            // model, name server and instance name set afterwards take effect over them.
            Map<String, String> consumerMap = RqClientParamParser.allParamMap.get("PUSHCONSUMER");
            RocketMqUtil.map2Object(consumerMap, consumer);
        }
        catch (Exception e1)
        {
            log.error("加载rocketmq消费者失败！", e1);
            throw new MsgFrameClientException("消费者参数设置异常：", e1);
        }
        log.info("订阅主题:" + realQueueName + "的消费模式为：" + type + ",groupName:" + consumerGroup);
        if ("broadcasting".equals(type))
        {
            consumer.setMessageModel(MessageModel.BROADCASTING);
        }
        else
        {
            consumer.setMessageModel(MessageModel.CLUSTERING);
        }

        consumer.setNamesrvAddr(url);
        // The millisecond timestamp keeps instance names apart for consumers started for the same
        // center and topic, e.g. after a destroy and restart.
        consumer.setInstanceName(centerName + realQueueName + System.currentTimeMillis());
        
        log.info("consumerGroup:" + consumerGroup + ",InstanceName:" + consumer.getInstanceName() + ",message model:" + consumer.getMessageModel());
        // Subscribes to every tag of the topic.
        consumer.subscribe(realQueueName, "*"); // tag
        
        if (destination.isOrder())
        {
            
            consumer.registerMessageListener(new MessageListenerOrderly()
            {
                public ConsumeOrderlyStatus consumeMessage(List<MessageExt> msgs,
                        ConsumeOrderlyContext context)
                {
                    // Progress is committed only by the COMMIT returned after the whole list
                    // succeeds; returning on the first failure leaves that message and the ones
                    // after it to be consumed again after the pause, which keeps their order.
                    context.setAutoCommit(false);
                    MessageExt msg = null;
                    for (int i = 0; i < msgs.size(); i++)
                    {
                        msg = msgs.get(i);
                        try
                        {
                            long processtime = System.currentTimeMillis();
                            log.info("获取消费的消息msgId(key):" + msg.getKeys() + ",msgId:" + msg.getMsgId() + ",处理时间：" + processtime);
                            pushMessage(MessageCovertUtil.CovertToBean(msg));
                            log.info("获取消费的消息msgId(key):" + msg.getKeys() + "消费消息耗时:" + (System.currentTimeMillis() - processtime));
                        }
                        catch (Exception e)
                        {
                            log.error("处理消费数据异常！", e);
                            // 暂停当前队列，稍后重新消费失败的消息
                            return ConsumeOrderlyStatus.SUSPEND_CURRENT_QUEUE_A_MOMENT;
                        }
                    }

                    // 已关闭自动提交，提交消费进度
                    return ConsumeOrderlyStatus.COMMIT;
                }
            });
        }
        else
        {
            // Messages go to pushMessage one by one; the first exception stops the loop, and the
            // returned status applies to the whole list, so messages already processed in the same
            // list can be delivered again.
            consumer.registerMessageListener(new MessageListenerConcurrently()
            {
                public ConsumeConcurrentlyStatus consumeMessage(List<MessageExt> msgs,
                        ConsumeConcurrentlyContext context)
                {
                    MessageExt msg = null;
                    for (int i = 0; i < msgs.size(); i++)
                    {
                        msg = msgs.get(i);
                        try
                        {
                            long processtime = System.currentTimeMillis();
                            log.info("获取消费的消息msgId(key):" + msg.getKeys() + ",msgId:" + msg.getMsgId() + ",处理时间：" + processtime);
                            pushMessage(MessageCovertUtil.CovertToBean(msg));
                            log.info("获取消费的消息msgId(key):" + msg.getKeys() + "消费消息耗时:" + (System.currentTimeMillis() - processtime));
                        }
                        catch (Exception e)
                        {
                            log.error("处理消费数据异常！", e);
                            // 失败的消息稍后重新投递
                            return ConsumeConcurrentlyStatus.RECONSUME_LATER;
                        }
                    }
                    return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
                }
            });
        }
        consumer.start();
        ruleSubMap.put(centerName + clusterName + realQueueName, "1");
        
        log.info("创建topic:" + realQueueName);
        // Asks the broker to create the topic from the default topic, with
        // destination.getParent().getNumber() as its queue count. This runs after the key is
        // recorded, so if it throws, the key stays set and later addListener calls return early.
        consumer.createTopic(MixAll.DEFAULT_TOPIC, realQueueName, destination.getParent().getNumber());
        log.info("Consumer Started,consumer group:" + consumerGroup + ",realQueueName:" + realQueueName
                + ",tag:" + tag);
    }

    @Override
    protected synchronized void destroyListener(boolean completelyDestroyFlag) throws Exception
    {
        // Only the instance that started the consumer holds a non-null one, so only that instance
        // shuts it down and clears the shared key; other instances for the same topic do nothing
        // here. completelyDestroyFlag is not read.
        if (consumer != null)
        {
            consumer.shutdown();
            consumer = null;
            ruleSubMap.remove(destination.getParent().getParentCfg().getCenterName() + clusterName + realQueueName);
        }
    }


    @Override
    public void removeListener() throws Exception
    {
        // While the parent class reports subscribers, the consumer keeps running.
        if (isHasNoSubscriber())
        {
            destroyListener(false);
        }
    }

}
