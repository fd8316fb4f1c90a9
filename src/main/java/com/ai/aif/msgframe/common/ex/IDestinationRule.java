/*
 * Turns one configured destination into the list of real queue names to use for it.
 */
package com.ai.aif.msgframe.common.ex;

import com.ai.aif.msgframe.common.bean.cfg.Destination;

import java.util.List;

/**
 * 目的地规则：由配置的目的地生成实际的队列名
 */
public interface IDestinationRule {

	public List<String> makeDestinations(Destination destination);
}
