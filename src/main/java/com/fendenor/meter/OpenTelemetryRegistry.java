/*
 * Builds counters, gauges and timers on the OpenTelemetry SDK and exposes them through a
 * per-instance Prometheus CollectorRegistry, which is either served by an HTTP server or pushed on
 * a schedule to a PushGateway. init reads the settings, may create an MBean registrator, then
 * picks the exporter path, and only that path assigns the meter every factory method uses, so init
 * has to run first. Each metric key maps to one shared instrument in concurrent maps. Tags become
 * attributes, and every value is mirrored into a per-instance JMX object passed to register.
 * Gauges and timers are observable: one callback per builder reports every entry stored for it.
 * Provider, HTTP server, start flag and publisher settings are static and shared by all instances.
 */
package com.fendenor.meter;

import com.fendenor.meter.helpers.MBeanRegistrator;
import com.fendenor.meter.helpers.RuntimeType;
import com.fendenor.meter.helpers.Tag;
import com.fendenor.meter.helpers.TimeAverageCounter;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.common.AttributesBuilder;
import io.opentelemetry.api.metrics.BoundLongCounter;
import io.opentelemetry.api.metrics.LongCounter;
import io.opentelemetry.api.metrics.LongGaugeBuilder;
import io.opentelemetry.api.metrics.Meter;
import io.opentelemetry.exporter.prometheus.PrometheusCollector;
import io.opentelemetry.sdk.metrics.SdkMeterProvider;
import io.prometheus.client.CollectorRegistry;
import io.prometheus.client.exporter.HTTPServer;
import io.prometheus.client.exporter.PushGateway;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The OpenTelemetryRegistry
 *
 */
public class OpenTelemetryRegistry extends AbstractRegistry implements TemnMeter {
	/**
	 * Assigned only on the prometheus or pushgateway path of init; it stays null for any other
	 * publisher value.
	 */
	private Meter meter = null;
	private static SdkMeterProvider meterProvider = null;

	/**
	 * HTTP exporter port, from temn.meter.exporter.port with default 8080.
	 */
	protected int httPort;

	protected String httpContext;

	/**
	 * The publisher fields are static, so each init on any instance overwrites them for all
	 * instances.
	 */
	protected static String publisherHost;

	protected static int publisherPort;

	/**
	 * Milliseconds, used as both the delay and the period of the push task.
	 */
	protected static int publisherInterval = 1000;

	/**
	 * "prometheus" starts the HTTP exporter, "pushgateway" starts pushing, and any other value
	 * sets up no exporter.
	 */
	protected String aggregateSystem;

	/**
	 * startExporter starts a server only while this equals "JVM".
	 */
	protected String runtimeSystem = RuntimeType.JVM.name();

	/**
	 * PushGateway object used to export metrics to PushGateway Server
	 */

	protected static PushGateway pushgateway = null;
	protected static HTTPServer server = null;

	private boolean enableJMXMetric = false;
	/**
	 * When true, neither the HTTP server nor the push task is started; init sets it from
	 * temn.meter.disabled, default false.
	 */
	private boolean disabledPMetric = true;
	private boolean registered = false;

	protected String productName;
	/**
	 * Set after the first startExporter attempt, whether or not the server came up, so no later
	 * instance retries.
	 */
	protected static boolean httpServerStarted = false;

	/**
	 * Daemon thread that runs every TPF gauge's reset task and does not keep the JVM alive.
	 */
	private static final Timer TPF_TIMER = new Timer(true);

	CollectorRegistry collectorRegistry = new CollectorRegistry();

	/**
	 * One instrument per metric key, so instances created with the same names share one
	 * OpenTelemetry metric.
	 */
	private final Map<String, LongCounter> registryMapCounter = new ConcurrentHashMap<>();
	private final Map<String, LongGaugeBuilder> registryMapGauge = new ConcurrentHashMap<>();
	private final Map<String, LongGaugeBuilder> registryMapTimer = new ConcurrentHashMap<>();
	/**
	 * For each gauge builder, every JMX object reported by its single callback, with the
	 * attributes that go with it.
	 */
	private final Map<LongGaugeBuilder, Map<intGauge, Attributes>> registryMapObserverGauge = new ConcurrentHashMap<>();
	private final Map<LongGaugeBuilder, Map<intTimer, Attributes>> registryMapObserverTimer = new ConcurrentHashMap<>();

	
	
