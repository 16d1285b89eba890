package com.fendenor.meter.helpers;

/**
 * Each KEY_ constant is a property name and the DEFAULT_ next to it is its fallback. Most defaults
 * are strings holding numbers; only the optimize, JMX and disabled defaults are booleans.
 */
public class Constants {
	/**
     * Provider to be used for the metrics conversion. By default OpenTelemetry is used
     */
    public static final String  KEY_PROP_METER_PROVIDER                      = "temn.meter.provider";
    public static final String  DEFAULT_PROP_METER_PROVIDER                  = "opentelemetry"; 

    /**
     * OpenTelemetry collector port. By default 4317 is used
     */
    public static final String  KEY_PROP_METER_EXPORTER_PORT                 = "temn.meter.exporter.port";
    /**
     * The port default is text, so it has to be parsed before it can be used as a number.
     */
    public static final String  DEFAULT_PROP_METER_EXPORTER_PORT             = "4317"; 

    /**
     * OpenTelemetry collector host. By default localhost is used
     */
    public static final String  KEY_PROP_METER_EXPORTER_HOST                 = "temn.meter.exporter.host";
    public static final String  DEFAULT_PROP_METER_EXPORTER_HOST             = "localhost"; 
    
    /**
     * Interval of pushing metrics. By default 1000 is used
     */
    public static final String  KEY_PROP_METER_PUBLISHER_INTERVAL            = "temn.meter.publisher.interval";
    public static final String  DEFAULT_PROP_METER_PUBLISHER_INTERVAL        = "1000"; 

    /**
     * Timeout value of exporting OpenTelemetry metrics. By default 10000 is used
     */
    public static final String  KEY_PROP_OTEL_EXPORTER_OTLP_TIMEOUT          = "temn.otlp.export.timeout";
    public static final String  DEFAULT_PROP_OTEL_EXPORTER_OTLP_TIMEOUT      = "10000"; 
    
    /**
     * Default instrument size. By default 500 is used
     */
    public static final String  KEY_PROP_METER_INSTRUMENT_SIZE               = "temn.meter.instrument.size";
    public static final String  DEFAULT_PROP_METER_INSTRUMENT_SIZE           = "500"; 
    
    /**
     * Default attribute size. By default 1000 is used
     */
    public static final String  KEY_PROP_METER_ATTRIBUTE_SIZE                = "temn.meter.attribute.size";
    public static final String  DEFAULT_PROP_METER_ATTRIBUTE_SIZE            = "1000"; 
    
    /**
     * Enable metric optimization, considered an advanced property which should be set with care.
     * By default disabled.
     */
    public static final String  KEY_PROP_METER_OPTIMIZE_METRICS              = "temn.meter.metrics.optimize";
    /**
     * Advanced switch: it stays off unless the property sets it.
     */
    public static final boolean  DEFAULT_PROP_METER_OPTIMIZE_METRICS          = false;
    
    /**
     * Used to specify the maximum number of metrics that can be handled.
     * By default, 2000 metrics are allowed.
     */
    public static final String  KEY_PROP_METER_FILTER_METRIC_SIZE            = "temn.meter.filter.metric.size";
    public static final String  DEFAULT_PROP_METER_FILTER_METRIC_SIZE        = "2000";
    
    /**
     * Used to enable TemnMetrics to be exposed to the MBEAN Server
     */
    public static final String  KEY_PROP_METER_ENABLE_JMX                    = "temn.meter.enable.jmx";
    public static final boolean  DEFAULT_PROP_METER_ENABLE_JMX                = false;

    /**
     * Used to globally disable Meters
     */
    public static final String  KEY_PROP_METER_DISABLED               = "temn.meter.disabled";
    public static final boolean  DEFAULT_PROP_METER_DISABLED          = false;

    /**
     * Interval of checking OpenTelemetry availability. By default 60 is used
     */
    public static final String  KEY_PROP_OTEL_CHECK_INTERVAL                 = "temn.meter.otel.availabilty.check.interval";
    /**
     * A property only matches this key if it uses exactly the spelling given here.
     */
    public static final String  DEFAULT_PROP_OTEL_CHECK_INTERVAL             = "60"; 

    public static final String  KEY_PROP_LOG_FILE_PATH                              = "temn.meter.log.file.path";
    /**
     * There is no default log file path: the fallback is null, not an empty string.
     */
    public static final String  DEFAULT_PROP_LOG_FILE_PATH                          = null;

    /**
     * Property name for the attribute map size, with a fallback of 50.
     */
    public static final String  KEY_PROP_METER_ATTRIBUTE_MAP_SIZE                              = "temn.meter.attributeMap.size";
    public static final String  DEFAULT_PROP_METER_ATTRIBUTE_MAP_SIZE                          = "50";

}
