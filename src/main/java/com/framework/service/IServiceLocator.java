package com.framework.service;

/**
 * 按名称获取服务
 */
public interface IServiceLocator {

	/**
	 * Returns the service registered under the name, or null.
	 */
	Object getService(String name);
}
