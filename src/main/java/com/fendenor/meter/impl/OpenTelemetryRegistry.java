/*
 * Provides counters, gauges, double gauges and timers that keep their values in local objects and
 * export them through OpenTelemetry meters taken from a shared balancer of exporter endpoints.
 * init must run first: it sets productName, which every metric id carries, and it fills the shared
 * meters map from the comma-separated exporter hosts and ports. Each get or build method turns its
 * arguments into a metric id and, for most kinds, caches one implementation per id in metricMap.
 * Instruments are cached per metric name plus endpoint. Gauge and timer values sit in per-name,
 * per-endpoint maps keyed by attributes, which the instrument's callback reads at each collection.
 */
package com.fendenor.meter.impl;

import com.fendenor.logger.attributes.PID;
import com.fendenor.logger.data.Configuration;
import com.fendenor.meter.AbstractRegistry;
import com.fendenor.meter.TemnCounter;
import com.fendenor.meter.TemnDoubleGauge;
import com.fendenor.meter.TemnGauge;
import com.fendenor.meter.TemnMeter;
import com.fendenor.meter.TemnMetric;
import com.fendenor.meter.TemnMetricId;
import com.fendenor.meter.TemnTimer;
import com.fendenor.meter.helpers.Constants;
import com.fendenor.meter.helpers.Tag;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.common.AttributesBuilder;
import io.opentelemetry.api.metrics.LongCounter;
import io.opentelemetry.api.metrics.MeterProvider;
import io.opentelemetry.api.metrics.ObservableDoubleGauge;
import io.opentelemetry.api.metrics.ObservableLongGauge;
import io.opentelemetry.sdk.metrics.SdkMeterProvider;
import io.opentelemetry.sdk.resources.Resource;
import io.opentelemetry.semconv.resource.attributes.ResourceAttributes;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.DoubleSupplier;
import java.util.function.LongSupplier;

public class OpenTelemetryRegistry extends AbstractRegistry implements TemnMeter {
  private static final String OPENTELEMETRY_PROVIDER_NAME = "opentelemetry";

  /**
   * Set by init and put into every metric id that the get methods build; it stays null until init
   * runs.
   */
  protected String productName;

  /* OTELEMETRY */

  private final Map<String, LongCounter> otCounterByMetricId = new ConcurrentHashMap<>();
  /**
   * Long gauge instruments keyed by full metric name followed by endpoint, so a name gets one
   * instrument per exporter endpoint; it is only used through computeIfAbsent, so each key builds
   * its instrument once.
   */
  private final Map<String, ObservableLongGauge> otLongGaugeByMetricId = new ConcurrentHashMap<>();

  /**
   * For each name-plus-endpoint key, holds the long gauges whose values the matching instrument's
   * callback records, one per attribute set; the size of an entry drives the renaming check in
   * TemnGaugeImpl.
   */
  private final Map<String, FixedSizeLinkedHashMap<Attributes, LongGauge>> temnGaugeByAttributesAndMetricId =
      new ConcurrentHashMap<>();

  /**
   * Double gauge instruments, keyed the same way as the long gauges.
   */
  private final Map<String, ObservableDoubleGauge> otDoubleGaugeByMetricId =
      new ConcurrentHashMap<>();
  /**
   * Double gauge values read by the matching callback; here the first gauge put for an attribute
   * set keeps its place.
   */
  private final Map<String, FixedSizeLinkedHashMap<Attributes, DoubleGauge>> temnDoubleGaugeByAttributesAndMetricId =
      new ConcurrentHashMap<>();


  /**
   * Timers are exported as long gauge instruments with unit ms, keyed by name plus endpoint like
   * the gauges.
   */
  private final Map<String, ObservableLongGauge> otTimerByMetricId = new ConcurrentHashMap<>();