	@Override
	public String getProviderName() {
		return "opentelemetry";
	}


	/**
	 * Initializes the registry for the given product from the environment settings.
	 */
	@Override
	public void init(String productName) {
		this.productName = productName;

		// Integer.parseInt throws NumberFormatException if the setting is not numeric.
		this.httPort = Integer.parseInt(getEnv("temn.meter.exporter.port", "8080"));
		this.httpContext = getEnv("temn.meter.exporter.context", "/metrics");
		this.aggregateSystem = getEnv("temn.meter.exporter.publisher", "pushgateway");
		publisherHost = getEnv("temn.meter.publisher.host", "localhost");
		publisherPort = Integer.parseInt(getEnv("temn.meter.publisher.port", "9091"));
		publisherInterval = Integer.parseInt(getEnv("temn.meter.publisher.interval", "1000"));

		// Boolean.valueOf gives true only for "true" in any case, so any other text leaves JMX
		// off.
		this.enableJMXMetric = Boolean.valueOf(getEnv("temn.meter.enable.jmx", Boolean.toString(false)));
		this.disabledPMetric = Boolean.valueOf(getEnv("temn.meter.disabled", Boolean.toString(false)));

		this.productName = productName;

		// registered stops a repeated init from creating a second registrator; after a failure it
		// stays false, so the next init tries again.
		if (enableJMXMetric && !registered) {
			try {
				// com.fendenor" /productName /ModuleName /ComponentName
				registration = new MBeanRegistrator();
				registered = true;
			} catch (Exception e) {
				loggerAlert.prepareError("Cannot use MBean Registrator", e).log();
			}
		}

		switch (aggregateSystem.toString()) {
		case "prometheus":
			initPromotheus(productName);
			break;
		case "pushgateway":
			initPushGateway(productName);
			break;
		default:
			break;
		}
	}



	/**
	 * Initialize push gateway publisher.
	 *
	 * @param productName
	 *            the product name
	 */
	private void initPushGateway(String productName) {
		// The push task reads collectorRegistry at each run, so registering the collector after it
		// is scheduled works: the first push waits one interval.
		startPushGateway(collectorRegistry, productName);
		// Each pushgateway init builds a new provider and replaces the shared static one.
		meterProvider = SdkMeterProvider.builder().buildAndRegisterGlobal();
		PrometheusCollector.builder().setMetricProducer(meterProvider).build().register(collectorRegistry);
		meter = meterProvider.get("TemnMeter with OpenTelemetry 1.2.0");
	}

	/**
	 * Initialize promotheus , will not join a push publisher
	 *
	 * @param productName
	 *            the product name
	 */
	private void initPromotheus(String productName) {
		// Guarded by the static flag, so the provider and exporter are set up only while no
		// exporter has started in this JVM.
		if (!httpServerStarted) {
			meterProvider = SdkMeterProvider.builder().buildAndRegisterGlobal();
			PrometheusCollector.builder().setMetricProducer(meterProvider).build().register(collectorRegistry);
			// If the exporter is disabled, httpServerStarted stays false, so each later init on
			// this path builds a fresh provider.
			startExporter(collectorRegistry, productName);
		}
		// A later instance shares the provider of the running exporter.
		meter = meterProvider.get("TemnMeter with OpenTelemetry 1.2.0");
	}

