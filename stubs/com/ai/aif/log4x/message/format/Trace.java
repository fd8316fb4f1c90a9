package com.ai.aif.log4x.message.format;

/**
 * 替身（stand-in）：调用链对象，只记录上下文串；toString 返回该上下文。
 */
public class Trace {

	private String context;

	public Trace(String context) {
		this.context = context;
	}

	/**
	 * 转为给定上下文的子调用链，子链上下文为 父上下文 + ".1"
	 */
	public void transToSubTrace(String parentContext) {
		this.context = parentContext + ".1";
	}

	@Override
	public String toString() {
		return context;
	}
}