  /**
   * Timers whose values the matching timer instrument's callback records, one per attribute set.
   */
  private final Map<String, FixedSizeLinkedHashMap<Attributes, Timer>> temnTimerByAttributesAndMetricId =
      new ConcurrentHashMap<>();

  /**
   * Holds one metric object per id across all kinds. The build methods cast what computeIfAbsent
   * returns, so asking for a timer with an id already cached as a counter throws
   * ClassCastException. The duplicate-callback checks also look here.
   */
  private final Map<TemnMetricId, TemnMetric> metricMap = new ConcurrentHashMap<>();

  private SdkMeterProvider sdkMeterProvider;

  /**
   * Read from configuration when the registry is constructed; when true, init adds no endpoints to
   * the shared meters map.
   */
  private boolean disableMeter =
      Boolean.valueOf(Configuration.getEnv("temn.meter.disabled", Boolean.toString(false)));

  /**
   * Parsed once when the class loads; a value that is not an integer makes Integer.parseInt throw,
   * and class initialization fails.
   */
  private static final int ATTRIBUTE_SIZE =
      Integer.parseInt(Configuration.getEnv("temn.meter.attribute.size", Constants.DEFAULT_PROP_METER_ATTRIBUTE_SIZE));
  /**
   * Size given to each FixedSizeLinkedHashMap of attribute sets; this value minus one also bounds
   * the long gauge renaming check.
   */
  private static final int ATTRIBUTE_MAP_SIZE =
      Integer.parseInt(Configuration.getEnv("temn.meter.attributeMap.size", Constants.DEFAULT_PROP_METER_ATTRIBUTE_MAP_SIZE));

  /**
   * Exclusive upper bound of the random suffix added to a long gauge name when the gauge is moved
   * to a new instrument.
   */
  private static final int INSTRUMENT_RANGE =
      Integer.parseInt(Configuration.getEnv("temn.meter.instrument.size", Constants.DEFAULT_PROP_METER_INSTRUMENT_SIZE));

  private static final boolean OPTIMIZE_METRICS = Boolean.valueOf(
      Configuration.getEnv("temn.meter.metrics.optimize", Boolean.toString(false)));

  /**
   * Shared by all registries. Each metric asks it for a TemnMeterDetail and skips export when it
   * returns null.
   */
  private static TemnLoadBalancer loadBalancer = RoundRobinLoadBalancer.getInstance();

  /**
   * The same map the balancer holds, keyed by each host's position in the configured list;
   * buildMeterProviders fills it and buildLongGauge checks its size.
   */
  private static Map<Integer, TemnMeterDetail> meters = RoundRobinLoadBalancer.meterMap;

  @Override
  public String getProviderName() {
    return OPENTELEMETRY_PROVIDER_NAME;
  }

  /**
   * Stores the product name and, unless the meter is disabled,
   * builds the meter providers for the configured exporter hosts and ports
   *
   * @param productName
   */
  @Override
  public void init(String productName) {
    this.productName = productName;
    // The return value is not kept; the providers stay reachable through the shared meters map
    // that buildMeterProviders fills.
    if (!disableMeter)
      buildMeterProvider(productName);
  }

