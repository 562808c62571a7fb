package com.eg;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;
import java.util.TimerTask;

/**
 * TimerTask that polls one tracked file, chosen by the action key, and reacts only when that
 * file's last-modified time differs from the recorded one.
 */
public class TrackerTask extends TimerTask {

    /**
     * Shared by all instances and keyed by the same action names as trackingFilePath. Holds the
     * last observed modification time, where 0 means the file was missing, unreadable or had no
     * path.
     */
    final static HashMap<String, Long> trackingFileLastModTime = new HashMap<>();
    final static HashMap<String, String> trackingFilePath = new HashMap<>();
    private String action = null;

    static {
        trackingFilePath.put("XML", RumConstants.GEO_MAP_XML); // for GeoMap XML File
        trackingFilePath.put("MMDB", RumConstants.GEO_MMDB_FILE); // for GEO_MMDB_FILE File
        trackingFilePath.put("RUM_PROP", RumConstants.RUM_PROPERTIES);  // for rum.properties file
        // Start times are captured once at class load, so the first change after start-up is
        // noticed on the next run.
        trackingFileLastModTime.put("XML", getLastModifiedTime(RumConstants.GEO_MAP_XML));
        trackingFileLastModTime.put("MMDB", getLastModifiedTime(RumConstants.GEO_MMDB_FILE));
        trackingFileLastModTime.put("RUM_PROP", getLastModifiedTime(RumConstants.RUM_PROPERTIES));
    }

    /**
     * action selects the file run() checks: "LOGBACK", "MMDB", "XML" or "RUM_PROP". With any other
     * value, or none, run() does nothing.
     */
    public TrackerTask(String action) {
        this.action = action;
    }
    
    public TrackerTask() {}

    /**
     * Run the tracker task for various property files according to the action
     */
    @Override
    public void run() {
        if ("LOGBACK".equals(action)) {
            trackLogProps();
        } else if ("MMDB".equals(action)) {
            trackMaxMindDB();
        } else if ("XML".equals(action)) {
            trackGeoXML();
        } else if ("RUM_PROP".equals(action)) {
            trackRumProps();
        }
    }

    /**
     * Checks log properties and updates logback logger levels
     */
    private void trackLogProps() {
        try {
            // Both maps must already hold a "LOGBACK" entry, because the static block adds none.
            // Otherwise this line throws and the outer catch only logs it.
            long lastModLogProps = trackingFileLastModTime.get("LOGBACK");
            long currLastMod = getLastModifiedTime(trackingFilePath.get("LOGBACK"));
            PropFilesTracker.logger.info(new StringBuilder("Checking logback properties file last modified time  ")
                    .append(lastModLogProps).append("  ").append(currLastMod).toString());

            // The new time is stored before the reload, so a reload that fails is not retried
            // until the file changes again.
            trackingFileLastModTime.put("LOGBACK", currLastMod); // update the map with the latest last modified time for log props tracking

            // A recorded time of 0 means there was nothing to compare against. The current time is
            // only recorded and no reload happens. For example, a file created after start-up goes
            // from 0 to a real time without a reload, and its next edit triggers one.
            if (lastModLogProps <= 0) {
                return;
            }

            // a previous modification time was recorded and the file has changed since
            if (lastModLogProps != currLastMod) {
                PropFilesTracker.logger.info(new StringBuilder("Changes detected for logback properties file for ").append(trackingFilePath.get("LOGBACK")).toString());
                Properties logProps = new Properties();
                // try-with-resources closes the stream even when load() or the logger update
                // throws.
                try (BufferedInputStream logPropsStream = new BufferedInputStream(new FileInputStream(trackingFilePath.get("LOGBACK")))) {
                    logProps.load(logPropsStream);
                    LogbackManager.updateLogProps(logProps);
                } catch (IOException ioe) {
                    PropFilesTracker.logger.error("Error in file detection ", ioe);
                }
                logProps.clear();
            }
        } catch (Exception ex) {
            PropFilesTracker.logger.error("Error in Task Tracking Log Properties files ", ex);
        } catch (Throwable ex) {
            PropFilesTracker.logger.error("Error in Task Tracking Log Properties files ");
        }
    }

