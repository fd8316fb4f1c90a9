/*
 * Copies string parameters onto an object through its public single-argument setters, converting
 * text to the setter's parameter type.
 */
package com.ai.aif.msgframe.common.util;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * rocketmq 客户端参数工具
 */
public class RocketMqUtil {

	/**
	 * 按参数名调用对象的 set 方法，文本转换为参数类型；没有对应 set 方法的参数（如 pullThreadNums）跳过
	 */
	public static void map2Object(Map<String, String> paramMap, Object obj) throws Exception {
		for (Map.Entry<String, String> entry : paramMap.entrySet()) {
			// The parameter name becomes a setter name by upper-casing its first letter:
			// consumeThreadMin becomes setConsumeThreadMin. An empty name makes charAt throw.
			String setter = "set" + Character.toUpperCase(entry.getKey().charAt(0)) + entry.getKey().substring(1);
			for (Method method : obj.getClass().getMethods()) {
				if (method.getName().equals(setter) && method.getParameterTypes().length == 1) {
					// Values are trimmed before conversion, and only the first matching setter
					// found is invoked.
					method.invoke(obj, convert(entry.getValue().trim(), method.getParameterTypes()[0]));
					break;
				}
			}
		}
	}

	/**
	 * Supports int, long, boolean, their wrappers and enums, and passes the string through for any
	 * other type. Non-numeric text makes valueOf throw NumberFormatException, and for booleans
	 * anything other than "true", in any case, gives false.
	 */
	private static Object convert(String value, Class<?> type) {
		if (type == int.class || type == Integer.class) {
			return Integer.valueOf(value);
		} else if (type == long.class || type == Long.class) {
			return Long.valueOf(value);
		} else if (type == boolean.class || type == Boolean.class) {
			return Boolean.valueOf(value);
		} else if (type.isEnum()) {
			return Enum.valueOf(type.asSubclass(Enum.class), value);
		}
		return value;
	}
}