  /**
   * Build meter provider based on host names and ports,
   * if host names and ports configuration divided by ',' then list of SdkMeterProvider will be filled
   * otherwise list of SdkMeterProvider will filled by one SdkMeterProvider
   *
   * @param productName
   * @return list of SdkMeterProvider information
   */
  protected List<MeterProvider> buildMeterProviders(String productName) {
    // Both settings may list several entries separated by commas, paired by position. For example,
    // hosts "a,b" and ports "4317,4318" give meters entry 0 for a:4317 and entry 1 for b:4318.
    String exporterHost = Configuration.getEnv("temn.meter.exporter.host", Constants.DEFAULT_PROP_METER_EXPORTER_HOST);
    String exporterPort = Configuration.getEnv("temn.meter.exporter.port", Constants.DEFAULT_PROP_METER_EXPORTER_PORT);
    List<String> hostList = Arrays.asList(exporterHost.split(","));
    List<String> portList = Arrays.asList(exporterPort.split(","));
    List<MeterProvider> sdkProviderList = new ArrayList<>();
    // Counts hosts as they are walked, since the lambda cannot update a plain local. A host with
    // no port at its index makes portList.get throw IndexOutOfBoundsException, and extra ports are
    // ignored.
    AtomicInteger portIndex = new AtomicInteger(0);

    hostList.stream().forEach(hostname -> {
          TemnMeterDetail temnMeterDetail = new TemnMeterDetail(hostname, portList.get(portIndex.getAndIncrement()), productName);
          sdkProviderList.add(temnMeterDetail.getSdkMeterProvider());
          // getAndIncrement has already advanced the index, so get() - 1 is this host's position;
          // the same value keys the meters entry below.
          RoundRobinLoadBalancer.DIAGNOSTIC_LOGGER.prepareInfo("Endpoint:" + "http://" + hostname + ":" + portList.get(portIndex.get() - 1)).log();
          // Keys run from 0 to the host count minus one, so a later call replaces the shared
          // entries at those positions.
          meters.put(portIndex.intValue() - 1, temnMeterDetail);
        });

    return sdkProviderList;
  }

  /**
   * Build the meter providers from the configured hosts and ports
   * and return the first one
   *
   * @param productName
   * @return first MeterProvider
   */
  protected MeterProvider buildMeterProvider(String productName) {
    return buildMeterProviders(productName).get(0);
  }

  /**
   *  Build resource information that will be used to export metrics into opentelemetry system
   *
   * @param productName
   * @return Resource
   */
  protected Resource buildResource(String productName) {
    // These stay "unknown" when the local host cannot be resolved; if only the second lookup
    // fails, the host name already read is kept.
    String hostname = "unknown";
    String ip = "unknown";

    try {
      hostname = InetAddress.getLocalHost().getHostName();
      ip = InetAddress.getLocalHost().getHostAddress();
    } catch (UnknownHostException ignore) {
    }

    // Merging onto Resource.getDefault() keeps the SDK defaults and lets these attributes take
    // precedence; the service name becomes "TEMN-" followed by the product name.
    return Resource.getDefault()
        .merge(Resource.builder()
            .put(ResourceAttributes.SERVICE_NAME, "TEMN-" + productName)
            .put(ResourceAttributes.PROCESS_PID, Long.valueOf(PID.get()))
            .put("net.host.name", hostname)
            .put("net.host.ip", ip)
            .put("organisation", "Fendenor")
            .build());
  }

  /**
   * Counter that sends increments to an OpenTelemetry LongCounter and keeps a running total in
   * internalCounter, whose result inc returns.
   */
  private class TemnCounterImpl implements TemnCounter {
    private final TemnMetricId metricId;
    private LongCounter counter;
    private final Attributes labels;
    private final Counter internalCounter = new Counter();

    private TemnCounterImpl(TemnMetricId metricId, String description) {
      this.metricId = metricId;
      this.labels = buildAttributes(metricId.getMetricFullName(), metricId.getTags());

      // The constructor builds the instrument with its description on the endpoint chosen here;
      // inc may later build one on another endpoint without a description.
      TemnMeterDetail temnMeterDetail = loadBalancer.getMeter();

      if (temnMeterDetail != null) {
        // Counters that share a full name on one endpoint share one LongCounter and are told apart
        // only by their attributes.
        counter = otCounterByMetricId.computeIfAbsent(
            metricId.getMetricFullName() + temnMeterDetail.getEndpoint(),
            metric -> temnMeterDetail.getTemnMeter(this.metricId.getProductName())
                .counterBuilder(metricId.getMetricFullName())
                .setDescription(description)
                .setUnit("1")
                .build());

        // Registered only when an endpoint was available; otherwise the internal counter still
        // counts but is not registered.
        register(internalCounter, JMX_DOMAIN_NAME, metricId);
      }
    }

