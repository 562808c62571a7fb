/*
 * Keeps metric beans in a concurrent map held by one eagerly created instance. The map is emptied
 * once the clear interval set in rum.properties has passed since the instance was created or last
 * cleared.
 */
package com.eg;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the collector's metric beans and clears them at the bean clear time of rum.properties.
 */
public class RumMetricHandler {
    private static final RumMetricHandler rumMetricHandler = new RumMetricHandler();
    private final ConcurrentHashMap<String, Object> metricBeans = new ConcurrentHashMap<>();
    /**
     * Starts at construction, so the first clearance comes one full interval after the class
     * loads.
     */
    private long lastClearanceTime = System.currentTimeMillis();

    public static RumMetricHandler getInstance() {
        return rumMetricHandler;
    }

    /**
     * Clears the metric beans once bean_clear_time minutes have passed since the last clearance.
     * While the time is unset, nothing is cleared.
     */
    public void checkBeanClearance() {
        String beanClearTime = RumPropsManager.getProperty("bean_clear_time");
        if (beanClearTime == null) {
            return;
        }
        try {
            long currentTime = System.currentTimeMillis();
            // Converts minutes to milliseconds: bean_clear_time=30 gives 30 × 60 × 1000 =
            // 1,800,000 ms. The value is read again on every call, so a reloaded setting applies
            // at once.
            if (currentTime - lastClearanceTime >= Long.parseLong(beanClearTime.trim()) * 60 * 1000) {
                int beanCount = metricBeans.size();
                metricBeans.clear();
                lastClearanceTime = currentTime;
                PropFilesTracker.logger.info("Cleared {} metric beans", beanCount);
            }
        } catch (NumberFormatException ex) {
            PropFilesTracker.logger.error("bean_clear_time {} is no number of minutes", beanClearTime);
        }
    }
}