    /**
     * Returns last modified time of a file in the specified path
     * @param filePath path of the specified file
     * @return last modified time of the file
     */
    static long getLastModifiedTime(String filePath) {
        // File.lastModified() returns 0 for a missing file or an I/O error, and a null or empty
        // path also gives 0. Callers treat 0 as "no known time".
        long lastModifiedTime = 0;
        try {
            if (filePath != null && filePath.length() > 0) {
                File file = new File(filePath);
                lastModifiedTime = file.lastModified();
            }
        } catch (Exception ex) {
            PropFilesTracker.logger.error("Error in getting last modified time for file in path {} ", filePath);
        }
        return lastModifiedTime;
    }

    /**
     * checks GeoMap MMDB database and update it if change detected
     */
    private void trackMaxMindDB() {
        try {
            long lastModMmdb = trackingFileLastModTime.get("MMDB");
            long currLastMod = getLastModifiedTime(trackingFilePath.get("MMDB"));
            PropFilesTracker.logger.info(new StringBuilder("Checking mmdb file last modified time  ")
                    .append(lastModMmdb).append("  ").append(currLastMod).toString());

            trackingFileLastModTime.put("MMDB", currLastMod); // update the map with the latest last modified time for mmdb tracking
            if (lastModMmdb <= 0) {
                return;
            }
            
            // a previous modification time was recorded and the mmdb file has changed since
            if (lastModMmdb != currLastMod) {
                // The database is reloaded on a separate thread, so this check returns before the
                // update finishes.
                geoMaxMindUpdater(); // updates Geolocation database
            }
        } catch (Exception ex) {
            PropFilesTracker.logger.error("Error in Task Tracking GeoMap MMDB files ", ex);
        } catch (Throwable ex) {
            PropFilesTracker.logger.error("Error in Task Tracking GeoMap MMDB files ", ex.getMessage());
        }
    }

    /**
     * Checks GeoMap XML file and refresh the IP address ranges if change detected
     */
    private void trackGeoXML() {
        try {
            long lastModGeoMapFile = trackingFileLastModTime.get("XML");
            long currLastMod = getLastModifiedTime(trackingFilePath.get("XML"));
            PropFilesTracker.logger.info(new StringBuilder("Checking geomap xml file last modified time  ")
                    .append(lastModGeoMapFile).append("  ").append(currLastMod).toString());

            trackingFileLastModTime.put("XML", currLastMod); // update the map with the latest last modified time for xml tracking
            if (lastModGeoMapFile <= 0) {
                return;
            }
            
            // a previous modification time was recorded and the GeoMap XML file has changed since
            if (lastModGeoMapFile != currLastMod) {
                PropFilesTracker.logger.info(new StringBuilder("Changes detected for geomap xml file ").append(trackingFilePath.get("XML")).toString());
                try {
                    IPAddressRangeSet ipRangeSet = IPAddressRangeSet.getMasterInstance();
                    // The path comes from the constant rather than the map, with backslashes
                    // turned into the platform separator. For example, "a\\b.xml" becomes
                    // "a/b.xml" on Unix.
                    ipRangeSet.refresh(RumConstants.GEO_MAP_XML.replace("\\", File.separator));
                } catch (Exception e) {
                    PropFilesTracker.logger.error("Error in GeoMap XML file detection ", e);
                }
            }
        } catch (Exception ex) {
            PropFilesTracker.logger.error("Error in Task Tracking GeoMap XML files ", ex);
        } catch (Throwable tex) {
            PropFilesTracker.logger.error("Error in Task Tracking GeoMap XML files ", tex);
        }
    }

