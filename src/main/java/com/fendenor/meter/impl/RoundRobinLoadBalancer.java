/*
 * Picks OTLP metric endpoints round-robin from the shared static meterMap and probes them in the
 * background. The static initializer sets up logging, then schedules checkMeterAvailability, which
 * opens a TCP connection to each entry's host and port and sets its available flag. getMeter walks
 * the integer keys from the shared cursor meterPosition and skips entries marked unavailable.
 * OTEL_CONFIGURATION_AVAILABLE ties the two together: getMeter clears it when a full pass finds
 * nothing, and any successful probe sets it again.
 */
package com.fendenor.meter.impl;

import com.fendenor.logger.Logger;
import com.fendenor.logger.alert.Alert;
import com.fendenor.logger.data.Configuration;
import com.fendenor.logger.diagnostics.Diagnostic;
import com.fendenor.logger.logging.facade.LoggerFactory;
import com.fendenor.meter.helpers.Constants;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class RoundRobinLoadBalancer implements TemnLoadBalancer {
	
	/**
	 * getMeter looks entries up by cursor position, so keys are expected to run 0 to size-1; a
	 * missing key is treated like an unavailable meter.
	 */
	public static Map<Integer,TemnMeterDetail> meterMap = new ConcurrentHashMap<Integer,TemnMeterDetail>();
	
	/**
	 * Shared cursor across callers; it is read and advanced only while holding the class lock.
	 */
	private static Integer meterPosition = 0;

	public static RoundRobinLoadBalancer loadbalancer = null;
	
	public static final Alert ALERT_LOGGER;
    
    public static final Diagnostic DIAGNOSTIC_LOGGER;    
	
	public static long OTEL_AVAILABILITY_CHECK_INTERVAL = Long.parseLong(Configuration.getEnv("temn.meter.otel.availabilty.check.interval", Constants.DEFAULT_PROP_OTEL_CHECK_INTERVAL));
	
	public static boolean OTEL_CONFIGURATION_AVAILABLE = true;
	
	public static String LOG_PROPERTIES_FILE_PATH = Configuration.getEnv("temn.meter.log.file.path", Constants.DEFAULT_PROP_LOG_FILE_PATH);	
	
	static
    {
        // The default init runs first, so logging is set up even without a properties file; the
        // file-based init then applies on top of it.
        LoggerFactory.init("METER");
           
        if (LOG_PROPERTIES_FILE_PATH != null)
        {
        	File  properties=new File(LOG_PROPERTIES_FILE_PATH);
        	LoggerFactory.init("METER", properties);
        }
        ALERT_LOGGER = Logger.forAlert().forModule("METER","MONITOR");
        DIAGNOSTIC_LOGGER = Logger.forDiagnostic().forModule("METER","MONITOR");
		
		Runnable runnableTask = () -> {
			checkMeterAvailability();
		};
		ThreadFactory threadFactory = new DemonThreadFactory();
		// The first probe runs 10 seconds after class load, then every
		// OTEL_AVAILABILITY_CHECK_INTERVAL seconds, so every entry starts out with its constructor
		// default until that first probe.
		ScheduledExecutorService executorService = Executors.newScheduledThreadPool(2, threadFactory);
		executorService.scheduleAtFixedRate(runnableTask, 10, OTEL_AVAILABILITY_CHECK_INTERVAL, TimeUnit.SECONDS);		
    }
	
	public static RoundRobinLoadBalancer getInstance() {
		if (loadbalancer == null) {
			loadbalancer = new RoundRobinLoadBalancer();
		}
		return loadbalancer;
	}

	/**
	 * get the meter details from the in-memory load balance meter store
	 */
	@Override
	public TemnMeterDetail getMeter() {
		TemnMeterDetail targetMeter = null;
		if (meterMap.isEmpty()) {
			return targetMeter;
		}
		// With one entry the availability flag is not consulted, so a lone meter at key 0 is
		// returned even while marked unavailable.
		if (meterMap.size() == 1 && meterMap.get(0) != null) {
			return meterMap.get(0);
		}
		int meterMapSize = meterMap.size();
    	int meterCount = 0;

		do {
			synchronized (RoundRobinLoadBalancer.class) {
		    	try {
					// The map can shrink between calls, so the cursor wraps to 0 before the lookup
					// instead of only after the increment.
					if (meterPosition > meterMap.size() - 1) {
						meterPosition = 0;
					}
					DIAGNOSTIC_LOGGER.debug("meterMap: " + meterMap);
					DIAGNOSTIC_LOGGER.debug("MeterDetails for meterPosition: " + meterPosition + " with meterMapSize: " + meterMap.size());
					//check if meter is available
					if (meterMap.get(meterPosition) != null && meterMap.get(meterPosition).isAvailable()) {					
						targetMeter = meterMap.get(meterPosition);
					}
				} catch (Exception e) {
					ALERT_LOGGER.error("Exception in RoundRobinLoadBalancer:" + e.getMessage() + " strace=" + Arrays.toString(e.getStackTrace()));
					ALERT_LOGGER.error("meterMap: " + meterMap);
					ALERT_LOGGER.error("MeterDetails for meterPosition: " + meterPosition + " with meterMapSize: " + meterMap.size());
				}

				// The cursor advances even on a hit, so the next call starts at the following
				// slot; this is what makes the rotation round-robin.
				++meterPosition;
			}
			
			if (targetMeter == null) {
				++meterCount;
			}
			// Up to size+1 slots are tried: with 3 entries all unavailable, misses reach 4, which
			// is greater than 3, so null is returned and the availability flag is cleared.
			if (meterCount > meterMapSize) {
				OTEL_CONFIGURATION_AVAILABLE = false;
				return targetMeter;
			}
			
		} while (targetMeter == null); // if meter is not available find next available meter

		return targetMeter;
	}
	
	/**
	 * Probes every entry once with a 5 second connect timeout and always returns true.
	 */
	public static boolean checkMeterAvailability() {
		Iterator<Entry<Integer, TemnMeterDetail>> meterEntryIterator = meterMap.entrySet().iterator();

		while (meterEntryIterator.hasNext()) {
			Entry<Integer, TemnMeterDetail> meterEntry = meterEntryIterator.next();
			try {
				Socket socketConnection = new Socket();
				int timeOut = (int) TimeUnit.SECONDS.toMillis(5);
				// A non-numeric port throws NumberFormatException, which the RuntimeException
				// branch catches like a refused connection.
				socketConnection.connect(new InetSocketAddress(meterEntry.getValue().getHostname(), Integer.parseInt(meterEntry.getValue().getPortNumber())), timeOut);
				
				if (socketConnection.isConnected()) {
					meterEntry.getValue().setStatus(true);
					OTEL_CONFIGURATION_AVAILABLE = true;
				}
				// cleanup
				if (!socketConnection.isClosed()) {
					socketConnection.close();
				}

			} catch (IOException | RuntimeException e) {
				// if earlier we know it is unavailable, alerts are muted.
				if (meterEntry.getValue().isAvailable()) {
					meterEntry.getValue().setStatus(false);
					ALERT_LOGGER.prepareError("The endpoint " + meterEntry.getValue().getEndpoint() + " is unavailable " + e.getMessage()).log();
				}
			}
		}
		return true;
	}


}
