package com.fendenor.meter.helpers;

import javax.management.ObjectName;

/*
 * MBeanRegistration interface provides register and unregister functions to be used for the MBean registration 
 */

public interface MBeanRegistration {

	//Registration returns a MBeanServer MBean ObjectName for the provided MBean instance
	public ObjectName register(Object MBean, String domainName, String ProductName, String moduleName, String componentName, String MBeanName, Tag... tags);

	//Unregister an MBean the name MBeanObjectName (use the return from register method)
	public void unregister(ObjectName MBeanObjectName);
}
