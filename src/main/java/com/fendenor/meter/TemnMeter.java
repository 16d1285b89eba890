package com.fendenor.meter;

import com.fendenor.meter.helpers.Tag;

import java.util.function.DoubleSupplier;
import java.util.function.LongSupplier;

/**
 * The {@link TemnMeter} is a meter registry to access all meter/metrics.
 * Each user can implement a {@link TemnMeter} by using the service file {@link TemnMeter}
 */
public interface TemnMeter {
    /**
     * FactoryRegistry dereferences this and compares it case-insensitively with
     * temn.meter.provider, so it must not return null.
     */
    String getProviderName();
    /**
     * FactoryRegistry calls this once with the product name before handing the instance out;
     * providers that do not match are never initialised.
     */
    void init(final String productName);

    /**
     * Short forms pass null module and component, withUUID false and a null tags array.
     */
    public default TemnCounter getCounter(final String counterName, final String description) {
        // The cast passes a null tags array rather than a one-element array holding null, so
        // implementations must accept tags == null.
        return getCounter(counterName, null, null, description, false, (Tag[]) null);
    }

    public default TemnCounter getCounter(final String counterName, final String description, boolean withUUID) {
        return getCounter(counterName, null, null, description, withUUID,(Tag[]) null);
    }

    public default TemnCounter getCounter(final String counterName, final String description, final Tag... tags) {
        return getCounter(counterName, null, null, description, false, tags);
    }

    public default TemnCounter getCounter(final String counterName, final String description, boolean withUUID, final Tag... tags) {
        return getCounter(counterName, null, null, description, withUUID, tags);
    }

    /**
     * With strings only, the count decides the meaning: two are name and description, three add
     * the module, four add the component. A bare null as third argument binds to tags instead,
     * making the second string the description.
     */
    public default TemnCounter getCounter(final String counterName, final String moduleName, final String description, final Tag... tags) {
        // Resolves to the componentName overload below, which then adds withUUID false.
        return getCounter(counterName, moduleName, null, description, tags);
    }

    public default TemnCounter getCounter(final String counterName, final String moduleName, final String description, boolean withUUID, final Tag... tags) {
        return getCounter(counterName, moduleName, null, description, withUUID, tags);
    }

    public default TemnCounter getCounter(final String counterName, final String moduleName, final String componentName, final String description, final Tag... tags) {
        return getCounter(counterName, moduleName, componentName, description, false, tags);
    }

    /**
     * Every counter overload ends here, so moduleName, componentName and tags may each be null,
     * and withUUID is false unless given.
     */
    public TemnCounter getCounter(final String counterName, final String moduleName,  final String componentName, final String description, boolean withUUID, final Tag... tags);

    /**
     * As for counters, the cast sends a null tags array, and the unit is null.
     */
    public default TemnGauge getGauge(final String gaugeName, final String description) {
        return getGauge(gaugeName, null, null, description, null, false, (Tag[]) null);
    }

    public default TemnGauge getGauge(final String gaugeName, final String description, boolean withUUID) {
        return getGauge(gaugeName, null, null, description, null, withUUID, (Tag[]) null);
    }

    public default TemnGauge getGauge(final String gaugeName, final String description, final Tag... tags) {
        return getGauge(gaugeName, null, null, description, null, false, tags);
    }

    public default TemnGauge getGauge(final String gaugeName, final String description, boolean withUUID, final Tag... tags) {
        return getGauge(gaugeName, null, null, description, null, withUUID, tags);
    }

    public default TemnGauge getGauge(final String gaugeName, final String moduleName, final String description, final Tag... tags) {
        return getGauge(gaugeName, moduleName, null, description, null, false, tags);
    }

    public default TemnGauge getGauge(final String gaugeName, final String moduleName, final String description, boolean withUUID, final Tag... tags) {
        return getGauge(gaugeName, moduleName, null, description, null, withUUID, tags);
    }

    public default TemnGauge getGauge(final String gaugeName, final String moduleName, final String componentName, final String description, final Tag... tags) {
        return getGauge(gaugeName, moduleName, componentName, description, null, false, tags);
    }

    public default TemnGauge getGauge(final String gaugeName, final String moduleName, final String componentName, final String description, boolean withUUID, final Tag... tags) {
        return getGauge(gaugeName, moduleName, componentName, description, null, withUUID, tags);
    }

    /**
     * Five strings select this overload, making the fifth the unit; the shorter gauge overloads
     * pass a null unit.
     */
    public default TemnGauge getGauge(final String gaugeName, final String moduleName, final String componentName, final String description, final String unit, final Tag... tags) {
        return getGauge(gaugeName, moduleName, componentName, description, unit, false, tags);
    }

