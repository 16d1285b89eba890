package com.fendenor.meter.helpers;

import java.lang.management.ManagementFactory;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/*
 * This classes allow the registration of an MBean into an MBeanServer and to unregister ...
 */
public class MBeanRegistrator implements MBeanRegistration
{
	//Default domain of the platform MBeanServer
	private String _LocalDomain = null;

	// Register an MBean in the MBeanServer
	@Override
	public ObjectName register(Object MBean, String domainName, String ProductName, String moduleName, String componentName, String MBeanName, Tag... tags)
	{
		// Null or empty domain and product names are rejected before anything is registered.
		if(domainName == null || domainName.length() == 0) throw new RuntimeException("DomainName cannot be null.");
		if(ProductName == null || ProductName.length() == 0) throw new RuntimeException("ProductName cannot be null.");

		// Prefix each name part with its key
		ProductName = "Product="+ProductName;
		if(moduleName != null)
			moduleName = "Module="+moduleName;
		
		if(componentName != null)
			componentName = "Component="+componentName;
		
		String tagsString = "";
		if(tags != null)
			for( int i=0; i<tags.length; i++ ){
				// Each tag becomes "key=value," and goes in front of Id. For example, tag env=dev
				// and name x give "env=dev,Id=x".
				tagsString += tags[i].getKey()+"="+tags[i].getValue()+",";
			}
		MBeanName = tagsString+"Id="+MBeanName;
		return registerMBean(MBean, domainName, ProductName, moduleName, componentName, MBeanName);
	}

	// Internally to register an MBean in the MBeanServer
	private ObjectName registerMBean(
			Object mBean,
			String domainName,
			String ProductName,
			String moduleName,
			String componentName,
			String sMBeanName)
	{
		//Get the registered Domain from the MBeanServer 
		MBeanServer _mbs = ManagementFactory.getPlatformMBeanServer();
		// Only records the platform server's default domain, with "DefaultDomain" as the fallback.
		// The name built below does not use it.
		_LocalDomain = _mbs.getDefaultDomain();
		if(_LocalDomain == null) _LocalDomain = "DefaultDomain";

		// MBean ID
		String mbeanObjectNameStr= null;

		// Module and component are added when given, e.g.
		// "d:Product=P,Module=M,Component=C,Id=x" or "d:Product=P,Module=M,Id=x".
		if(componentName != null ){
			if(moduleName != null ) {
				mbeanObjectNameStr = domainName+":"+ProductName+","+moduleName+","+componentName+","+sMBeanName;
			}else{
				mbeanObjectNameStr = domainName+":"+ProductName+","+componentName+","+sMBeanName;
			}
		}else{
			mbeanObjectNameStr = domainName+":"+ProductName+","+(moduleName != null ? moduleName+"," : "")+sMBeanName;
		}

		// Register the MBean
		ObjectName mbeanObjectName = null;
		// Every failure is swallowed. The result is null only if the name cannot be parsed, so a
		// non-null name does not prove the MBean was registered.
		try
		{
			mbeanObjectName = new ObjectName(mbeanObjectNameStr);
			_mbs.registerMBean(mBean, mbeanObjectName);
		}
		catch(InstanceAlreadyExistsException iaee)
		{
			//it already exists, ignore it
		}
		catch(Exception e)
		{
			// Any other failure is ignored
		}

		return mbeanObjectName;
	}

	// Unregister an MBean from the MBeanServer.
	@Override
	public void unregister(ObjectName mbeanObjectName)
	{	
		// Not-found and other failures are ignored, so unregistering twice has no effect.
		try
		{
			MBeanServer _mbs = ManagementFactory.getPlatformMBeanServer();
			_mbs.unregisterMBean(mbeanObjectName);
		}
		catch(InstanceNotFoundException infe)
		{
		}
		catch(Exception e)
		{
			// Any other failure is ignored
		}
	}
}
