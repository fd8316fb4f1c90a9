/*
 * Loads rocketmq client parameters once, when the class is first used, into a two-level map from
 * section to parameter name to value. The text before the first dot of a key is the section and
 * the rest is the parameter name. Failures are logged and do not propagate, so the map may be
 * empty or only partly filled.
 */
package com.ai.aif.msgframe.common.bean.cfg;

import com.ai.aif.msgframe.common.util.ResourceUtil;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * rocketmq 客户端参数，启动时从类路径 rq-client-param.properties 读取一次。
 * 键为 分段.参数名（如 PUSHCONSUMER.consumeThreadMin），按分段（PUSHCONSUMER、PULLCONSUMER）存放
 */
public class RqClientParamParser {

	private final static Logger log = LoggerFactory.getLogger(RqClientParamParser.class);

	/**
	 * Public and mutable; all of its contents come from the static block.
	 */
	public static Map<String, HashMap<String, String>> allParamMap = new HashMap<String, HashMap<String, String>>();

	static {
		// A missing file makes parseToInputstream throw FileNotFoundException, which the catch
		// below logs, leaving the map empty.
		try (InputStream is = ResourceUtil.parseToInputstream("rq-client-param.properties")) {
			Properties props = new Properties();
			props.load(is);
			for (String key : props.stringPropertyNames()) {
				// Splits at the first dot: "PUSHCONSUMER.consumeThreadMin=20" gives section
				// PUSHCONSUMER and parameter consumeThreadMin with value "20", and "A.b.c" gives
				// section A and parameter "b.c". A key with no dot makes substring throw, which
				// ends the loop and keeps only the keys already read.
				String section = key.substring(0, key.indexOf('.'));
				if (!allParamMap.containsKey(section)) {
					allParamMap.put(section, new HashMap<String, String>());
				}
				allParamMap.get(section).put(key.substring(key.indexOf('.') + 1), props.getProperty(key));
			}
		} catch (Exception e) {
			log.error("加载rocketmq客户端参数文件失败", e);
		}
	}
}