    /**
     * All gauge overloads end here, with unit possibly null as well as module, component and tags.
     */
    public TemnGauge getGauge(final String gaugeName, final String moduleName, final String componentName, final String description, final String unit, boolean withUUID, final Tag... tags);

    /**
     * Returns no handle, unlike getGauge; the default only adds withUUID false.
     */
    public default void buildLongGaugeWithCallback(final String gaugeName, final String moduleName, final String componentName, final String description, final String unit, final LongSupplier supplier, final Tag... tags) {
        buildLongGaugeWithCallback(gaugeName, moduleName, componentName, description, unit, supplier, false, tags);
    }

    public void buildLongGaugeWithCallback(final String gaugeName, final String moduleName, final String componentName, final String description, final String unit, final LongSupplier supplier, boolean withUUID, final Tag... tags);

    /**
     * Same overload rules as getGauge for double values; overloads without a unit pass null.
     */
    public default TemnDoubleGauge getDoubleGauge(final String gaugeName, final String description) {
        return getDoubleGauge(gaugeName, null, null, description, null, false, (Tag[]) null);
    }

    public default TemnDoubleGauge getDoubleGauge(final String gaugeName, final String description, boolean withUUID) {
        return getDoubleGauge(gaugeName, null, null, description, null, withUUID, (Tag[]) null);
    }

    public default TemnDoubleGauge getDoubleGauge(final String gaugeName, final String description, final Tag... tags) {
        return getDoubleGauge(gaugeName, null, null, description, null, false, tags);
    }

    public default TemnDoubleGauge getDoubleGauge(final String gaugeName, final String description, boolean withUUID, final Tag... tags) {
        return getDoubleGauge(gaugeName, null, null, description, null, withUUID, tags);
    }

    public default TemnDoubleGauge getDoubleGauge(final String gaugeName, final String moduleName, final String description, final Tag... tags) {
        return getDoubleGauge(gaugeName, moduleName, null, description, null, false, tags);
    }

    public default TemnDoubleGauge getDoubleGauge(final String gaugeName, final String moduleName, final String description, boolean withUUID, final Tag... tags) {
        return getDoubleGauge(gaugeName, moduleName, null, description, null, withUUID, tags);
    }

    public default TemnDoubleGauge getDoubleGauge(final String gaugeName, final String moduleName, final String componentName, final String description, final Tag... tags) {
        return getDoubleGauge(gaugeName, moduleName, componentName, description, null, false, tags);
    }

    public default TemnDoubleGauge getDoubleGauge(final String gaugeName, final String moduleName, final String componentName, final String description, boolean withUUID, final Tag... tags) {
        return getDoubleGauge(gaugeName, moduleName, componentName, description, null, withUUID, tags);
    }

    public default TemnDoubleGauge getDoubleGauge(final String gaugeName, final String moduleName,  final String componentName,final String description, final String unit, final Tag... tags) {
        return getDoubleGauge(gaugeName, moduleName, componentName, description, unit, false, tags);
    }

    /**
     * Terminal double gauge overload; module, component, unit and tags may arrive null.
     */
    public TemnDoubleGauge getDoubleGauge(final String gaugeName,
                                          final String moduleName,
                                          final String componentName,
                                          final String description,
                                          final String unit,
                                          boolean withUUID,
                                          final Tag... tags);

    /**
     * Returns no handle; the default only adds withUUID false.
     */
    public default void buildDoubleGaugeWithCallback(final String gaugeName, final String moduleName, final String componentName, final String description, final String unit, final DoubleSupplier supplier, final Tag... tags) {
        buildDoubleGaugeWithCallback(gaugeName, moduleName, componentName, description, unit, supplier, false, tags);
    }

    public void buildDoubleGaugeWithCallback(final String gaugeName, final String moduleName, final String componentName, final String description, final String unit, final DoubleSupplier supplier, boolean withUUID, final Tag... tags);

    /**
     * Timers follow the counter overload rules: the string count selects name, module and
     * component, and withUUID defaults to false.
     */
    public default TemnTimer getTimer(final String timerName, final String description) {
        return getTimer(timerName, null, null, description, false, (Tag[]) null);
    }

    public default TemnTimer getTimer(final String timerName, final String description, boolean withUUID) {
        return getTimer(timerName, null, null, description, withUUID, (Tag[]) null);
    }

    public default TemnTimer getTimer(final String timerName, final String description, final Tag... tags) {
        return getTimer(timerName, null, null, description, false, tags);
    }

    public default TemnTimer getTimer(final String timerName, final String description, boolean withUUID, final Tag... tags) {
        return getTimer(timerName, null, null, description, withUUID, tags);
    }

    public default TemnTimer getTimer(final String timerName, final String moduleName, final String description, final Tag... tags) {
        return getTimer(timerName, moduleName, null, description, tags);
    }

