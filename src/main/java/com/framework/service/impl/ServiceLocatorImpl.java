/*
 * Creates its single instance when the class initializes, and that constructor registers one
 * ReadPropertiesImpl under "readProperties", so the settings file is read at that moment.
 * getService is a plain map lookup, null for unknown names.
 */
package com.framework.service.impl;

import java.util.HashMap;
import java.util.Map;

import com.framework.common.properties.impl.ReadPropertiesImpl;
import com.framework.service.IServiceLocator;

/**
 * The one locator of the application. It hands out the settings as "readProperties".
 */
public final class ServiceLocatorImpl implements IServiceLocator {

	private static final ServiceLocatorImpl INSTANCE = new ServiceLocatorImpl();

	private final Map<String, Object> services = new HashMap<String, Object>();

	private ServiceLocatorImpl() {
		services.put("readProperties", new ReadPropertiesImpl());
	}

	public static IServiceLocator getInstance() {
		return INSTANCE;
	}

	public Object getService(String name) {
		return services.get(name);
	}
}
