package com.fendenor.meter;

import com.fendenor.logger.Logger;
import com.fendenor.logger.alert.Alert;
import com.fendenor.logger.audit.Audit;
import com.fendenor.logger.data.Configuration;
import com.fendenor.logger.diagnostics.Diagnostic;
import com.fendenor.logger.event.Event;
import com.fendenor.logger.logging.facade.LoggerFactory;
import com.fendenor.meter.helpers.MBeanRegistration;
import com.fendenor.meter.helpers.MBeanRegistrator;

import javax.management.ObjectName;

/**
 * {@link AbstractRegistry} is a helper class to register JMX Metric
 * when jmx option is enabled.
 */
public class AbstractRegistry {
    public static final String JMX_DOMAIN_NAME = "com.fendenor";

    protected Diagnostic loggerDiag;
    protected Alert loggerAlert;
    protected Audit loggerAudit;
    protected Event loggerEvent;
    protected MBeanRegistration registration = null;

    /**
     * Default constructor.
     */
    public AbstractRegistry() {
        // get the logger
        LoggerFactory.init("COMMONCOMP");
        loggerDiag = Logger.forDiagnostic().forModule("METER", "REGISTER");
        loggerAlert = Logger.forAlert().forModule("METER", "REGISTER");
        loggerAudit = Logger.forAudit().forModule("METER", "REGISTER");
        loggerEvent = Logger.forEvent().forModule("METER", "REGISTER");

        // activate MBean Registrator
        boolean enableJMXMetric = Boolean.valueOf(Configuration.getEnv("temn.meter.enable.jmx", Boolean.toString(false)));
        // Boolean.valueOf treats only "true", in any case, as enabled, so an unset or misspelled
        // temn.meter.enable.jmx leaves JMX off and registration null.
        if (enableJMXMetric && null == registration) {
            try {
                // A failure to build the registrator is only alerted and not rethrown, so
                // construction still succeeds and register then returns null.
                registration = new MBeanRegistrator();
            } catch (Exception e) {
                loggerAlert
                        .prepareError("Cannot use MBean Registrator",e)
                        .log();
            }
        }
    }

    /**
     * register mBeanObject object.
     * @param mBeanObject object to register as a metric in JMX
     * @param domainName domain for the JMX
     * @param metricId metric Id to build the JMX name
     * @return the registered name, or null when JMX registration is not active
     */
    protected ObjectName register(Object mBeanObject, final String domainName, TemnMetricId metricId) {
        // Without a registrator nothing is registered and the caller gets null instead of an
        // ObjectName, so callers must tolerate a null name.
        if (null != registration) {
            // attempt to register as an MBean with correct Naming
            return registration.register(mBeanObject,
                    domainName,
                    metricId.getProductName(),
                    metricId.getModuleName(),
                    metricId.getComponentName(),
                    metricId.getMetricName(),
                    metricId.getTags());
        }
        return null;
    }
}
