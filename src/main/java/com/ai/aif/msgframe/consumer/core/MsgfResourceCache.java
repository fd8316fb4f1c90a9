/*
 * Keeps the process-wide parsed messaging configuration together with two lookup tables derived
 * from it: cluster objects by cluster name and routing-rule instances by destination name.
 * initConfig parses the configuration, either from a remote configuration source or from a named
 * file, and then initConfigAfter rebuilds both tables from the new config. The getters read
 * whichever tables were most recently swapped in. reloadConfig reparses from a stream and, only on
 * success, also reinitialises MyDestinationRule.
 */
package com.ai.aif.msgframe.consumer.core;

import com.ai.aif.amber.core.AmberListener;
import com.ai.aif.amber.core.GetFilesPathValue;
import com.ai.aif.msgframe.common.amber.AmberUtil;
import com.ai.aif.msgframe.common.bean.cfg.Cluster;
import com.ai.aif.msgframe.common.bean.cfg.Destination;
import com.ai.aif.msgframe.common.bean.cfg.MfConfig;
import com.ai.aif.msgframe.common.bean.parser.MfConfigXmlParser;
import com.ai.aif.msgframe.common.concept.MsgfCluster;
import com.ai.aif.msgframe.common.ex.DefaultDestinationRule;
import com.ai.aif.msgframe.common.ex.IDestinationRule;
import com.ai.aif.msgframe.common.ex.MyDestinationRule;
import com.ai.aif.msgframe.common.exception.ExceptionCodeEnum;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MsgfResourceCache {

	private final static Logger log = LoggerFactory.getLogger(MsgfResourceCache.class);

	// 静态资源区
	
	private MsgfResourceCache() {
	}
	
    /**
     * The current parsed config, replaced on every successful load and read by getConfig and
     * reloadConfig.
     */
    private static MfConfig config;
	
	/**
	 * Replaced as a whole by initConfigAfter rather than edited in place.
	 */
	private static Map<String, MsgfCluster> ALL_CLUSTER_MAP = new HashMap<String, MsgfCluster>();
	
	/**
	 * Maps a destination name to its rule instance; destinations without a ruleClass all share one
	 * default rule object.
	 */
	private static Map<String, IDestinationRule> RULE_CLASS_MAP = new HashMap<String, IDestinationRule>();
	
	public static void initConfig(String fileName) throws MsgFrameClientException {
        try {
    		// Only the exact value "amber" selects the remote path; any other value, or no
    		// property at all, parses the given fileName.
    		String configType = System.getProperty("msgframe.config.type");
            
    		log.info(configType+"方式开始初始化配置文件msgframe-config.xml。。。");
    		
    		if (null != configType && configType.trim().length() > 0
    				&& "amber".equals(configType)) {
    			try {
    				// compareAndSet makes the environment setup run at most once per process, even
    				// when initConfig is called again later.
    				if (AmberUtil.getInitialized().compareAndSet(false, true)) {
    					AmberUtil.initEnvironmentConfig();
    				}
    				// 初始化配置中心
    				AmberListener.getInstance().initRemote();
    				// In this branch the fileName argument is ignored; the path comes from the
    				// msgframe.config.path system property and is read as UTF-8.
    				InputStream is =  GetFilesPathValue.getInstance().getInputStreamConfig(System.getProperty("msgframe.config.path"), "UTF-8");
    				
    				config = new MfConfigXmlParser().initConfigFile(is);
    			} catch(Exception e) {
    				log.error("初始化配置中心远程实例出现异常",e);
    				// This R90004 exception is itself caught by the outer catch and wrapped again
    				// with the generic start-up message.
    				throw new MsgFrameClientException(ExceptionCodeEnum.R90004);
    			}
    		}else {
    			config = new MfConfigXmlParser().initConfigFile(fileName);
    		}
    		
            // Must run after config is assigned, because it reads the cluster list and
            // destinations from the freshly parsed config.
            initConfigAfter();

            log.info("初始化配置文件成功");
        } catch (Exception e) {
        	log.error("msg初始化错误，系统停止运行，错误原因",e);  
        	throw new MsgFrameClientException("msg初始化错误，系统停止运行", e);
        }
	}
	
	/**
	 * Reload path. Any failure is rethrown as R90004, and the previous config is put back.
	 */
	public static void initConfig(InputStream inputstream) throws MsgFrameClientException {
		// Holds the previous config so it can be restored if parsing or table building fails.
		MfConfig PRECONFIG = config;
		try{
			log.info("重载配置文件开始");
	        config = new MfConfigXmlParser().initConfigFile(inputstream);
	        initConfigAfter();
	        log.info("初始化配置文件成功");
		}catch(Exception e) {
		    config = PRECONFIG;
		    throw new MsgFrameClientException(ExceptionCodeEnum.R90004);
		}
	}
	
	private static void initConfigAfter() throws Exception{
		
		// Both tables are built as new maps, so readers keep seeing the old tables until the two
		// assignments at the end of this method.
		Map<String, MsgfCluster> RELOAD_ALL_CLUSTER_MAP = new HashMap<String, MsgfCluster>();
		
		for (Map.Entry<String, Cluster> entry : config.getClusterList()
				.entrySet()) {
			RELOAD_ALL_CLUSTER_MAP.put(entry.getKey(), new MsgfCluster(entry
					.getValue()));
		}
		
		Map<String, IDestinationRule> RELOAD_RULE_CLASS_MAP = new HashMap<String, IDestinationRule>();
        // A single default rule instance is created per rebuild and shared by every destination
        // that has no ruleClass.
        DefaultDestinationRule rule = new DefaultDestinationRule();
		for (Destination destination : config.getDestinations().getDestination()){
			// A null ruleClass, or one that is blank after trimming, falls back to the shared
			// default rule.
			if(null == destination.getRuleClass() || "".equals(destination.getRuleClass().trim())){    
				RELOAD_RULE_CLASS_MAP.put(destination.getName(), rule);
			}else{
				// Instantiates the named class through its no-arg constructor; a missing class or
				// a failed cast throws before the swap, so the old tables stay in place.
				RELOAD_RULE_CLASS_MAP.put(destination.getName(), (IDestinationRule)Class.forName(destination.getRuleClass()).newInstance());
			}
		}
		ALL_CLUSTER_MAP = RELOAD_ALL_CLUSTER_MAP;
		RULE_CLASS_MAP = RELOAD_RULE_CLASS_MAP;
	}

	/**
	 * Returns null for a destination name that was not in the last loaded config.
	 */
	public static IDestinationRule getRuleClassInstance(String destinationName) {

		return RULE_CLASS_MAP.get(destinationName);
	}
		
	public static MsgfCluster getCluster(String name) {
		return ALL_CLUSTER_MAP.get(name);
	}
	
	/**
	 * A null or blank fileName skips loading and returns the current config, which is still null
	 * if nothing has been loaded yet.
	 */
	public static MfConfig getConfig(String fileName) throws MsgFrameClientException {
		if (null != fileName && fileName.trim().length() > 0) {
			initConfig(fileName);
		}
		return config;
	}
	
	/**
	 * A null stream leaves everything unchanged and simply returns the current config.
	 */
	public static MfConfig reloadConfig(InputStream inputstream) throws Exception {
		if (null != inputstream) {
			initConfig(inputstream);
			// Runs only when initConfig did not throw, so MyDestinationRule is reinitialised only
			// after a successful reload.
			MyDestinationRule.initConfig();
		}
		return config;
	}
	
}
