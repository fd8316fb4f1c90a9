package com.ai.aif.msgframe.common.bean.cfg;

/**
 * 发布订阅主题目的地
 */
public class Topic extends Destination {
}