    @Override
    public TemnMetricId getId() {
      return metricId;
    }

    @Override
    public long inc(long amount) {
      // The balancer is asked again on every increment instead of reusing the constructor's
      // endpoint, and the counter is looked up or created for whichever endpoint it returns.
      TemnMeterDetail temnMeterDetail = loadBalancer.getMeter();

      if (temnMeterDetail != null) {
        counter = otCounterByMetricId.computeIfAbsent(
            metricId.getMetricFullName() + temnMeterDetail.getEndpoint(),
            metric -> temnMeterDetail.getTemnMeter(metricId.getProductName())
                .counterBuilder(metricId.getMetricFullName())
                .setUnit("1")
                .build());

        if (labels != null) {
          counter.add(amount, labels);
        } else {
          counter.add(amount);
        }
      }

      // The local total grows even when no endpoint is available, so the return value does not
      // show whether the increment was exported.
      return internalCounter.inc(amount);
    }

    @Override
    public long inc() {
      return inc(1);
    }
  }

  /* GAUGE */
  private class TemnGaugeImpl implements TemnGauge {

    private final TemnMetricId metricId;
    private final LongGauge longGauge;

    private TemnGaugeImpl(TemnMetricId metricId, String description, String unit,
        LongGauge.GaugeMode mode, long periodMillis, LongSupplier callback) {

      // The endpoint is chosen before the name check because the size limit is counted per name
      // and endpoint.
      TemnMeterDetail temnMeterDetail = loadBalancer.getMeter();


      // When more than ATTRIBUTE_SIZE (default 1000) attribute sets are already held for this
      // metric on the chosen endpoint, or its map already holds ATTRIBUTE_MAP_SIZE (default 50),
      // the gauge is moved to a new instrument name instead of growing that set further.
      if (temnMeterDetail != null
          && (temnGaugeByAttributesAndMetricId.containsKey(metricId.getMetricFullName() + temnMeterDetail.getEndpoint())
          && temnGaugeByAttributesAndMetricId.get(
          metricId.getMetricFullName() + temnMeterDetail.getEndpoint()).size() > Math.min(ATTRIBUTE_SIZE, ATTRIBUTE_MAP_SIZE - 1))) {

        // The new id carries the original tags but null module, component and product; from here
        // on, the gauge uses it for its instrument, labels and registration.
        metricId = buildMetricId(getMetricName(metricId.getMetricFullName()), metricId);
      }

      this.metricId = metricId;
      // Labels come from the id that may have been renamed, so the INSTRUMENT_NAME attribute
      // includes any random suffix.
      Attributes labels = buildAttributes(metricId.getMetricFullName(), metricId.getTags());

      // The local gauge is built whether or not an endpoint is available; in CALLBACK mode it is
      // handed the supplier.
      longGauge = new LongGauge(mode, periodMillis);
      if (mode == LongGauge.GaugeMode.CALLBACK) {
        longGauge.setLongSupplier(callback);
      }
      if (temnMeterDetail != null) {
        // Only the first gauge for a name and endpoint builds the instrument. Its callback records
        // every gauge in that key's attribute map at each collection, so gauges added later are
        // exported without a new instrument.
        otLongGaugeByMetricId.computeIfAbsent(
            metricId.getMetricFullName() + temnMeterDetail.getEndpoint(),
            metric -> temnMeterDetail.getTemnMeter(this.metricId.getProductName())
                .gaugeBuilder(this.metricId.getMetricFullName())
                .ofLongs()
                .setDescription(description)
                .setUnit(unit != null ? unit : "No unit")
                .buildWithCallback(measurement -> temnGaugeByAttributesAndMetricId
                    .getOrDefault(this.metricId.getMetricFullName() + temnMeterDetail.getEndpoint(),
                        null)
                    .forEach((attributes,
                        internalGauge) -> measurement.record(internalGauge.getValue(), attributes))));


        // The map entry is added after the instrument exists; the instrument's callback looks it
        // up by the same name-plus-endpoint key.
        if (temnGaugeByAttributesAndMetricId.containsKey(this.metricId.getMetricFullName() + temnMeterDetail
            .getEndpoint())) {
          FixedSizeLinkedHashMap<Attributes, LongGauge> attributesMap = temnGaugeByAttributesAndMetricId
              .get(this.metricId.getMetricFullName() + temnMeterDetail.getEndpoint());
          // A later gauge with the same labels replaces the earlier one, so its values are the
          // ones exported.
          attributesMap.put(labels, longGauge);
        } else {
          // The first gauge for this key starts a new attribute map sized by ATTRIBUTE_MAP_SIZE.
          FixedSizeLinkedHashMap<Attributes, LongGauge> attributesMap = new FixedSizeLinkedHashMap<Attributes, LongGauge>(ATTRIBUTE_MAP_SIZE);
          attributesMap.put(labels, longGauge);
          temnGaugeByAttributesAndMetricId.put(this.metricId.getMetricFullName() + temnMeterDetail
              .getEndpoint(), attributesMap);
        }

        // Registered under the id actually used, which is the renamed one when the limit was
        // reached.
        register(longGauge, JMX_DOMAIN_NAME, metricId);
      }
    }

