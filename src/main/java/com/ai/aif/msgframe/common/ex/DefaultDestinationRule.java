/*
 * Names the real queues of a destination as its name plus an index from 0 up to the count below
 * the parent's number; with name ORDER and number 3 the list is ORDER_0, ORDER_1, ORDER_2, and a
 * number of 0 or less gives an empty list.
 */
package com.ai.aif.msgframe.common.ex;

import com.ai.aif.msgframe.common.bean.cfg.Destination;

import java.util.ArrayList;
import java.util.List;

/**
 * 默认目的地规则：每个队列一个名称，目的地名 + "_" + 序号
 */
public class DefaultDestinationRule implements IDestinationRule {

	@Override
	public List<String> makeDestinations(Destination destination) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < destination.getParent().getNumber(); i++) {
			names.add(destination.getName() + "_" + i);
		}
		return names;
	}
}
