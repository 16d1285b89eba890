/*
 * Sets temn.meter.enable.jmx before the tests, then reads each metric back as an MBean from the
 * platform server. An object name holds domain com.fendenor, Product, Module and Component when
 * given, the tags, then Id as the short metric name. The Value attribute reads as a Long for
 * counters and long gauges and as a Double for double gauges. For a timer it holds the elapsed
 * time returned by stop().
 */
package com.fendenor.meter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fendenor.meter.helpers.Tag;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class JmxTest {

	private static final MBeanServer server = ManagementFactory.getPlatformMBeanServer();

	@BeforeAll
	static void enableJmx() {
		System.setProperty("temn.meter.enable.jmx", "true");
	}

	private static Object value(String name) throws Exception {
		return server.getAttribute(new ObjectName(name), "Value");
	}

	@Test
	void showsEachKindOfMetricAsAnMBean() throws Exception {
		TemnMeter meter = TemnMeterRegistry.init("Core");
		Tag env = new Tag("env", "dev");

		meter.getCounter("requestCount", "d", env).inc(3);
		meter.getGauge("queueSize", "d", env).value(7);
		meter.getDoubleGauge("load", "d", env).value(0.5);
		TemnTimer timer = meter.getTimer("call", "d", env);
		timer.start();
		long elapsed = timer.stop();

		assertEquals(3L, value("com.fendenor:Product=Core,env=dev,Id=requestCount"));
		assertEquals(7L, value("com.fendenor:Product=Core,env=dev,Id=queueSize"));
		assertEquals(0.5, value("com.fendenor:Product=Core,env=dev,Id=load"));
		assertEquals(elapsed, value("com.fendenor:Product=Core,env=dev,Id=call"));
	}

	@Test
	void namesTheModuleAndComponentThatAreGiven() throws Exception {
		TemnMeter meter = TemnMeterRegistry.init("Core");

		// The four-string overload takes module then component before the description. With a Tag
		// array, the third string is the description, so no Component key appears in the name.
		meter.getCounter("placed", "Orders", "Api", "d").inc();
		meter.getCounter("shipped", "Orders", "d", new Tag[0]).inc();

		assertTrue(server.isRegistered(new ObjectName("com.fendenor:Product=Core,Module=Orders,Component=Api,Id=placed")));
		assertTrue(server.isRegistered(new ObjectName("com.fendenor:Product=Core,Module=Orders,Id=shipped")));
	}
}
