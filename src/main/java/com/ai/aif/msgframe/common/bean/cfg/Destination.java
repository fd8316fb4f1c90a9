/*
 * One configured destination, queue or topic, as read from a queue or topic element in the XML. It
 * links back to the shared Destinations list so that destination rules can read the
 * per-destination queue count.
 */
package com.ai.aif.msgframe.common.bean.cfg;

/**
 * 目的地（队列或主题）
 */
public class Destination {

	private String name;
	/**
	 * Shared parent; the rule classes read getParent().getNumber(), so a destination without a
	 * parent cannot be expanded into queue names.
	 */
	private Destinations parent;
	private String fromCenter;
	private String ruleClass;
	// 是否顺序消息
	private boolean order;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Destinations getParent() {
		return parent;
	}

	public void setParent(Destinations parent) {
		this.parent = parent;
	}

	public String getFromCenter() {
		return fromCenter;
	}

	public void setFromCenter(String fromCenter) {
		this.fromCenter = fromCenter;
	}

	public String getRuleClass() {
		return ruleClass;
	}

	public void setRuleClass(String ruleClass) {
		this.ruleClass = ruleClass;
	}

	public boolean isOrder() {
		return order;
	}

	public void setOrder(boolean order) {
		this.order = order;
	}

	@Override
	public String toString() {
		// Returns only the name, which is null when none was configured.
		return name;
	}
}
