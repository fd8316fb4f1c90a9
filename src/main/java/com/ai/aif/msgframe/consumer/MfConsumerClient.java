/*
 * Runs a message consumer process: it loads the framework configuration, builds listeners for
 * ActiveMQ, RocketMQ or Kafka clusters, and attaches the processor classes named in the configured
 * subscriptions. The static SUBSCRIBER_MAP, keyed by destination name, is the state shared by
 * setup, subscribe, unsubscribe and reload. main must run first, so that config is set before
 * initConfig and startSubscribe read it. resubscribe later swaps in a new config, builds a fresh
 * map, destroys the old listeners and subscribes again. Command-line arguments, kept in subArgs,
 * narrow which subscriptions start.
 */
package com.ai.aif.msgframe.consumer;

import com.ai.aif.msgframe.common.bean.cfg.Cluster;
import com.ai.aif.msgframe.common.bean.cfg.Destination;
import com.ai.aif.msgframe.common.bean.cfg.MfConfig;
import com.ai.aif.msgframe.common.bean.cfg.Subscribe;
import com.ai.aif.msgframe.common.exception.ExceptionCodeEnum;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.interfaces.IWarmUpper;
import com.ai.aif.msgframe.consumer.core.MsgfResourceCache;
import com.ai.aif.msgframe.consumer.facade.IConsumerListener;
import com.ai.aif.msgframe.consumer.facade.IConsumerProcessor;
import com.ai.aif.msgframe.consumer.facade.impl.ActivemqConsumerListener;
import com.ai.aif.msgframe.consumer.facade.impl.ActivemqConsumerPullListener;
import com.ai.aif.msgframe.consumer.facade.impl.KafkaConsumerListener;
import com.ai.aif.msgframe.consumer.facade.impl.RocketmqConsumerPullListener;
import com.ai.aif.msgframe.consumer.facade.impl.RocketmqConsumerPushListener;
import com.ai.aif.msgframe.persistence.task.AsynContainer;
import com.ai.aif.msgframe.persistence.task.MsgConsumerSendLogTaskImpl;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MfConsumerClient {
    // 消费端日志处理实例
    private final static Logger log = LoggerFactory.getLogger(MfConsumerClient.class);

    // 消息框架信息配置对象
    private static MfConfig config = null;
    // 订阅消息对应的处理方法
    private static Map<String, List<IConsumerListener>> SUBSCRIBER_MAP = new ConcurrentHashMap<String, List<IConsumerListener>>();

    // MfClient实例
    private static MfConsumerClient instance = null;

    // 进程启动参数
    private static String[] subArgs = null;

    /**
     * 初始化目的地、连接池、订阅等信息
     *
     */
    public static void initConfig() {
        // Builds a complete new map and only then replaces SUBSCRIBER_MAP in one assignment. If
        // anything throws first, the old map stays in place, and resubscribe detects this by
        // reference comparison. Requires config to be set.
        try {
            Cluster cluster = null;
            List<IConsumerListener> listenerList = null;

            // 重新装配配置信息
            Map<String, List<IConsumerListener>> RELOAD_SUBSCRIBER_MAP = new ConcurrentHashMap<>();

            // Each destination gets its own list even when none of its clusters yields a listener,
            // so its key is present, possibly with an empty list.
            for (Destination destination : config.getDestinations().getDestination()) {
                listenerList = new ArrayList<IConsumerListener>();
                RELOAD_SUBSCRIBER_MAP.put(destination.getName(), listenerList);
                // The destination's cluster setting is a comma-separated list of names; for
                // example, "c1,c2" builds listeners on both clusters.
                for (String clusterName : config.getCluster(destination.getName())
                        .split(",")) {
                    // A name missing from the cluster list yields null, and the next line then
                    // throws, which aborts the whole rebuild through the outer catch.
                    cluster = config.getClusterList().get(clusterName);

                    // Listeners multiply as URLs × real queue names; for example, 2 URLs and a
                    // rule that yields 3 queue names give 6 listeners for this cluster.
                    for (String url : cluster.getUrlList()) {
                        // Type names are matched case-sensitively. The rule instance registered
                        // for the destination name expands the logical destination into its real
                        // queue names.
                        if ("activemq".equals(cluster.getType())) {
                            // 获得创建队列的人为目的地
                            for (String realQueueName : MsgfResourceCache
                                    .getRuleClassInstance(destination.getName())
                                    .makeDestinations(destination)) {
                                // The consumer type comes from the configuration level above the
                                // destination. "pull" selects the pull listener, and any other
                                // value selects the other listener.
                                if ("pull".equals(destination.getParent().getParentCfg().getConsumerType())) {
                                    listenerList.add(new ActivemqConsumerPullListener(
                                            clusterName, destination, realQueueName, url));
                                } else {
                                    listenerList.add(new ActivemqConsumerListener(
                                            clusterName, destination, realQueueName, url));
                                }
                            }
                        } else if ("rocketmq".equals(cluster.getType())) {
                            // 获得创建队列的人为目的地
                            for (String realQueueName : MsgfResourceCache
                                    .getRuleClassInstance(destination.getName())
                                    .makeDestinations(destination)) {
                                // Same pull/other choice as for ActiveMQ, using the RocketMQ
                                // listener classes.
                                if ("pull".equals(destination.getParent().getParentCfg().getConsumerType())) {
                                    listenerList.add(new RocketmqConsumerPullListener(
                                            clusterName, destination, realQueueName, url));
                                } else {
                                    listenerList.add(new RocketmqConsumerPushListener(
                                            clusterName, destination, realQueueName, url));
                                }
                            }
                        } else if ("kafka".equals(cluster.getType())) {
                            // 获得创建队列的人为目的地
                            for (String realQueueName : MsgfResourceCache
                                    .getRuleClassInstance(destination.getName())
                                    .makeDestinations(destination)) {
                                // Kafka has no pull/other choice; every real queue name gets the
                                // same listener type.
                                listenerList.add(new KafkaConsumerListener(clusterName,
                                        destination, realQueueName, url));
                            }
                        } else {
                            // An unknown type is only logged, and the loop moves on to the next
                            // URL.
                            log.error("消息容器类型配置错误，配置的类型为：" + cluster.getType());
                            log.error("消费者端初始化失败，系统停止运行");
                        }
                    }
                }
            }

            //初始化日志监听对象
            if (config.getPersistence().getLogPersistence().isLogPersistence()) {
                // Created only when log persistence is enabled; each successful rebuild replaces
                // the container reference.
                objAsynContainer = new AsynContainer(
                        5L,
                        20000L,
                        MsgConsumerSendLogTaskImpl.class
                );
            }

            // Swapped last, so that a failure anywhere above leaves subscribers on the old map.
            SUBSCRIBER_MAP = RELOAD_SUBSCRIBER_MAP;
        } catch (Exception e) {
            // Errors are not rethrown; callers can tell the rebuild failed only because the map
            // reference is unchanged.
            log.error("启动消费者异常", e);
        }
    }

    /**
     * 返回MfClient实例
     *
     */
    public static MfConsumerClient getInstance() {
        // Created lazily on first call. All fields of the class are static, so the instance
        // carries no state of its own.
        if (instance == null) {
            instance = new MfConsumerClient();
        }
        return instance;
    }

    /**
     * 订阅方法（特殊订阅已实现的接口）
     * 采用默认的消费模式
     *
     * @param icp
     * @param topicName
     * @param subscribeCode
     * @throws Exception
     */
    public static void subscribe(IConsumerProcessor icp, String topicName, String subscribeCode) throws Exception {
        IConsumerListener listener = null;

        // The topic must already have an entry in the map built by initConfig. The processor is
        // attached to every listener of that topic, across all clusters, URLs and queues.
        Iterator<IConsumerListener> iterator = SUBSCRIBER_MAP.get(topicName).iterator();
        while (iterator.hasNext()) {
            listener = iterator.next();
            try {
                listener.addMonitor(subscribeCode, icp);
            } catch (Exception e) {
                // The first failure stops the loop and is rethrown with the topic name; listeners
                // handled earlier keep the monitor.
                throw new Exception("订阅主题出现异常，主题为:" + topicName, e);
            }
        }
    }

    /**
     * 订阅方法（可以通过标签，目标队列等信息劫持接口数据信息）
     *
     * @param icp
     * @param topicName
     * @param subscribeCode
     * @param scribe
     * @param physicalQueue （物理队列可以不填，不填默认处理某个指标主题下的所有物理队列）
     * @throws Exception
     */
    public static void subscribe(IConsumerProcessor icp, String topicName, String subscribeCode, Subscribe scribe, String... physicalQueue) throws Exception {
        IConsumerListener listener = null;
        // Unlike the overload above, a missing or empty topic is ignored and per-listener failures
        // are only logged.
        if (null != SUBSCRIBER_MAP.get(topicName)
                && !SUBSCRIBER_MAP.get(topicName).isEmpty()) {
            Iterator<IConsumerListener> iterator = SUBSCRIBER_MAP.get(topicName).iterator();
            while (iterator.hasNext()) {
                listener = iterator.next();
                try {
                    /*
                     * 如果定义了物理队列，则只对相关物理队列进行处理，否则处理全部物理队列
                     * */
                    if (null != physicalQueue
                            && physicalQueue.length > 0) {
                        // Matching is exact on the real queue name built by initConfig. For
                        // example, physicalQueue {"q1"} attaches only to listeners named "q1", on
                        // every cluster and URL.
                        if (Arrays.asList(physicalQueue).contains(listener.getRealQueueName())) {
                            listener.addMonitor(subscribeCode, icp, scribe);
                        }
                    } else {
                        listener.addMonitor(subscribeCode, icp, scribe);
                    }
                } catch (Exception e) {
                    log.warn("订阅主题出现异常，主题为:" + topicName, e);
                }
            }
        }
    }

    /**
     * 取消订阅
     *
     * @param topicName
     * @param subscribeCode
     * @throws Exception
     */
    public static void unsubscribe(String topicName, String subscribeCode) throws Exception {
        // The topic must have an entry; the subscribe code is removed from each of its listeners.
        for (IConsumerListener listener : SUBSCRIBER_MAP.get(topicName)) {
            listener.removeMonitor(subscribeCode);
        }
    }

    /**
     * Set by initConfig only when log persistence is enabled; otherwise it stays null or keeps an
     * earlier instance.
     */
    public static AsynContainer objAsynContainer;

    /**
     * Destroys every listener in the given map. Each failure is logged and the rest continue, so
     * one bad connection does not keep the others open.
     */
    public static void destroySubscribe(Map<String, List<IConsumerListener>> PRE_SUBSCRIBER_MAP) throws Exception {
        List<IConsumerListener> listenerList = null;
        IConsumerListener listener = null;
        Iterator<IConsumerListener> iterator = null;

        Iterator<String> subscriber = PRE_SUBSCRIBER_MAP.keySet().iterator();
        while (subscriber.hasNext()) {
            try {
                listenerList = PRE_SUBSCRIBER_MAP.get(subscriber.next());
                iterator = listenerList.iterator();
                while (iterator.hasNext()) {
                    try {
                        listener = iterator.next();
                        listener.destroy();
                    } catch (Exception e) {
                        log.error("An error occurred when msgframe consumer client close previous connection，"
                                + " error message : ", e);
                    }
                }
            } catch (Exception e) {
                log.error("An error occurred when msgframe consumer client close previous connection，"
                        + " error message : ", e);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        // Stored before startSubscribe, which reads it to filter subscriptions.
        subArgs = args;

        // The property is used only if ".xml" appears after its first character (indexOf > 0).
        // "/etc/mf.xml" is used, while ".xml" alone or "mf.properties" falls back to
        // msgframe-config.xml.
        if (null != System.getProperty("msgframe.config.path")
                && System.getProperty("msgframe.config.path").indexOf(".xml") > 0) {
            config = MsgfResourceCache.getConfig(System
                    .getProperty("msgframe.config.path").trim());
        } else {
            config = MsgfResourceCache
                    .getConfig("msgframe-config.xml");
        }

        // Listeners must exist before warm-up and startSubscribe, which attaches processors to
        // them.
        initConfig();

        // 初始化配置预热
        if (null != config.getWarmUpClass()) {
            // Warm-up runs after listeners are built and before any processor is attached. The
            // four listed exception types are logged, and startup continues.
            try {
                IWarmUpper warmUp = (IWarmUpper) Class
                        .forName(config.getWarmUpClass()).newInstance();
                warmUp.warmup();
            } catch (InstantiationException e1) {
                log.error("初始实例化预热类出现异常，请检查预加载类配置是否正确", e1);
            } catch (IllegalAccessException e1) {
                log.error("调用预热方法出现权限异常，请检查预热方法是否是public", e1);
            } catch (ClassNotFoundException e1) {
                log.error("初始化时找不到预加载类，请检查预加载类配置是否正确", e1);
            } catch (MsgFrameClientException e1) {
                log.error("初始化预热类时出现异常，请检查配置是否正确", e1);
            }
        }

        try {
            startSubscribe();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 消费端配置信息重新装载类
    public static void resubscribe(InputStream is) throws Exception {
        try {
            log.info("msgframe consumer client reload configuration file started");
            MfConfig postConfig = null;
            // Kept so that the reload can tell whether initConfig produced a new map, and so that
            // the old listeners can be destroyed afterwards.
            Map<String, List<IConsumerListener>> PRE_SUBSCRIBER_MAP = SUBSCRIBER_MAP;

            // 发现配置文件异常
            try {
                // config is replaced only if parsing succeeds; an unreadable file keeps the old
                // config and is reported as R90004.
                postConfig = MsgfResourceCache.reloadConfig(is);
                config = postConfig;
            } catch (Exception e) {
                throw new MsgFrameClientException(ExceptionCodeEnum.R90004);
            }

            // 初始化配置信息
            initConfig();
            // 新监听未能建立时，保留原有的监听和订阅
            if (SUBSCRIBER_MAP == PRE_SUBSCRIBER_MAP) {
                // The same reference means initConfig failed before its swap, so the old listeners
                // are left open. config, however, already holds the new content.
                throw new MsgFrameClientException(ExceptionCodeEnum.R90004);
            }

            // Old listeners are destroyed only after the new ones are built; startSubscribe then
            // attaches processors to the new map.
            destroySubscribe(PRE_SUBSCRIBER_MAP);

            startSubscribe();
            log.info("msgframe consumer client reload configuration file successfully");
        } catch (Exception e) {
            // Every reload failure ends here and is logged, so the configuration callback sees no
            // exception.
            log.error("An error occurred when msgframe consumer client reload configuration file，"
                    + " error message : ", e);
        }
    }

    private static void startSubscribe() throws Exception {
        IConsumerProcessor icp = null;
        // For each subscription of this center (names compared after trimming), it instantiates
        // implclass and attaches it under the code destination + "_" + implclass.
        List<Subscribe> subscribeList = config.getSubscribeList();

        if (null != subscribeList && subscribeList.size() > 0) {
            Iterator<Subscribe> subIter = subscribeList.iterator();
            Subscribe scribe = null;
            while (subIter.hasNext()) {
                scribe = subIter.next();

                // 根据配置文件，只启动本中心的进程
                if (scribe.getSubscribeCenter().trim()
                        .equals(config.getCenterName().trim())) {
                    try {
                        // With no arguments, every subscription of this center starts. With
                        // arguments, a "*" tag needs its destination among them, and any other tag
                        // needs the tag itself among them.
                        if (null != subArgs && 0 != subArgs.length) {
                            if (Arrays.asList(subArgs).contains(
                                    scribe.getSubDestination())
                                    && scribe.getTag().equals("*")) {
                                icp = (IConsumerProcessor) Class.forName(
                                        scribe.getImplclass()).newInstance();
                                subscribe(icp, scribe.getSubDestination(),
                                        scribe.getSubDestination() + "_"
                                                + scribe.getImplclass(), scribe);
                            } else if (Arrays.asList(subArgs).contains(
                                    scribe.getTag())
                                    && !scribe.getTag().equals("*")) {
                                // For example, args {"T1","-p","q1","q2"} start tag T1
                                // subscriptions only on the real queues q1 and q2; without "-p" as
                                // the second argument, all queues are used.
                                if (subArgs.length > 1
                                        && subArgs[1].equals("-p")) {
                                    String[] physicalQueue = Arrays
                                            .copyOfRange(subArgs, 2,
                                                    subArgs.length);
                                    icp = (IConsumerProcessor) Class.forName(
                                            scribe.getImplclass()).newInstance();
                                    subscribe(icp, scribe.getSubDestination(),
                                            scribe.getSubDestination() + "_"
                                                    + scribe.getImplclass(), scribe,
                                            physicalQueue);
                                } else {
                                    icp = (IConsumerProcessor) Class.forName(
                                            scribe.getImplclass()).newInstance();
                                    subscribe(icp, scribe.getSubDestination(),
                                            scribe.getSubDestination() + "_"
                                                    + scribe.getImplclass(), scribe);
                                }
                            }
                        } else {
                            // 解析实现类并订阅消息
                            icp = (IConsumerProcessor) Class.forName(
                                    scribe.getImplclass()).newInstance();
                            subscribe(icp, scribe.getSubDestination(),
                                    scribe.getSubDestination() + "_"
                                            + scribe.getImplclass(), scribe);
                        }
                    } catch (Exception e) {
                        // A failing subscription is logged, and the next one is still tried.
                        log.error("启动主题订阅进程时出现异常，异常信息为:", e);
                    }
                }
            }

            // Reached whenever the list is non-empty, even if some subscriptions failed; not
            // reached when there are no subscriptions.
            log.error("消费者进程启动成功");
        }
    }
}
