package com.fendenor.meter.impl;

import com.fendenor.logger.utils.GuidGenerator;
import com.fendenor.meter.TemnMetricId;
import com.fendenor.meter.helpers.Tag;

import java.util.Arrays;
import java.util.Objects;

import org.apache.logging.log4j.ThreadContext;

public class DefaultMetricId implements TemnMetricId{
	
	private static final long serialVersionUID = 1L;
	
	//Name of the metric
	private final String metricName;
	
	//Allow registration per module
	private final String moduleName;

	//Allow registration per component
	private final String componentName;
	
	//Allow registration per product
	private final String productName;
	
	//Allow unique identifier per metric Name (customer, account ...)
	private Tag[] tags;
	
	/**
	 * tags may be null. The context's tenantId and customerId, then a uuId when withUUID is set,
	 * are added after them.
	 */
	public DefaultMetricId(String metricName, String moduleName, String componentName, String productName, Tag[] tags, boolean withUUID) {
		super();
		this.metricName = metricName;
		this.moduleName = moduleName;
		this.componentName = componentName;
		this.productName = productName;
		
		this.tags = tags != null ? tags : new Tag[0];

		//Check if tenantId is available in log4j2
		String tenantId = ThreadContext.get("tenantId");
		if(tenantId!=null) {
			this.tags = Arrays.copyOf(this.tags, this.tags.length + 1);
			this.tags[this.tags.length - 1] = new Tag("tenantId", tenantId);
		}

		//Check if customerId is available in log4j2
		String customerId = ThreadContext.get("customerId");
		if(customerId!=null) {
			this.tags = Arrays.copyOf(this.tags, this.tags.length + 1);
			this.tags[this.tags.length - 1] = new Tag("customerId", customerId);
		}
		
		// if withUUID is true we have to add the uuid in the metric
		if (withUUID){
			this.tags = Arrays.copyOf(this.tags, this.tags.length + 1);
			
			// The uuId from the thread context is reused when present; otherwise a new GUID is
			// generated.
			String tracerID = ThreadContext.get("uuId");
			if (tracerID != null) {
				this.tags[this.tags.length - 1] = new Tag("uuId", tracerID);
			}else{
				this.tags[this.tags.length - 1] = new Tag("uuId", GuidGenerator.generate());
			}
		} else if (this.tags.length == 0) {
			// Nothing was added: the caller's tags, null included, are kept.
			this.tags = tags;
		}
	}
	
	@Override
	public String getMetricName() {
		return metricName;
	}

	@Override
	public String getModuleName() {
		return moduleName;
	}

	@Override
	public String getComponentName() {
		return componentName;
	}

	@Override
	public String getProductName() {
		return productName;
	}

	@Override
	public Tag[] getTags() {
		return tags;
	}


	@Override
	public String getMetricFullName() {	
		return getKey(productName, moduleName, componentName, metricName);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hashing and equality cover all four names plus the tags element by element. A generated
		// uuId tag therefore makes each id distinct.
		result = prime * result + Arrays.hashCode(tags);
		result = prime * result + Objects.hash(componentName, metricName,
				moduleName, productName);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DefaultMetricId other = (DefaultMetricId) obj;
		return Objects.equals(componentName, other.componentName)
				&& Objects.equals(metricName, other.metricName)
				&& Objects.equals(moduleName, other.moduleName)
				&& Objects.equals(productName, other.productName)
				&& Arrays.equals(tags, other.tags);
	}

	@Override
	public String toString() {
		return "DefaultMetricId [metricName=" + metricName + ", moduleName="
				+ moduleName + ", componentName=" + componentName
				+ ", productName=" + productName + ", tags="
				+ Arrays.toString(tags) + "]";
	}
	
	// Build the full name of a meter: Temn, product, module, component and metric name parts joined by "_"
	protected String getKey(String productName, String moduleName, String componentName,String metricName) {
		String key ="";
		
		// metricName must be non-null. Any part already contained in the metric name is skipped.
		key += !metricName.contains("Temn")?"Temn":"";
		key += (productName!=null && !metricName.contains(productName))? toCamelCase(productName):"";
		key += (moduleName!=null && !metricName.contains(moduleName))? toCamelCase(moduleName):"";
		key += (componentName!=null && !metricName.contains(componentName))? toCamelCase(componentName):"";
		// Example: product "Core", metric "requestCount", no module or component gives
		// "Temn_Core_Request_Count".
		key += (metricName!=null)?toCamelCase(metricName):"";
		
		//Drop a leading "_"
		key =  key.startsWith("_")?key.substring(1): key;

		return key ;
	}
	
	protected String toCamelCase(String s) {
	    s = s.trim();

	    // Splits before an uppercase letter followed by lowercase, before each digit, and on
	    // spaces or underscores. For example, "abc12" becomes "_Abc_1_2".
	    String[] parts = s.split("(?=[A-Z][a-z])|(?=[0-9])| |_");
	    String camelCaseString = "";
	    for (String part : parts)
	      if (!part.isEmpty())
	        camelCaseString = camelCaseString + "_" +  toProperCase(part) ;
	   
	    return camelCaseString;
	  }
	  
	  protected String toProperCase(String s) {
	    // s must be non-empty; the caller skips empty parts.
	    return s.substring(0, 1).toUpperCase()
	        + s.substring(1).toLowerCase();
	  }
}
