package com.fendenor.meter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * {@link TemnMeterRegistry} keeps one {@link TemnMeter} per product name.
 * The {@link TemnMeter} is created by the {@link FactoryRegistry}.
 */
public class TemnMeterRegistry {

    private static final Map<String, TemnMeter> registryMapTemnMeter = new ConcurrentHashMap<>();

    /**
     * Null by default; a change only affects meters created afterwards, not ones already cached.
     */
    private static ClassLoader factoryClassLoader = null;

    /**
     * Initialize a new {@link TemnMeter} for the product name, or return the existing one.
     * @param productName A product name.
     * @return a TemnMeter for the product name
     * @see TemnMeter
     */
    public static TemnMeter init(final String productName) {
        // computeIfAbsent builds at most one TemnMeter per product name, even under concurrent
        // calls; the factory runs inside it, so it must not call init or refresh here. A null
        // productName throws.
        return registryMapTemnMeter.computeIfAbsent(productName, productNamekey ->
                FactoryRegistry.getRegistry(productName, factoryClassLoader));
    }

    /**
     * Refresh a new {@link TemnMeter} for the product name even if it exist already.
     * @param productName A product name.
     * @see TemnMeter
     */
    public static void refresh(final String productName) {
        // Replaces the cached meter unconditionally; instances already handed out stay with their
        // callers.
        registryMapTemnMeter.put(productName, FactoryRegistry.getRegistry(productName, factoryClassLoader));
    }

    /**
     * Get the ClassLoader used by the {@link FactoryRegistry}.
     * @return the ClassLoader used by the {@link FactoryRegistry}
     */
    public static ClassLoader getFactoryClassLoader() {
        return factoryClassLoader;
    }

    /**
     * Set the ClassLoader to use for the {@link FactoryRegistry}.
     * @param external_factoryClassLoader the ClassLoader to use
     */
    public static void setFactoryClassLoader(final ClassLoader external_factoryClassLoader) {
        factoryClassLoader = external_factoryClassLoader;
    }
}
