/*
 * Copies the optional classpath file msgframe-amber.properties into JVM system properties, once
 * per process. It holds a single process-wide flag that getInitialized hands out, so every caller
 * sees the same flag. A value already present as a system property, for example one passed with -D
 * at startup, is never overwritten.
 */
package com.ai.aif.msgframe.common.amber;

import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 配置中心环境初始化（每个进程一次）
 */
public class AmberUtil {

	private static final AtomicBoolean INITIALIZED = new AtomicBoolean(false);

	public static AtomicBoolean getInitialized() {
		return INITIALIZED;
	}

	/**
	 * 读取类路径下的配置中心参数文件 msgframe-amber.properties（如有），
	 * 其中尚未设置的项写入系统属性，回调注解中的 {msgframe.config.path} 等键即从系统属性取值
	 */
	public static void initEnvironmentConfig() throws Exception {
		Properties props = new Properties();
		// A missing resource is not an error: the method returns with nothing set.
		try (InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream("msgframe-amber.properties")) {
			if (null == is) {
				return;
			}
			props.load(is);
		}
		for (String key : props.stringPropertyNames()) {
			// Only keys that are still unset are written, so the command line or earlier code
			// takes precedence over the file.
			if (null == System.getProperty(key)) {
				System.setProperty(key, props.getProperty(key));
			}
		}
	}
}