    /**
     * Checks  rum properties file and reload the settings if change detected
     */
    private void trackRumProps() {
        RumPropsManager.getProperty("rum_properties_file_track_delay");
        try {
            long lastModRumProps = trackingFileLastModTime.get("RUM_PROP");
            long currLastMod = getLastModifiedTime(trackingFilePath.get("RUM_PROP"));
            // Bean clearance runs on every check, whether or not the file changed.
            RumMetricHandler.getInstance().checkBeanClearance();
            PropFilesTracker.logger.info(new StringBuilder("Checking rum properties file last modified time  ")
                    .append(lastModRumProps).append("  ").append(currLastMod).toString());

            trackingFileLastModTime.put("RUM_PROP", currLastMod); // update the map with the latest last modified time for rum properties tracking
            if (lastModRumProps <= 0) {
                return;
            }
            
            // a previous modification time was recorded and the rum properties file has changed since
            if (lastModRumProps != currLastMod) {
                PropFilesTracker.logger.info(new StringBuilder("Changes detected for rum properties file ").append(trackingFilePath.get("RUM_PROP")).toString());
                // Every setting below is refreshed on any change to the file, not only the keys
                // that were edited.
                PropFilesTracker.updateTrackingPeriod();
                RumPropsManager.updateCorePoolSize();
                RumPropsManager.updateMaxPoolSize();
                RumPropsManager.updateKeepAliveTime();
                RumPropsManager.updateQueueCapacity();
                RumPropsManager.updateServiceConfig();
                RumPropsManager.updateIndexPositionOfIPToBeConsidered();
                RumPropsManager.updateClientIPRequestHeaderName();
                RumPropsManager.updateDefaultConfig();
                RumPropsManager.updateAggrColl();
                RumPropsManager.updateResourceDetailsConfig();
                RumPropsManager.updateFileSizeDetails();
                RumPropsManager.updateInactiveSiteTime();
                RumPropsManager.updateRDRandRMDBeanClearTime();
                RumPropsManager.updateDisableAjax();
                RumPropsManager.updateDisableIframe();
                RumPropsManager.updateDisableVirtualPage();
                RumPropsManager.updateDisableErrorDetails();
                RumPropsManager.updateReferrerPolicy();
                RumPropsManager.updateBlockedSiteList();
                RumPropsManager.updateCSPHPolicy();
                RumPropsManager.updatePermissionPolicy();
                RumPropsManager.updateSamplestobeconsidered();
                RumPropsManager.updateIndexPositionOfIPToBeConsidered();
                RumPropsManager.updateCSPHEnable();
                RumPropsManager.updateCSRFPreventionFilter();
                RumPropsManager.updateRefererCheck();
                RumPropsManager.updateAllowedRefererHosts();
                RumPropsManager.updateParamQueryBufferLength();
                RumPropsManager.updateCSSFilterEnabled();
                RumPropsManager.updateSQLInjPrevFilterEnabled();
                RumPropsManager.updateSkipParams();
                RumPropsManager.updateSkipPwdParams();
                RumPropsManager.updateInactiveSiteTimeBeacon();
                RumPropsManager.updateRemoveAgentRqsMonitoringThreshold();
                RumPropsManager.updateHashMapSortByCriteria();
            }
        } catch (Exception ex) {
            PropFilesTracker.logger.error("Error in Task Tracking rum Properties files ", ex);
        } catch (Throwable ex) {
            PropFilesTracker.logger.error("Error in Task Tracking rum Properties files ");
        }
    }

    /**
     * Starts a daemon thread that updates the Geolocation database
     */
    public static void geoMaxMindUpdater() {
        try {
            GeoMaxMindUpdater maxMindUpdater = new GeoMaxMindUpdater();
            Thread mmdbThread = new Thread(maxMindUpdater);
            mmdbThread.setName("MaxMind DB Updater");
            // A daemon thread does not keep the JVM alive. Each call starts a new thread, so
            // back-to-back changes can run updates at the same time.
            mmdbThread.setDaemon(true);
            mmdbThread.start();
        } catch (Exception e) {
            PropFilesTracker.logger.error("Error in to start geoMapMMDBHandler thread ");
        }
    }
}
