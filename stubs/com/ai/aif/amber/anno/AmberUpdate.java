package com.ai.aif.amber.anno;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 替身（stand-in）：配置中心注解，标注配置变更时被回调的类，value 为配置路径键，如 {msgframe.config.path}
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AmberUpdate {
	String value();
}
