package com.fendenor.meter;

import com.fendenor.logger.Logger;
import com.fendenor.logger.data.Configuration;
import com.fendenor.logger.diagnostics.Diagnostic;
import com.fendenor.meter.impl.OpenTelemetryRegistry;

import java.util.ServiceLoader;

/**
 * {@link FactoryRegistry} creates the {@link TemnMeter} implementation.
 * Implementations of {@link TemnMeter} are looked up with a {@link ServiceLoader}
 * and the one whose provider name matches the configured provider is used.
 * When none matches, {@link OpenTelemetryRegistry} is used.
 */
public class FactoryRegistry {
    private static final Diagnostic loggerDiag = Logger.forDiagnostic().forModule("METER", "REGISTER");

    private FactoryRegistry() {
    }

    /**
     * Get the {@link TemnMeter} implementation for the configured provider.
     * @param productName  The product name.
     * @param classLoader A class loader used to load the ServiceLoader to check for override of the {@link FactoryRegistry}
     *
     * @return {@link TemnMeter}
     */
    public static TemnMeter getRegistry(final String productName, final ClassLoader classLoader) {

        // The configured name is compared case-insensitively with each getProviderName, so
        // "OpenTelemetry" also selects "opentelemetry".
        final String providerName = Configuration.getEnv("temn.meter.provider", "opentelemetry");
        ServiceLoader<TemnMeter> classFactoryLoader = ServiceLoader.load(TemnMeter.class, classLoader);

        // Iterating the ServiceLoader instantiates providers in discovery order and the first
        // match wins; a null class loader makes ServiceLoader use the system class loader.
        for (TemnMeter registry : classFactoryLoader) {
            if (registry.getProviderName().equalsIgnoreCase(providerName)) {
                loggerDiag.prepareDebug()
                        .msg("Using TemnMeter implementation: " + registry.getClass().getName())
                        .log();
                registry.init(productName);
                return registry;
            }
        }

        // Reached when no provider matches, including when none is declared; the fallback is
        // created directly and still gets init.
        final TemnMeter defaultFactory = new OpenTelemetryRegistry();
        loggerDiag.prepareDebug()
                .msg("Using Default TemnMeter implementation: " + defaultFactory.getClass().getName())
                .log();
        defaultFactory.init(productName);
        return defaultFactory;
    }
}