	/**
	 * Start exporter. Will start an HTTP server aside to publish the Metrics The
	 * port for this server is mentioned in temn.meter.exporter.port Default
	 * "8080". Only if temn.meter.disabled property set to false
	 *
	 * @param collectorRegistry
	 *            the collector registry
	 * @param productName
	 *            the product name
	 */
	protected void startExporter(CollectorRegistry collectorRegistry, String productName) {
		// All three must hold: metrics enabled, runtime "JVM", and no server started yet in this
		// JVM.
		if (!disabledPMetric && runtimeSystem.equals("JVM") && !httpServerStarted) {
			try {
				// With no registry given, the Prometheus HTTPServer serves the library's default
				// registry instead.
				if (collectorRegistry == null) {
					server = new HTTPServer(httPort);
				} else {
					// Binds the wildcard address at httPort and serves only this instance's
					// registry.
					server = new HTTPServer(new InetSocketAddress(httPort), collectorRegistry);
				}
				loggerAudit.prepareInfo("HTTP server up and running").tag("Port", httPort).log();
			} catch (IOException e) {
				loggerAlert.prepareError("Error creating HTTP server", e).tag("Port", httPort).log();
			}
			httpServerStarted = true;
		}
	}

	/**
	 * Start push gateway. Will publish metrics to a push gateway server
	 *
	 * @param collectorRegistry
	 *            the collector registry
	 * @param productName
	 *            the product name
	 */
	protected void startPushGateway(CollectorRegistry collectorRegistry, String productName) {
		// The gateway address is "host:port" from the static publisher settings.
		pushgateway = new PushGateway(publisherHost + ":" + publisherPort);

		final Map<String, String> groupingkeys = new HashMap<String, String>();

		// Both lookups go through getLocalHost; if it fails, the exception is dropped and neither
		// instance nor hostname is added to the grouping key.
		try {
			groupingkeys.put("instance", InetAddress.getLocalHost().getHostAddress());
			groupingkeys.put("hostname", InetAddress.getLocalHost().getHostName());
		} catch (UnknownHostException e1) {
		}

		groupingkeys.put("organisation", "ExampleCorp");
		// The process id keeps pushes from different processes on one host in separate groups.
		groupingkeys.put("pid", "" + getPID());

		// The gateway object is created either way, but pushing is scheduled only while metrics
		// are enabled.
		if (!disabledPMetric) {

			TimerTask publisher = new TimerTask() {
				@Override
				public void run() {
					try {
						// pushAdd uses productName as the job and the grouping keys above,
						// replacing only metrics of the same name in that group.
						pushgateway.pushAdd(collectorRegistry, productName, groupingkeys);
					} catch (IOException e) {
						loggerAlert.prepareError("Error Pushgateway", e).tag("Host", publisherHost)
								.tag("Port", publisherPort).log();
					}
				}
			};

			// Unlike TPF_TIMER this creates a new non-daemon timer thread on each call.
			Timer t = new Timer();
			// First push after one interval, then every interval; Timer.schedule throws
			// IllegalArgumentException unless the interval is positive.
			t.schedule(publisher, publisherInterval, publisherInterval);
			loggerAudit.prepareInfo("Pushgateway initialized").tag("Host", publisherHost).tag("Port", publisherPort)
					.tag("temn.meter.publisher.interval", publisherInterval).log();
		}

	}

	/**
	 * Adds to an OpenTelemetry counter bound to the tag attributes and keeps a running total in
	 * its own JMX object.
	 */
	private class TemnCounterImpl implements TemnCounter {

		private LongCounter counter = null;
		private BoundLongCounter realCounter = null;
		private Attributes labels = null;
		private intCounter jmxMetric = new intCounter();