    public default TemnTimer getTimer(final String timerName, final String moduleName, final String description, boolean withUUID, final Tag... tags) {
        return getTimer(timerName, moduleName, null, description, withUUID, tags);
    }

    public default TemnTimer getTimer(final String timerName, final String moduleName, final String componentName, final String description, final Tag... tags) {
        return getTimer(timerName, moduleName, componentName, description, false, tags);
    }

    /**
     * Every timer overload ends here, so module, component and tags may be null.
     */
    public TemnTimer getTimer(final String timerName, final String moduleName, final String componentName, final String description, boolean withUUID, final Tag... tags);

    /**
     * It registers a Gauge with an API Performance Frequency.
     * @param gaugeName          name of the gauge
     * @param frequency          frequency to generate gauge
     * @param description        description of the gauge
     * @param tags               tags related to the gauge
     * @return                   a new gauge based on the frequency
     */
    public default TemnGauge getGaugeAPF(final String gaugeName, final int frequency, final String description, final Tag... tags) {
        // The frequency is forwarded unchanged and unchecked; module, component and unit default
        // to null. Unlike getGauge, no APF or TPF overload takes withUUID.
        return getGaugeAPF(gaugeName, frequency, null, null, description, null, tags);
    }

    /**
     * It registers a Gauge with an API Performance Frequency.
     * @param gaugeName          name of the gauge
     * @param frequency          frequency to generate gauge
     * @param moduleName         module associated to the frequency gauge
     * @param description        description of the gauge
     * @param tags               tags related to the gauge
     * @return                   a new gauge based on the frequency
     */
    public default TemnGauge getGaugeAPF(final String gaugeName, final int frequency, final String moduleName, final String description, final Tag... tags) {
        // After the frequency, strings are read as description, then module before description,
        // then component, matching the counter rules.
        return getGaugeAPF(gaugeName, frequency, moduleName, null, description, null, tags);
    }

    /**
     * It registers a Gauge with an API Performance Frequency.
     * @param gaugeName          name of the gauge
     * @param frequency          frequency to generate gauge
     * @param moduleName         module associated to the frequency gauge
     * @param componentName      component associated to the frequency gauge
     * @param description        description of the gauge
     * @param tags               tags related to the gauge
     * @return                   a new gauge based on the frequency
     */
    public default TemnGauge getGaugeAPF(final String gaugeName, final int frequency, final String moduleName, final String componentName, final String description, final Tag... tags) {
        return getGaugeAPF(gaugeName, frequency, moduleName, componentName, description, null, tags);
    }

    /**
     * It registers a Gauge with an API Performance Frequency.
     * @param gaugeName          name of the gauge
     * @param frequency          frequency to generate gauge
     * @param moduleName         module associated to the frequency gauge
     * @param componentName      component associated to the frequency gauge
     * @param description        description of the gauge
     * @param unit               unit of the gauge value
     * @param tags               tags related to the gauge
     * @return                   a new gauge based on the frequency
     */
    public TemnGauge getGaugeAPF(final String gaugeName, final int frequency, final String moduleName, final String componentName, final String description, final String unit, final Tag... tags);

    /**
     * It registers a Gauge with a Timer Performance Frequency.
     * @param gaugeName          name of the gauge
     * @param frequency          frequency to generate gauge
     * @param description        description of the gauge
     * @param tags               tags related to the gauge
     * @return                   a new gauge based on the frequency
     */
    public default TemnGauge getGaugeTPF(final String gaugeName, final int frequency, final String description, final Tag... tags) {
        // Same shape as getGaugeAPF: strings after the frequency select description, module and
        // component, and the unit defaults to null.
        return getGaugeTPF(gaugeName, frequency, null, null, description, null, tags);
    }

    /**
     * It registers a Gauge with a Timer Performance Frequency.
     * @param gaugeName          name of the gauge
     * @param frequency          frequency to generate gauge
     * @param moduleName         module associated to the frequency gauge
     * @param description        description of the gauge
     * @param tags               tags related to the gauge
     * @return                   a new gauge based on the frequency
     */
    public default TemnGauge getGaugeTPF(final String gaugeName, final int frequency, final String moduleName, final String description, final Tag... tags) {
        return getGaugeTPF(gaugeName, frequency, moduleName, null, description, null, tags);
    }

    /**
     * It registers a Gauge with a Timer Performance Frequency.
     * @param gaugeName          name of the gauge
     * @param frequency          frequency to generate gauge
     * @param moduleName         module associated to the frequency gauge
     * @param componentName      component associated to the frequency gauge
     * @param description        description of the gauge
     * @param unit               unit of the gauge value
     * @param tags               tags related to the gauge
     * @return                   a new gauge based on the frequency
     */
    public TemnGauge getGaugeTPF(final String gaugeName, final int frequency, final String moduleName, final String componentName, final String description, final String unit, final Tag... tags);

}