    private String getMetricName(String metricName) {
      // Adds a random suffix from 0 to INSTRUMENT_RANGE - 1. With a range of 10, "orders.size"
      // becomes one of "orders.size.0" to "orders.size.9"; two moved gauges can draw the same
      // suffix and share an instrument.
      metricName = metricName + "." + new Random().nextInt(INSTRUMENT_RANGE);
      return metricName;
    }

    @Override
    public TemnMetricId getId() {
      return metricId;
    }

    @Override
    public long value(long value) {
      // The value lives in the local gauge, which the exporter callback reads at collection.
      return longGauge.setValue(value);
    }

    @Override
    public long getValue() {
      return longGauge.getValue();
    }
  }

  /* DOUBLE GAUGE */
  private class TemnDoubleGaugeImpl implements TemnDoubleGauge {

    private final TemnMetricId metricId;
    private final DoubleGauge doubleGauge;

    private TemnDoubleGaugeImpl(TemnMetricId metricId, String description, String unit,
        DoubleGauge.GaugeMode mode, DoubleSupplier callback) {

      this.metricId = metricId;
      // Double gauges skip the renaming step, so labels and instrument always use the id passed
      // in.
      Attributes labels = buildAttributes(metricId.getMetricFullName(), metricId.getTags());

      doubleGauge = new DoubleGauge(mode);
      if (mode == DoubleGauge.GaugeMode.CALLBACK) {
        doubleGauge.setDoubleSupplier(callback);
      }

      TemnMeterDetail temnMeterDetail = loadBalancer.getMeter();

      if (temnMeterDetail != null) {
        // Built without ofLongs, so the instrument records doubles; apart from that it follows the
        // long gauge path.
        otDoubleGaugeByMetricId.computeIfAbsent(
            metricId.getMetricFullName() + temnMeterDetail.getEndpoint(),
            metric -> temnMeterDetail.getTemnMeter(this.metricId.getProductName())
                .gaugeBuilder(metricId.getMetricFullName())
                .setDescription(description)
                .setUnit(unit != null ? unit : "")
                .buildWithCallback(measurement -> temnDoubleGaugeByAttributesAndMetricId
                    .getOrDefault(metricId.getMetricFullName() + temnMeterDetail.getEndpoint(), null)
                    .forEach((attributes,
                        internalGauge) -> measurement.record(internalGauge.getValue(), attributes))));

        if (temnDoubleGaugeByAttributesAndMetricId.containsKey(metricId.getMetricFullName() + temnMeterDetail
            .getEndpoint())) {
          FixedSizeLinkedHashMap<Attributes, DoubleGauge> attributesMap =
              temnDoubleGaugeByAttributesAndMetricId
                  .get(metricId.getMetricFullName() + temnMeterDetail.getEndpoint());
          // putIfAbsent keeps the gauge already held for these labels, so a later gauge with equal
          // labels on this endpoint holds values that are not exported.
          attributesMap.putIfAbsent(labels, doubleGauge);
        } else {
          FixedSizeLinkedHashMap<Attributes, DoubleGauge> attributesMap = new FixedSizeLinkedHashMap<Attributes, DoubleGauge>(ATTRIBUTE_MAP_SIZE);
          attributesMap.put(labels, doubleGauge);
          temnDoubleGaugeByAttributesAndMetricId.put(metricId.getMetricFullName() + temnMeterDetail
              .getEndpoint(), attributesMap);
        }

        // Registered only when an endpoint was available, as with the other kinds.
        register(doubleGauge, JMX_DOMAIN_NAME, metricId);
      }
    }

