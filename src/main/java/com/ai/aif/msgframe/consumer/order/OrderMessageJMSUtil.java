/*
 * Keeps sequence messages that arrive before their turn in an ActiveMQ queue and runs ordered
 * processing on a small thread pool. The static initializer reads the broker address from
 * order_message_db.xml and opens one shared connection, session and queue named OrderMessageQueue.
 * setMessage starts a chain at once for a first message and otherwise stores the message tagged
 * with its orderMsgId. OrderMessageTask later calls findMessage for the next id and processMessage
 * to run it.
 */
package com.ai.aif.msgframe.consumer.order;

import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.util.MessageCovertUtil;
import com.ai.aif.msgframe.common.util.ResourceUtil;
import com.ai.aif.msgframe.consumer.facade.IConsumerProcessor;

import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 有序消息客户端JMS，负责存取数据及其他相关操作
 *
 */
public class OrderMessageJMSUtil
{
    private static final Logger LOG = LoggerFactory.getLogger(OrderMessageJMSUtil.class);
    
    /**
     * Three worker threads: at most three order tasks run or wait at once, and each task blocked
     * in findMessage holds one of them.
     */
    private static final ExecutorService ORDER_TASK_THREADPOOL = Executors.newFixedThreadPool(3);
    
    private static Connection connection;
    
    private static Session session;
    
    private static Queue orderQueue;
    
    static
    {
        // Errors below are only logged. The class still loads, and connection, session and
        // orderQueue may stay null.
        String address = null;
        try
        {
            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            // 禁止解析外部实体
            builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            builderFactory.setExpandEntityReferences(false);
            InputStream is = ResourceUtil.parseToInputstream("order_message_db.xml");
            DocumentBuilder builder = builderFactory.newDocumentBuilder();
            Document document = builder.parse(is);
            is.close();
            Element rootElement = document.getDocumentElement();
            // Takes the text of the first address element; if there is none, item(0) returns null
            // and the resulting NullPointerException is caught below, leaving address null.
            address = rootElement.getElementsByTagName("address").item(0).getTextContent();
        }
        catch (Exception e1)
        {
            LOG.error("顺序消息客户端初始化失败", e1);
        }
        
        // 初始化JMS用于保存消息
        ConnectionFactory connectionFactory = new ActiveMQConnectionFactory(ActiveMQConnection.DEFAULT_USER,
                ActiveMQConnection.DEFAULT_PASSWORD, address);
        try
        {
            connection = connectionFactory.createConnection();
            // The connection is started so that consumers created later in findMessage actually
            // receive messages.
            connection.start();
            session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            orderQueue = session.createQueue("OrderMessageQueue");
        }
        catch (Exception e)
        {
            LOG.error("顺序消息客户端初始化失败", e);
        }
        
    }
    
    /**
     * 用于解析XML获取地址
     * @param args
     */
    public static void main(String[] args)
    {
        // Creating an instance triggers the static initializer, which parses the XML and connects.
        new OrderMessageJMSUtil();
    }

    /**
     * 根据orderMsgId查询相应的消息记录
     * 
     * @param orderMsgId 顺序消息ID
     * @return 消息记录
     */
    public static MsgFMessage findMessage(String orderMsgId)
    {
        MsgFMessage msgfMessage = null;
        
        // 每次查找使用自己的会话，JMS会话不能由多个线程同时使用；关闭会话时其消费者一并关闭
        try (Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE))
        {
            // 选择器中的单引号需转义
            MessageConsumer consumer = session.createConsumer(orderQueue,
                    "orderMsgId='" + String.valueOf(orderMsgId).replace("'", "''") + "'");
            // Blocks for up to 100000 ms (100 s) waiting for a matching message and returns null
            // after the timeout.
            Message message = consumer.receive(100000);
            if (message != null)
            {
                msgfMessage = MessageCovertUtil.transMessage(message);
            }
            consumer.close();
        }
        catch (JMSException e)
        {
            // JMS errors are only printed, and the method then returns null, which
            // OrderMessageTask treats the same as "not stored yet".
            e.printStackTrace();
        }
        
        return msgfMessage;
    }
    
    /**
     * 执行行消息处理的相关操作
     * 
     * @param msgfMessage 消息
     * @param consumerProcessor 处理类
     */
    public static void processMessage(MsgFMessage msgfMessage, IConsumerProcessor consumerProcessor)
    {
        // Runs asynchronously; each task submits the next step of its chain itself.
        ORDER_TASK_THREADPOOL.execute(new OrderMessageTask(consumerProcessor, msgfMessage));
    }
    
    /**
     * 保存消息至JMS
     * 
     * @param msgfMessage 消息
     * @param consumerProcessor 处理类
     */
    public static synchronized void setMessage(MsgFMessage msgfMessage, IConsumerProcessor consumerProcessor) throws Exception
    {
        // 静态会话只在此方法中使用，方法同步后同一时刻只有一个线程使用它
        // 如果是首条消息，则直接启动
        if (msgfMessage.isStart())
        {
            // A first message bypasses the queue and starts its chain immediately.
            processMessage(msgfMessage, consumerProcessor);
        }
        else
        {
            MessageProducer producer = session.createProducer(orderQueue);
            Message message = MessageCovertUtil.transMessage(msgfMessage);
            // This string property is what the selector in findMessage matches, e.g. id a'b is
            // stored as a'b and searched with orderMsgId='a''b'.
            message.setStringProperty("orderMsgId", msgfMessage.getOrderMsgId());
            producer.send(message);
            producer.close();
        }
    }
}
