/*
 * Holds every configured destination of one MfConfig together with a single queue count that
 * applies to all of them.
 */
package com.ai.aif.msgframe.common.bean.cfg;

import java.util.ArrayList;
import java.util.List;

/**
 * 目的地列表，number 为每个目的地的队列数
 */
public class Destinations {

	private MfConfig parentCfg;
	/**
	 * Defaults to 1, so without a destinations element each destination expands to a single queue,
	 * suffix _0.
	 */
	private int number = 1;
	private List<Destination> destination = new ArrayList<Destination>();

	public Destinations(MfConfig parentCfg) {
		this.parentCfg = parentCfg;
	}

	public MfConfig getParentCfg() {
		return parentCfg;
	}

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}

	public List<Destination> getDestination() {
		return destination;
	}
}