    @Override
    public TemnMetricId getId() {
      return metricId;
    }

    @Override
    public double value(double value) {
      return doubleGauge.setValue(value);
    }

    @Override
    public double getValue() {
      return doubleGauge.getValue();
    }
  }

  /* TIMER */
  private class TemnTimerImpl implements TemnTimer {

    private final TemnMetricId metricId;

    /**
     * Its getValue is what the instrument callback records under unit ms; start, restart and stop
     * act on it directly.
     */
    private final Timer internalTimer = new Timer();

    private TemnTimerImpl(TemnMetricId metricId, String description, Tag... tags) {
      this.metricId = metricId;
      Attributes labels = buildAttributes(metricId.getMetricFullName(), metricId.getTags());

      TemnMeterDetail temnMeterDetail = loadBalancer.getMeter();

      if (temnMeterDetail != null) {
        // One long gauge instrument per name and endpoint serves every timer of that name, told
        // apart by attributes.
        otTimerByMetricId.computeIfAbsent(
            metricId.getMetricFullName() + temnMeterDetail.getEndpoint(),
            metric -> temnMeterDetail.getTemnMeter(this.metricId.getProductName())
                .gaugeBuilder(metricId.getMetricFullName())
                .ofLongs()
                .setDescription(description)
                .setUnit("ms")
                .buildWithCallback(measurement -> temnTimerByAttributesAndMetricId
                    .getOrDefault(metricId.getMetricFullName() + temnMeterDetail.getEndpoint(), null)
                    .forEach((attributes, t) -> measurement.record(t.getValue(), attributes))));

        if (temnTimerByAttributesAndMetricId.containsKey(
            metricId.getMetricFullName() + temnMeterDetail.getEndpoint())) {
          FixedSizeLinkedHashMap<Attributes, Timer> attributeMap = temnTimerByAttributesAndMetricId
              .get(metricId.getMetricFullName() + temnMeterDetail.getEndpoint());
          // As with double gauges, the first timer held for these labels stays the exported one.
          attributeMap.putIfAbsent(labels, internalTimer);
        } else {
          FixedSizeLinkedHashMap<Attributes, Timer> attributesMap = new FixedSizeLinkedHashMap<Attributes, Timer>(ATTRIBUTE_MAP_SIZE);
          attributesMap.put(labels, internalTimer);
          temnTimerByAttributesAndMetricId.put(metricId.getMetricFullName() + temnMeterDetail.getEndpoint(), attributesMap);
        }

        register(internalTimer, JMX_DOMAIN_NAME, metricId);
      }
    }

    @Override
    public TemnMetricId getId() {
      return metricId;
    }

    @Override
    public void start() {
      internalTimer.start();
    }

    @Override
    public long restart() {
      return internalTimer.restart();
    }

    @Override
    public long stop() {
      return internalTimer.stop();
    }
  }

