package com.framework.common.properties;

/**
 * 读取系统配置
 */
public interface IReadProperties {

	/**
	 * Returns the value of the key, or null where the settings hold none.
	 */
	String getValue(String key);
}
