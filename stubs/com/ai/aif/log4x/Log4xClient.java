package com.ai.aif.log4x;

import com.ai.aif.log4x.message.format.Trace;

/**
 * 替身（stand-in）：调用链日志客户端的本地替身，不上报任何服务端。
 * 只保存当前线程的调用链（ThreadLocal），由传入的上下文构造。
 */
public class Log4xClient {

	private static final Log4xClient INSTANCE = new Log4xClient();

	private static final ThreadLocal<Trace> TRACE = new ThreadLocal<Trace>();

	public static Log4xClient getInstance() {
		return INSTANCE;
	}

	public void _saveTraceContext(String traceContext) {
		TRACE.set(new Trace(traceContext));
	}

	public Trace getTrace() {
		Trace trace = TRACE.get();
		return trace == null ? new Trace(null) : trace;
	}

	public void _saveTrace(Trace trace) {
		TRACE.set(trace);
	}
}
