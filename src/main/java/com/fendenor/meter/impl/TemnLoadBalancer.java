package com.fendenor.meter.impl;

/**
 * Strategy for choosing which meter target a caller should publish through.
 */
public interface TemnLoadBalancer {

	//Get the temn meter detail by the load balance implementations algorithms
	TemnMeterDetail getMeter();

}
