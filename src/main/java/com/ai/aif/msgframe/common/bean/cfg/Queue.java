package com.ai.aif.msgframe.common.bean.cfg;

/**
 * 点对点队列目的地
 */
public class Queue extends Destination {
}
