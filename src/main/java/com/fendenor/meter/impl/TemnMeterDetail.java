/*
 * Holds one OTLP endpoint with its availability flag, used by RoundRobinLoadBalancer, and builds
 * an OpenTelemetry Meter that exports to it. getTemnMeter(productName) builds a gRPC metric
 * exporter, a periodic reader and a resource describing this host and process, then wraps them in
 * an SdkMeterProvider. It caches the resulting Meter and provider in fields. The load balancer's
 * background probe flips the available flag through setStatus.
 */
package com.fendenor.meter.impl;

import com.fendenor.logger.attributes.PID;
import com.fendenor.logger.data.Configuration;
import com.fendenor.meter.AbstractRegistry;
import com.fendenor.meter.helpers.Constants;

import io.opentelemetry.api.metrics.Meter;
import io.opentelemetry.api.metrics.MeterProvider;
import io.opentelemetry.exporter.internal.grpc.OkHttpGrpcExporter;
import io.opentelemetry.exporter.otlp.metrics.OtlpGrpcMetricExporter;
import io.opentelemetry.sdk.metrics.SdkMeterProvider;
import io.opentelemetry.sdk.metrics.SdkMeterProviderBuilder;
import io.opentelemetry.sdk.metrics.export.PeriodicMetricReader;
import io.opentelemetry.sdk.resources.Resource;
import io.opentelemetry.semconv.resource.attributes.ResourceAttributes;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.Duration;
import java.util.logging.Logger;

public class TemnMeterDetail extends AbstractRegistry {

	/**
	 * Export timeout in milliseconds; it is parsed as an int and widened, so values beyond int
	 * range fail at class load.
	 */
	public static long OTEL_TIMEOUT = Integer.parseInt(Configuration.getEnv("temn.otlp.export.timeout", Constants.DEFAULT_PROP_OTEL_EXPORTER_OTLP_TIMEOUT));

	/**
	 * Interval in milliseconds between periodic metric exports.
	 */
	public static int OTEL_PUBLISHER_INTERVAL = Integer.parseInt(Configuration.getEnv("temn.meter.publisher.interval", Constants.DEFAULT_PROP_METER_PUBLISHER_INTERVAL));

	private String hostname = Constants.DEFAULT_PROP_METER_EXPORTER_HOST;

	private String portNumber = Constants.DEFAULT_PROP_METER_EXPORTER_PORT;

	/**
	 * Starts true, so a new entry is eligible in getMeter before the first background probe.
	 */
	private boolean available = true;

	private Meter temnMeter = null;
	
	private String productName = null;
	
	private boolean disableMeter = false;
	
	private MeterProvider sdkMeterProvider = null;
	
	public TemnMeterDetail(String hostname, String portNumber, String productName) {
		this.hostname = hostname;
		this.portNumber = portNumber;
		this.productName = productName;
	}
	/**
	 * Each call builds a new provider and exporter and replaces the cached meter and provider; it
	 * is not a plain getter.
	 */
	public Meter getTemnMeter(String productName) {
		temnMeter = getMeter(productName);
		return temnMeter;
	}

	public Meter getTemnMeter() {
		return temnMeter;
	}

	public void setTemnMeter(Meter temnMeter) {
		this.temnMeter = temnMeter;
	}

	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public String getPortNumber() {
		return portNumber;
	}

	public void setPortNumber(String portNumber) {
		this.portNumber = portNumber;
	}

	public boolean isAvailable() {
		return available;
	}

	public void setStatus(boolean status) {
		this.available = status;
	}

	String getEndpoint() {
		return "http://" + hostname + ":" + portNumber;
	}
	@Override
	public String toString() {
		return "TemnMeterDetail [hostname=" + hostname + ", portNumber=" + portNumber + ", available=" + available + ", temnMeter=" + temnMeter
				+ ", productName=" + productName + ", disableMeter=" + disableMeter + "]";
	}

	private Meter getMeter(String productName) {

		TemnLoggerForOpenTelemetry temnLogger = new TemnLoggerForOpenTelemetry(Logger.getLogger(OkHttpGrpcExporter.class.getName()));
		// Setting the exporter class's logger to OFF keeps its export-failure messages out of the
		// output while an endpoint is down.
		temnLogger.disableLogging(Logger.getLogger(OkHttpGrpcExporter.class.getName()));

		OtlpGrpcMetricExporter metricExporter = OtlpGrpcMetricExporter.builder().setEndpoint(getEndpoint())
				.setTimeout(Duration.ofMillis(OTEL_TIMEOUT)).build();

		PeriodicMetricReader periodicReader = PeriodicMetricReader.builder(metricExporter)
				.setInterval(Duration.ofMillis(OTEL_PUBLISHER_INTERVAL)).build();

		Resource resource = buildResource(productName);
		SdkMeterProviderBuilder builder = SdkMeterProvider.builder().setResource(resource);
		
		// When disableMeter is set, no reader is registered, so the provider still hands out a
		// Meter but nothing is exported.
		if(!disableMeter) {
			loggerDiag.prepareDebug("Using Otlp exporter on " + getEndpoint()).log();
			builder.registerMetricReader(periodicReader);
		}
		
		SdkMeterProvider sdkMeterProvider = builder.build();
		this.sdkMeterProvider = sdkMeterProvider;
		// Registers a JVM shutdown hook that shuts the provider down at exit; because one is added
		// per call, repeated getTemnMeter calls accumulate hooks and providers.
		Runtime.getRuntime().addShutdownHook(new Thread(sdkMeterProvider::shutdown));
		RoundRobinLoadBalancer.DIAGNOSTIC_LOGGER.prepareInfo("Identified Endpoints:" + getEndpoint()).log();
		return sdkMeterProvider.get("TemnMeter with OpenTelemetry");
	}
	public MeterProvider getSdkMeterProvider() {
		return sdkMeterProvider;
	}
	public void setSdkMeterProvider(MeterProvider sdkMeterProvider) {
		this.sdkMeterProvider = sdkMeterProvider;
	}
	protected Resource buildResource(String productName) {
		// Lookup failure leaves both values as "unknown" rather than failing meter creation.
		String hostname = "unknown";
		String ip = "unknown";
		try {
			hostname = InetAddress.getLocalHost().getHostName();
			ip = InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			// If there is an exception, keep the default values.
		}
		// In OpenTelemetry, attributes of the merged-in resource override the SDK defaults, so the
		// service name "TEMN-" + productName replaces the default service name.
		return Resource.getDefault()
				.merge(Resource.builder().put(ResourceAttributes.SERVICE_NAME, "TEMN-" + productName)
						.put(ResourceAttributes.PROCESS_PID, Long.valueOf(PID.get())).put("net.host.name", hostname)
						.put("net.host.ip", ip).put("organisation", "Fendenor").build());
	}
	
	
}
