/*
 * Keeps rum.properties in one static Properties object, filled when the class initializes, and
 * serves its values as strings or as trimmed lists. Reloading works per key: update reads the
 * whole file again but copies only the named key into the shared object. Other keys therefore keep
 * their old values until their own update runs. Each updateX method only fixes the key, and the
 * getX methods return raw, untrimmed strings.
 */
package com.eg;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Holds the settings of rum.properties, loaded when the class loads. Each updateX() method
 * re-reads its own key from the file, so that a change applies without a restart.
 */
public class RumPropsManager {
    private static final Logger logger = LoggerFactory.getLogger(RumPropsManager.class);
    /**
     * Properties extends Hashtable, so single gets and sets are synchronized, and other threads
     * may call getProperty while update runs.
     */
    private static final Properties rumProps = new Properties();

    static {
        try {
            // If loading fails, the settings stay empty and every getProperty returns null.
            // PropFilesTracker, for example, then falls back to its default period.
            rumProps.putAll(read());
        } catch (IOException ex) {
            logger.error("Error in loading rum properties file {} ", RumConstants.RUM_PROPERTIES, ex);
        }
    }

    /**
     * Builds a fresh Properties on every call. Try-with-resources closes the stream even when load
     * throws.
     */
    private static Properties read() throws IOException {
        Properties props = new Properties();
        try (BufferedInputStream propsStream = new BufferedInputStream(new FileInputStream(RumConstants.RUM_PROPERTIES))) {
            props.load(propsStream);
        }
        return props;
    }

    /**
     * Re-reads one key from rum.properties. A key taken out of the file is taken out of the
     * settings; a file that cannot be read leaves the settings as they are.
     */
    static void update(String key) {
        try {
            // Examples: if the file now has csph_enable=false, that value replaces the old one. If
            // csph_enable has been deleted from the file, the key is removed and getProperty
            // returns null.
            String value = read().getProperty(key);
            if (value == null) {
                rumProps.remove(key);
            } else {
                rumProps.setProperty(key, value);
            }
        } catch (IOException ex) {
            logger.error("Error in reloading {} from rum properties file ", key, ex);
        }
    }

    /**
     * Returns the value of the key, or null when it is not set.
     */
    public static String getProperty(String key) {
        return rumProps.getProperty(key);
    }

    /**
     * Returns the comma-separated values of the key, trimmed, or null when it is not set.
     */
    public static ArrayList<String> getPropertyList(String key) {
        String value = rumProps.getProperty(key);
        if (value == null) {
            return null;
        }
        ArrayList<String> values = new ArrayList<>();
        // Example: "a, b,,c" gives [a, b, "", c]. String.split drops trailing empty strings, so
        // "a,b," gives [a, b].
        for (String item : value.split(",")) {
            values.add(item.trim());
        }
        return values;
    }

    /**
     * Returns the raw string, neither trimmed nor parsed, or null when the key is unset.
     */
    public static String getSamplestobeconsidered() {
        return getProperty("samples_to_be_considered");
    }

    public static String getNoOfRequestPerSec() {
        return getProperty("no_of_request_per_sec");
    }

    public static String getIndexPositionOfIPToBeConsidered() {
        return getProperty("index_position_of_ip_to_be_considered");
    }

    // Each method below re-reads the one setting that its name tells of.

    public static void updateCorePoolSize() {
        update("core_pool_size");
    }

    public static void updateMaxPoolSize() {
        update("max_pool_size");
    }

    public static void updateKeepAliveTime() {
        update("keep_alive_time");
    }

    public static void updateQueueCapacity() {
        update("queue_capacity");
    }

    public static void updateServiceConfig() {
        update("service_config");
    }

    public static void updateClientIPRequestHeaderName() {
        // Property keys are case-sensitive, so the file must spell this key with exactly these
        // capitals.
        update("Client_IP_Header_To_Read");
    }

    public static void updateDefaultConfig() {
        update("default_config");
    }

    public static void updateAggrColl() {
        update("aggr_coll");
    }

    public static void updateResourceDetailsConfig() {
        update("resource_details_config");
    }

    public static void updateFileSizeDetails() {
        update("file_size_details");
    }

    public static void updateInactiveSiteTime() {
        update("inactive_site_time");
    }

    public static void updateRDRandRMDBeanClearTime() {
        // bean_clear_time is the value that RumMetricHandler.checkBeanClearance reads on each
        // call, so this reload applies from its next check.
        update("bean_clear_time");
    }

    public static void updateDisableAjax() {
        update("disable_ajax");
    }

    public static void updateDisableIframe() {
        update("disable_iframe");
    }

    public static void updateDisableVirtualPage() {
        update("disable_virtual_page");
    }

    public static void updateDisableErrorDetails() {
        update("disable_error_details");
    }

    public static void updateReferrerPolicy() {
        update("referrer_policy");
    }

    public static void updateBlockedSiteList() {
        update("blocked_sites");
    }

    public static void updateCSPHPolicy() {
        update("csph_policy");
    }

    public static void updatePermissionPolicy() {
        update("permission_policy");
    }

    public static void updateSamplestobeconsidered() {
        update("samples_to_be_considered");
    }

    public static void updateIndexPositionOfIPToBeConsidered() {
        update("index_position_of_ip_to_be_considered");
    }

    public static void updateCSPHEnable() {
        update("csph_enable");
    }

    public static void updateCSRFPreventionFilter() {
        update("csrf_prevention_filter");
    }

    public static void updateRefererCheck() {
        update("referer_check");
    }

    public static void updateAllowedRefererHosts() {
        update("allowed_referer_hosts");
    }

    public static void updateParamQueryBufferLength() {
        update("param_query_buffer_length");
    }

    public static void updateCSSFilterEnabled() {
        update("css_filter_enabled");
    }

    public static void updateSQLInjPrevFilterEnabled() {
        update("sql_inj_prev_filter_enabled");
    }

    public static void updateSkipParams() {
        update("skip_params");
    }

    public static void updateSkipPwdParams() {
        update("skip_pwd_params");
    }

    public static void updateInactiveSiteTimeBeacon() {
        update("inactive_site_time_beacon");
    }

    public static void updateRemoveAgentRqsMonitoringThreshold() {
        update("remove_agent_rqs_monitoring_threshold");
    }

    public static void updateHashMapSortByCriteria() {
        update("hashmap_sort_by_criteria");
    }
}
