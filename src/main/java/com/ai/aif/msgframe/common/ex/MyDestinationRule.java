/*
 * Builds queue names from a per-destination tag list in a properties file whose path comes from a
 * system property. The rules are loaded when the class is initialised and can be loaded again with
 * initConfig. For each non-blank tag, one name is produced per index below the parent's number.
 */
package com.ai.aif.msgframe.common.ex;

import com.ai.aif.msgframe.common.bean.cfg.Destination;
import com.ai.aif.msgframe.common.util.ResourceUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 按标签分队列的目的地规则。规则文件（系统属性 msgframe.destinationRule.path 指定）每行为
 * 目的地名=标签1,标签2，生成的队列名为 目的地名 + "_" + 标签 + "_" + 序号
 */
public class MyDestinationRule implements IDestinationRule {

	private final static Logger log = LoggerFactory.getLogger(MyDestinationRule.class);

	/**
	 * Replaced as a whole on each successful load and never merged, so keys dropped from the file
	 * disappear.
	 */
	private static Properties rules = new Properties();

	static {
		// Runs once per class load; without the system property, the rules stay empty and every
		// destination maps to an empty list.
		initConfig();
	}

	/**
	 * （重新）读取规则文件，读取失败时保留原规则
	 */
	public static void initConfig() {
		// A missing or blank property returns immediately and leaves the current rules in place.
		String path = System.getProperty("msgframe.destinationRule.path");
		if (null == path || path.trim().length() == 0) {
			return;
		}
		try (InputStream is = ResourceUtil.parseToInputstream(path.trim())) {
			Properties reload = new Properties();
			reload.load(is);
			// Assigned only after load succeeds, so a missing or malformed file leaves the
			// previous rules active.
			rules = reload;
			log.info("加载目的地规则文件成功：" + path);
		} catch (Exception e) {
			log.error("加载目的地规则文件失败：" + path, e);
		}
	}

	@Override
	public List<String> makeDestinations(Destination destination) {
		List<String> names = new ArrayList<String>();
		// An unlisted destination yields "", which splits to one blank tag that is skipped. With
		// "ORDER=A, B" and number 2, the names are ORDER_A_0, ORDER_A_1, ORDER_B_0, ORDER_B_1.
		for (String tag : rules.getProperty(destination.getName(), "").split(",")) {
			if (tag.trim().length() > 0) {
				for (int i = 0; i < destination.getParent().getNumber(); i++) {
					names.add(destination.getName() + "_" + tag.trim() + "_" + i);
				}
			}
		}
		return names;
	}
}
