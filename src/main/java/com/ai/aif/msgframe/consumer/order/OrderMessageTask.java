/*
 * Runs one step of an ordered message chain on the order thread pool: it processes the message,
 * then looks up the stored message whose orderMsgId equals this message's next id and submits a
 * task for it. When the successor is not stored yet, the same message is resubmitted with a null
 * msgId. A task with a null msgId only repeats the lookup, so the chain keeps polling until the
 * successor arrives or a message marked as over has been processed.
 */
package com.ai.aif.msgframe.consumer.order;

import com.ai.aif.log4x.Log4xClient;
import com.ai.aif.log4x.message.format.Trace;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.consumer.facade.IConsumerProcessor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 顺序消息处理线程
 *
 */
public class OrderMessageTask implements Runnable
{
    private static final Logger LOG = LoggerFactory.getLogger(OrderMessageTask.class);
    
    private IConsumerProcessor consumerProcessor;
    
    private MsgFMessage msgfMessage;

    /**
     * 初始化顺序消息处理线程
     * 
     * @param consumerProcessor 处理类
     * @param msgfMessage 消息
     */
    public OrderMessageTask(IConsumerProcessor consumerProcessor, MsgFMessage msgfMessage)
    {
        this.consumerProcessor = consumerProcessor;
        this.msgfMessage = msgfMessage;
    }
    
    @Override
    public void run()
    {
        try
        {
            // A null msgId means this message was already processed and this run only retries
            // finding its successor.
            if (msgfMessage.getMsgId() != null)
            {
                String traceContext = msgfMessage.getCurrentTraceContext();
                // 如果traceContext为空，认为不需要重建trace
                if (null != traceContext)
                {
                    // Rebuilds the trace context carried by the message as a sub-trace for this
                    // thread before processing.
                    Log4xClient client = Log4xClient.getInstance();
                    Trace subTrace = client.getTrace();
                    subTrace.transToSubTrace(traceContext);
                    client._saveTrace(subTrace);
                }
                try
                {
                    consumerProcessor.process(msgfMessage);
                }
                catch (Exception e)
                {
                    // 处理失败只记录日志，继续处理后续消息，顺序链不中断
                    LOG.error("顺序消息执行失败", e);
                }
                // 如果这是最后一笔消息则直接跳出
                if (!msgfMessage.isOver())
                {
                    processNextMessage();
                }
                else
                {
                    System.out.println("over");
                }
            }
            else
            {
                // 上次未取到下一条消息，继续查找
                processNextMessage();
            }
        }
        catch (Exception e)
        {
            LOG.error("顺序消息执行失败", e);
        }
    }
    
    /**
     * 处理下一条消息
     */
    private void processNextMessage()
    {
        // Waits up to 100 s inside findMessage; a null result covers both a timeout and a JMS
        // error.
        MsgFMessage nextOrderMsg = OrderMessageJMSUtil.findMessage(msgfMessage.getNextOrderMsgId());
        if (nextOrderMsg != null)
        {
            OrderMessageJMSUtil.processMessage(nextOrderMsg, consumerProcessor);
        }
        else
        {
            // 未找到下一条消息，置空msgId后重新提交，继续等待下一条消息
            msgfMessage.setMsgId(null);
            OrderMessageJMSUtil.processMessage(msgfMessage, consumerProcessor);
        }
    }
}
