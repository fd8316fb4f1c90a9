/*
 * Batch callback that AsynContainer's worker thread runs with each non-empty drained list.
 */
package com.ai.aif.msgframe.persistence.task;

import java.util.List;

/**
 * 异步容器的批处理任务
 */
public interface IAsynTask {

	public void execute(List<Object> beans) throws Exception;
}
