/*
 * Parses msgframe-config.xml with DOM into an MfConfig. The root element supplies the center-level
 * attributes, and the cluster, destinations, queue/topic, subscribe, persistence and property
 * elements are then collected in separate passes. Every attribute goes through attr, so a missing
 * or blank attribute becomes null, and flags parse as false unless they read "true". Elements are
 * found by tag name anywhere below the root, not only as direct children.
 */
package com.ai.aif.msgframe.common.bean.parser;

import com.ai.aif.msgframe.common.bean.cfg.Cluster;
import com.ai.aif.msgframe.common.bean.cfg.Destination;
import com.ai.aif.msgframe.common.bean.cfg.MfConfig;
import com.ai.aif.msgframe.common.bean.cfg.Persistence;
import com.ai.aif.msgframe.common.bean.cfg.Queue;
import com.ai.aif.msgframe.common.bean.cfg.Subscribe;
import com.ai.aif.msgframe.common.bean.cfg.Topic;
import com.ai.aif.msgframe.common.util.ResourceUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * msgframe-config.xml 解析（DOM）
 */
public class MfConfigXmlParser {

	/**
	 * Opens the path through ResourceUtil, on disk first and then on the classpath, and closes the
	 * stream once parsing finishes or fails.
	 */
	public MfConfig initConfigFile(String fileName) throws Exception {
		try (InputStream is = ResourceUtil.parseToInputstream(fileName)) {
			return initConfigFile(is);
		}
	}

	public MfConfig initConfigFile(InputStream is) throws Exception {
		// These settings turn off external general and parameter entities, loading of external
		// DTDs and entity-reference expansion before the document is parsed.
		DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
		// 禁止解析外部实体
		builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		builderFactory.setExpandEntityReferences(false);
		// Reads the whole stream; malformed XML throws from parse and no config is returned.
		Element root = builderFactory.newDocumentBuilder().parse(is).getDocumentElement();

		MfConfig config = new MfConfig();
		config.setCenterName(attr(root, "centerName"));
		config.setConsumerType(attr(root, "consumerType"));
		config.setWarmUpClass(attr(root, "warmUpClass"));
		// Boolean.parseBoolean gives false for null and for anything other than "true" in any
		// case, so a missing log4x attribute means false.
		config.setLog4x(Boolean.parseBoolean(attr(root, "log4x")));

		// Each cluster is stored under its name, so a duplicate name replaces the earlier cluster.
		for (Element e : children(root, "cluster")) {
			Cluster cluster = new Cluster();
			cluster.setName(attr(e, "name"));
			cluster.setType(attr(e, "type"));
			// Because children searches at every depth, a url element anywhere inside this cluster
			// element is included.
			for (Element url : children(e, "url")) {
				cluster.getUrlList().add(url.getTextContent().trim());
			}
			config.getClusterList().put(cluster.getName(), cluster);
		}

		// With several destinations elements, the last one sets the number. An element without a
		// number attribute makes Integer.parseInt(null) throw NumberFormatException and stops
		// parsing.
		for (Element e : children(root, "destinations")) {
			config.getDestinations().setNumber(Integer.parseInt(attr(e, "number")));
		}
		// Queues and topics come back in one list in document order, so the destination list keeps
		// the order in which they were written in the file.
		for (Element e : children(root, "queue", "topic")) {
			Destination destination = "queue".equals(e.getTagName()) ? new Queue() : new Topic();
			destination.setName(attr(e, "name"));
			// All destinations share the config's single Destinations object, and with it one
			// queue count.
			destination.setParent(config.getDestinations());
			destination.setFromCenter(attr(e, "fromCenter"));
			destination.setRuleClass(attr(e, "ruleClass"));
			destination.setOrder(Boolean.parseBoolean(attr(e, "order")));
			// Registered even when the cluster attribute is absent, in which case getCluster later
			// returns null for this name.
			config.setCluster(destination.getName(), attr(e, "cluster"));
			config.getDestinations().getDestination().add(destination);
		}

		for (Element e : children(root, "subscribe")) {
			Subscribe subscribe = new Subscribe();
			subscribe.setSubscribeCenter(attr(e, "subscribeCenter"));
			subscribe.setSubDestination(attr(e, "subDestination"));
			// Leaves the default "*" in place when no tag is configured.
			if (null != attr(e, "tag")) {
				subscribe.setTag(attr(e, "tag"));
			}
			subscribe.setImplclass(attr(e, "implclass"));
			subscribe.setTransaction(Boolean.parseBoolean(attr(e, "transaction")));
			config.getSubscribeList().add(subscribe);
		}

		Persistence persistence = config.getPersistence();
		// Every persistence element writes every field, so only the last one counts, and its
		// missing attributes reset earlier values to null or false.
		for (Element e : children(root, "persistence")) {
			persistence.getLogPersistence().setLogPersistence(Boolean.parseBoolean(attr(e, "logPersistence")));
			persistence.getExceptionPersistence().setExceptionPersitence(Boolean.parseBoolean(attr(e, "exceptionPersitence")));
			persistence.getExceptionPersistence().setExceptionType(attr(e, "exceptionType"));
			persistence.getExceptionPersistence().setConsumerExceptionClass(attr(e, "consumerExceptionClass"));
			persistence.setJdbcUrl(attr(e, "jdbcUrl"));
			persistence.setJdbcUser(attr(e, "jdbcUser"));
			persistence.setJdbcPassword(attr(e, "jdbcPassword"));
		}

		for (Element e : children(root, "property")) {
			// Properties rejects null keys and values, so a property element missing name or value
			// throws NullPointerException here.
			config.getProperties().getConsumerProperties().setProperty(attr(e, "name"), attr(e, "value"));
		}
		return config;
	}

	/**
	 * 属性值，未配置或为空时返回 null
	 */
	private static String attr(Element e, String name) {
		// DOM returns an empty string for an absent attribute, so absent, empty and
		// whitespace-only attributes all map to null after the trim.
		String value = e.getAttribute(name).trim();
		return value.length() == 0 ? null : value;
	}

	/**
	 * Collects the elements below root whose tag is one of tagNames, in document order.
	 */
	private static List<Element> children(Element root, String... tagNames) {
		List<Element> list = new ArrayList<Element>();
		// The "*" query returns descendants at every depth, so a matching element nested inside
		// another element is also returned.
		NodeList nodes = root.getElementsByTagName("*");
		for (int i = 0; i < nodes.getLength(); i++) {
			Element e = (Element) nodes.item(i);
			if (Arrays.asList(tagNames).contains(e.getTagName())) {
				list.add(e);
			}
		}
		return list;
	}
}
