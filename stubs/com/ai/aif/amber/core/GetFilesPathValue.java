package com.ai.aif.amber.core;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 替身（stand-in）：从配置中心取配置文件。这里的“配置中心”就是本地文件系统，path 即文件路径。
 */
public class GetFilesPathValue {

	private static final GetFilesPathValue INSTANCE = new GetFilesPathValue();

	public static GetFilesPathValue getInstance() {
		return INSTANCE;
	}

	public InputStream getInputStreamConfig(String path, String charset) throws IOException {
		return new FileInputStream(path);
	}
}