  protected Attributes buildAttributes(String metricName, Tag... tags) {
    AttributesBuilder attrBuilder = Attributes.builder();

    // Text from the first "._" onward is cut from the name; for example, "orders.size._x1" gives
    // INSTRUMENT_NAME "orders.size".
    if (metricName.contains("._")) {
      metricName = metricName.substring(0, metricName.indexOf("._"));
    }

    attrBuilder.put("INSTRUMENT_NAME", metricName);

    // An empty tag array still yields INSTRUMENT_NAME alone; only a null array skips it.
    if (tags != null) {
      for (int i = 0; i < tags.length; i++) {
        attrBuilder.put(tags[i].getKey(), tags[i].getValue());
      }

      return attrBuilder.build();
    }

    // With null tags the result is empty and carries no INSTRUMENT_NAME.
    return Attributes.empty();
  }

  @Override
  public TemnCounter getCounter(String counterName, String moduleName, String componentName,
      String description, boolean withUUID, Tag... tags) {
    // A null description becomes empty. Calls that produce an equal id return the cached counter,
    // which keeps the description from the first call.
    TemnMetricId metricId =
        buildMetricId(counterName, moduleName, componentName, productName, withUUID, tags);
    if (description == null) {
      description = "";
    }
    return buildCounter(metricId, description);
  }

  protected TemnCounter buildCounter(TemnMetricId metricId, String description) {
    // computeIfAbsent runs the constructor at most once per id, so the endpoint is chosen once,
    // when the counter is created.
    return (TemnCounter) metricMap.computeIfAbsent(metricId,
        key -> new TemnCounterImpl(metricId, description));
  }

  @Override
  public TemnTimer getTimer(String timerName, String moduleName, String componentName,
      String description, boolean withUUID, Tag... tags) {

    TemnMetricId metricId =
        buildMetricId(timerName, moduleName, componentName, productName, withUUID, tags);
    if (description == null) {
      description = "";
    }
    return buildTimer(metricId, description);

  }

  protected TemnTimer buildTimer(TemnMetricId metricId, String description) {
    // Timers are cached per id the same way as counters.
    return (TemnTimer) metricMap.computeIfAbsent(metricId,
        key -> new TemnTimerImpl(metricId, description));
  }

  @Override
  public TemnGauge getGauge(String gaugeName, String moduleName, String componentName,
      String description, String unit, boolean withUUID, Tag... tags) {

    TemnMetricId metricId =
        buildMetricId(gaugeName, moduleName, componentName, productName, withUUID, tags);
    if (description == null) {
      description = "";
    }
    return buildLongGauge(metricId, description, unit, LongGauge.GaugeMode.NORMAL, 0, null);

  }


  @Override
  public void buildLongGaugeWithCallback(String gaugeName, String moduleName, String componentName,
      String description, String unit, LongSupplier supplier, boolean withUUID, Tag... tags) {
    TemnMetricId metricId =
        buildMetricId(gaugeName, moduleName, componentName, productName, withUUID, tags);
    if (description == null) {
      description = "";
    }
    // The gauge built here is not returned; the caller only supplies the callback.
    buildLongGauge(metricId, description, unit, LongGauge.GaugeMode.CALLBACK, 0, supplier);
  }

  protected TemnGauge buildLongGauge(TemnMetricId metricId, String description, String unit,
      LongGauge.GaugeMode mode, long periodMillis, LongSupplier supplier) {
    // Any metric already cached under an equal id, with or without a callback, makes this fail;
    // for example, getGauge followed by buildLongGaugeWithCallback that produces the same id
    // throws.
    if (mode == LongGauge.GaugeMode.CALLBACK && metricMap.containsKey(metricId)) {
      loggerAlert.prepareError("You cannot register twice the same callback!").log();
      throw new IllegalArgumentException(
          "You cannot register twice the same callback for metric: " + metricId + " !");
    }

    // With more than one exporter, every call builds a new gauge so that each one asks the
    // balancer for a meter, and it takes the place of the earlier gauge with the same labels on
    // that endpoint. These gauges are never cached in metricMap, so the duplicate-callback check
    // above never sees them.
    if(meters.size() > 1) {
      return new TemnGaugeImpl(metricId, description, unit, mode, periodMillis, supplier);
    }

    // With one exporter or none, long gauges are cached per id like the other kinds.
    return (TemnGauge) metricMap.computeIfAbsent(metricId,
        key -> new TemnGaugeImpl(metricId, description, unit, mode, periodMillis, supplier));
  }

