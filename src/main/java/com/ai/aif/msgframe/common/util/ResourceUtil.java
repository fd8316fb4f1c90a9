/*
 * Opens a resource by file path or, failing that, by classpath name.
 */
package com.ai.aif.msgframe.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * 资源读取工具
 */
public class ResourceUtil {

	/**
	 * 先按文件路径读取，文件不存在时按类路径资源读取
	 */
	public static InputStream parseToInputstream(String path) throws FileNotFoundException {
		// Only an existing regular file counts; a directory or a missing path falls through to the
		// classpath lookup.
		if (new File(path).isFile()) {
			return new FileInputStream(path);
		}
		// Uses the thread's context class loader; the caller owns the returned stream and has to
		// close it.
		InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream(path);
		if (null == is) {
			throw new FileNotFoundException("找不到资源文件：" + path);
		}
		return is;
	}
}