		private TemnCounterImpl(String counterName, String moduleName, String componentName, String description,
				Tag... tags) {
			// The shorter getCounter overloads pass null module and component into the key.
			String metricName = getKey(productName, moduleName, componentName, counterName);

			AttributesBuilder attrBuilder = Attributes.builder();

			// A null tags array leaves labels null, while an empty array gives empty attributes.
			if (tags != null) {
				for (int i = 0; i < tags.length; i++)
					attrBuilder.put(tags[i].getKey(), tags[i].getValue());
				labels = attrBuilder.build();
			}
			// Only the first caller's description is used; later instances with the same key reuse
			// the existing counter.
			counter = registryMapCounter.computeIfAbsent(metricName, (metric) -> meter.counterBuilder(metricName)
					.setDescription(description).setUnit("1").build());

			// The bound counter is created only when labels exist.
			if (labels != null)
				realCounter = counter.bind(labels);

			register(jmxMetric, "com.fendenor", productName, moduleName, componentName, counterName, tags);
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see com.fendenor.meter.TemnCounter#inc(long)
		 */
		@Override
		public long inc(long amount) {
			// Returns the total of this instance only. Example: two instances with the same name
			// and tags each call inc(1); each returns 1 while the shared OpenTelemetry counter
			// reaches 2.
			realCounter.add(amount);
			return jmxMetric.value.addAndGet(amount);
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see com.fendenor.meter.TemnCounter#inc()
		 */
		@Override
		public long inc() {
			realCounter.add(1);
			return jmxMetric.value.addAndGet(1);
		}
	}

	private class entryGauge {
		Attributes labels = null;
		intGauge jmxMetric = new intGauge();
	};

	/**
	 * Works in one of three modes: plain (value sets the gauge), APF (frequency mode without
	 * total, values go through a time-average counter) or TPF (values are summed and published
	 * once per period).
	 */
	private class TemnGaugeImpl implements TemnGauge {
		private LongGaugeBuilder gauge = null;

		private Attributes labels = null;
		private intGauge jmxMetric = new intGauge();
		/**
		 * Set only in APF mode.
		 */
		private TimeAverageCounter tac;

		private TemnGaugeImpl(String gaugeName, long frequency, String moduleName, String componentName,
				String description, boolean modeFrequency, boolean modeTotal, Tag... tags) {
			String metricName = getKey(productName, moduleName, componentName, gaugeName);

			AttributesBuilder attrBuilder = Attributes.builder();

			if (tags != null) {
				for (int i = 0; i < tags.length; i++)
					attrBuilder.put(tags[i].getKey(), tags[i].getValue());
				labels = attrBuilder.build();
			}

			jmxMetric.modeFrequency = modeFrequency;
			jmxMetric.modeTotal = modeTotal;
			jmxMetric.frequency = frequency;

			// The first caller's description wins for a shared key.
			gauge = registryMapGauge.computeIfAbsent(metricName,
					(metric) -> meter.gaugeBuilder(metricName).ofLongs().setDescription(description));

			// Later instances add their entry to the map the existing callback already reads, so
			// no second callback is registered.
			if (registryMapObserverGauge.containsKey(gauge)) {
				Map<intGauge, Attributes> map = registryMapObserverGauge.get(gauge);
				if (!map.containsKey(jmxMetric)) {
					map.put(jmxMetric, labels);
				}
			} else {
				Map<intGauge, Attributes> map = new ConcurrentHashMap<>();
				map.put(jmxMetric, labels);
				registryMapObserverGauge.put(gauge, map);

				// One callback per builder reads every entry stored for it at collection time, so
				// each entry is reported once with its own attributes and the totalRef value it
				// holds at that moment.
				gauge.buildWithCallback(
						result -> registryMapObserverGauge.get(gauge).forEach((k, v) -> result.observe(k.totalRef.get(), v)));
			}

			// TPF starts the periodic publish task; APF takes its time-average counter for this
			// key from getTimeAverageCounter.
			if (jmxMetric.modeFrequency) {
				if (jmxMetric.modeTotal)
					initTimer();
				else
					tac = getTimeAverageCounter(metricName, 1);
			}

			register(jmxMetric, "com.fendenor", productName, moduleName, componentName, gaugeName, tags);
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see com.fendenor.meter.TemnGauge#value(long)
		 */
		@Override
		public long value(long value) {
			// In TPF mode the value only accumulates, so the return is the last published total.
			// Example: with frequency 1000, value(3) and value(4) in one period return the old
			// total, and after the tick totalRef holds 7.
			if (jmxMetric.modeFrequency) {
				if (jmxMetric.modeTotal) {
					jmxMetric.valueTPF += value;
				} else {
					tac.inc(value);
					// APF publishes the counter's current count at once.
					jmxMetric.totalRef.set(tac.getCount());
				}
			} else
				jmxMetric.totalRef.set(value);
			return jmxMetric.totalRef.get();
		}

		/**
		 * Init the timer task that publishes the total accumulated in each period
		 * and then resets it
		 */
		private void initTimer() {
			TimerTask throughputCounter = new TimerTask() {
				@Override
				public void run() {
					// Keeps an exception from leaving run, since an uncaught exception in a
					// TimerTask ends the timer thread and with it every TPF gauge sharing it.
					try {
						// Publishes the period's sum, then starts the next period from zero.
						jmxMetric.totalRef.set(jmxMetric.valueTPF);
						jmxMetric.valueTPF = 0;
					} catch (Exception e) {
					}
				}
			};

			// All TPF gauges share one daemon timer. Delay and period are both frequency in ms, so
			// the first value is published after one full period. Timer.schedule throws
			// IllegalArgumentException unless the period is positive.
			TPF_TIMER.schedule(throughputCounter, jmxMetric.frequency, jmxMetric.frequency);
		}

		/*
		 * @see com.fendenor.meter.TemnGauge#getValue()
		 */
		@Override
		public long getValue() {
			// The last value set or published, which is also what the OpenTelemetry callback
			// reports.
			return jmxMetric.totalRef.get();
		}
	}

	/**
	 * Reports the last measured duration in milliseconds as an observable long gauge, with a JMX
	 * copy.
	 */
	private class TemnTimerImpl implements TemnTimer {

		private LongGaugeBuilder timer = null;
		private Attributes labels = null;
		private intTimer jmxMetric = new intTimer();
		/**
		 * Set at construction, so stop without an earlier start measures from the moment the timer
		 * was created.
		 */
		private long realTime = System.currentTimeMillis();

		private TemnTimerImpl(String timerName, String moduleName, String componentName, String description,
				Tag... tags) {
			String metricName = getKey(productName, moduleName, componentName, timerName);

			AttributesBuilder attrBuilder = Attributes.builder();

			if (tags != null) {
				for (int i = 0; i < tags.length; i++)
					attrBuilder.put(tags[i].getKey(), tags[i].getValue());
				labels = attrBuilder.build();
			}
			// One builder per key, shared by all timer instances with the same names.
			timer = registryMapTimer.computeIfAbsent(metricName,
					(metric) -> meter.gaugeBuilder(metricName).ofLongs().setDescription(description));

			if (registryMapObserverTimer.containsKey(timer)) {
				Map<intTimer, Attributes> map = registryMapObserverTimer.get(timer);
				if (!map.containsKey(jmxMetric)) {
					map.put(jmxMetric, labels);
				}
			} else {
				Map<intTimer, Attributes> map = new ConcurrentHashMap<>();

				map.put(jmxMetric, labels);
				registryMapObserverTimer.put(timer, map);

				// One callback per builder. It observes the last recorded duration, not a running
				// clock, so the value stays the same until the next stop or restart.
				timer.buildWithCallback(result -> registryMapObserverTimer.get(timer).forEach((k, v) -> result.observe(k.time.get(), v)));
			}

			register(jmxMetric, "com.fendenor", productName, moduleName, componentName, timerName, tags);
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see com.fendenor.meter.TemnTimer#start()
		 */
		@Override
		public void start() {
			// Moves only the start point; the reported duration keeps its last value.
			realTime = System.currentTimeMillis();
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see com.fendenor.meter.TemnTimer#restart()
		 */
		@Override
		public long restart() {
			// Records the elapsed time and starts the next interval. Example: start at 1000 ms and
			// restart at 1250 ms stores 250 and starts again from about 1250.
			jmxMetric.time.set(System.currentTimeMillis() - realTime);
			realTime = System.currentTimeMillis();
			return jmxMetric.time.get();
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see com.fendenor.meter.TemnTimer#stop()
		 */
		@Override
		public long stop() {
			// Leaves the start point unchanged, so a second stop measures from the same start:
			// stop after 100 ms returns 100, and again at 300 ms returns 300.
			jmxMetric.time.set(System.currentTimeMillis() - realTime);
			return jmxMetric.time.get();
		}
	}

	/**
	 * The counter overloads differ only in which of module and component are null in the key.
	 */
	@Override
	public TemnCounter getCounter(String counterName, String description, Tag... tags) {
		return new TemnCounterImpl(counterName, null, null, description, tags);
	}

	@Override
	public TemnCounter getCounter(String counterName, String moduleName, String description, Tag... tags) {
		return new TemnCounterImpl(counterName, moduleName, null, description, tags);
	}

	@Override
	public TemnCounter getCounter(String counterName, String moduleName, String componentName, String description,
			Tag... tags) {
		return new TemnCounterImpl(counterName, moduleName, componentName, description, tags);
	}

	/**
	 * Plain gauges use frequency 0 with both mode flags off, so no timer task or time-average
	 * counter is made.
	 */
	@Override
	public TemnGauge getGauge(String gaugeName, String description, Tag... tags) {
		return new TemnGaugeImpl(gaugeName, 0, null, null, description, false, false, tags);
	}

	@Override
	public TemnGauge getGauge(String gaugeName, String moduleName, String description, Tag... tags) {
		return new TemnGaugeImpl(gaugeName, 0, moduleName, null, description, false, false, tags);
	}

	@Override
	public TemnGauge getGauge(String gaugeName, String moduleName, String componentName, String description,
			Tag... tags) {
		return new TemnGaugeImpl(gaugeName, 0, moduleName, componentName, description, false, false, tags);
	}

	/**
	 * An empty tag array gives empty attributes rather than null labels.
	 */
	@Override
	public TemnTimer getTimer(String timerName, String description) {
		return new TemnTimerImpl(timerName, null, null, description, new Tag[0]);
	}

	@Override
	public TemnTimer getTimer(String timerName, String description, Tag... tags) {
		return new TemnTimerImpl(timerName, null, null, description, tags);
	}

	@Override
	public TemnTimer getTimer(String timerName, String moduleName, String description, Tag... tags) {
		return new TemnTimerImpl(timerName, moduleName, null, description, tags);
	}

	@Override
	public TemnTimer getTimer(String timerName, String moduleName, String componentName, String description,
			Tag... tags) {
		return new TemnTimerImpl(timerName, moduleName, componentName, description, tags);
	}

	/**
	 * APF gauges turn on frequency mode without total.
	 */
	@Override
	public TemnGauge getGaugeAPF(String gaugeName, int frequency, String description, Tag... tags) {
		return new TemnGaugeImpl(gaugeName, frequency, null, null, description, true, false, tags);
	}

	@Override
	public TemnGauge getGaugeAPF(String gaugeName, int frequency, String moduleName, String description, Tag... tags) {
		return new TemnGaugeImpl(gaugeName, frequency, moduleName, null, description, true, false, tags);
	}

	@Override
	public TemnGauge getGaugeAPF(String gaugeName, int frequency, String moduleName, String componentName,
			String description, Tag... tags) {
		return new TemnGaugeImpl(gaugeName, frequency, moduleName, componentName, description, true, false, tags);
	}

	/**
	 * TPF gauges turn on both flags; frequency is the publish period in milliseconds and must be
	 * positive for the timer schedule.
	 */
	@Override
	public TemnGauge getGaugeTPF(String gaugeName, int frequency, String description, Tag... tags) {
		return new TemnGaugeImpl(gaugeName, frequency, null, null, description, true, true, tags);
	}

	@Override
	public TemnGauge getGaugeTPF(String gaugeName, int frequency, String moduleName, String description, Tag... tags) {
		return new TemnGaugeImpl(gaugeName, frequency, moduleName, null, description, true, true, tags);
	}

	@Override
	public TemnGauge getGaugeTPF(String gaugeName, int frequency, String moduleName, String componentName,
			String description, Tag... tags) {
		return new TemnGaugeImpl(gaugeName, frequency, moduleName, componentName, description, true, true, tags);
	}

	/**
	 * The per-instance registry that the HTTP server or push task reads.
	 */
	@Override
	public CollectorRegistry getCollectorRegistry() {
		return collectorRegistry;
	}

}