  @Override
  public TemnDoubleGauge getDoubleGauge(String gaugeName, String moduleName, String componentName,
      String description, String unit, boolean withUUID, Tag... tags) {

    TemnMetricId metricId =
        buildMetricId(gaugeName, moduleName, componentName, productName, withUUID, tags);
    if (description == null) {
      description = "";
    }
    return buildDoubleGauge(metricId, description, unit, DoubleGauge.GaugeMode.NORMAL, null);
  }

  @Override
  public void buildDoubleGaugeWithCallback(String gaugeName, String moduleName,
      String componentName, String description, String unit, DoubleSupplier supplier,
      boolean withUUID, Tag... tags) {
    TemnMetricId metricId =
        buildMetricId(gaugeName, moduleName, componentName, productName, withUUID, tags);
    if (description == null) {
      description = "";
    }
    buildDoubleGauge(metricId, description, unit, DoubleGauge.GaugeMode.CALLBACK, supplier);
  }

  protected TemnDoubleGauge buildDoubleGauge(TemnMetricId metricId, String description, String unit,
      DoubleGauge.GaugeMode mode, DoubleSupplier callback) {
    // The same rule holds for double gauges: an equal id already in metricMap rejects the callback
    // form.
    if (mode == DoubleGauge.GaugeMode.CALLBACK && metricMap.containsKey(metricId)) {
      loggerAlert.prepareError("You cannot register twice the same callback!").log();
      throw new IllegalArgumentException(
          "You cannot register twice the same callback for metric: " + metricId + " !");
    }

    return (TemnDoubleGauge) metricMap.computeIfAbsent(metricId,
        key -> new TemnDoubleGaugeImpl(metricId, description, unit, mode, callback));
  }

  @Override
  public TemnGauge getGaugeAPF(String gaugeName, int frequency, String moduleName,
      String componentName, String description, String unit, Tag... tags) {

    // Never adds a UUID to the id; frequency is passed as the gauge's period argument, with
    // AVERAGE mode.
    TemnMetricId metricId =
        buildMetricId(gaugeName, moduleName, componentName, productName, false, tags);
    if (description == null) {
      description = "";
    }
    return buildLongGauge(metricId, description, unit, LongGauge.GaugeMode.AVERAGE, frequency,
        null);
  }

  @Override
  public TemnGauge getGaugeTPF(String gaugeName, int frequency, String moduleName,
      String componentName, String description, String unit, Tag... tags) {

    // Same as getGaugeAPF but in THROUGHPUT mode.
    TemnMetricId metricId =
        buildMetricId(gaugeName, moduleName, componentName, productName, false, tags);
    if (description == null) {
      description = "";
    }
    return buildLongGauge(metricId, description, unit, LongGauge.GaugeMode.THROUGHPUT, frequency,
        null);
  }

  protected TemnMetricId buildMetricId(String metricName, String moduleName, String componentName,
      String productName, boolean withUUID, Tag[] tags) {
    // Argument order differs from the DefaultMetricId constructor: tags come before withUUID.
    return new DefaultMetricId(metricName, moduleName, componentName, productName, tags, withUUID);
  }

  protected TemnMetricId buildMetricId(String metricName, TemnMetricId metric) {
    // Used for the renamed long gauge; only the tags of the original id are carried over.
    return buildMetricId(metricName, null, null, null, false, metric.getTags());
  }

}
