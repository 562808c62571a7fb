/*
 * Ties config file tracking to the webapp lifecycle through one static Timer guarded by the class
 * lock. contextInitialized first applies the log levels, the GeoMap XML and the MaxMind database
 * directly. It then calls schedule, which replaces any existing timer with a new one running four
 * TrackerTask instances. updateTrackingPeriod reschedules when the period in rum.properties
 * changes. contextDestroyed cancels the timer under the same lock that schedule uses.
 */
package com.eg;

import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.Timer;

/**
 * Starts the tracking of the config files when the webapp starts: puts their current content in
 * effect once, then runs a TrackerTask for each of them on one daemon timer, every
 * rum_properties_file_track_delay seconds, until the webapp stops.
 */
public class PropFilesTracker implements ServletContextListener {
    public static final Logger logger = LoggerFactory.getLogger(PropFilesTracker.class);
    private static final long DEFAULT_TRACKING_PERIOD = 60;
    private static Timer timer = null;
    /**
     * The period, in seconds, that the current timer runs at. It is zero until the first schedule.
     * updateTrackingPeriod compares against it to skip rescheduling when nothing changed.
     */
    static long trackingPeriod = 0;

    @Override
    public void contextInitialized(ServletContextEvent event) {
        TrackerTask.trackingFilePath.put("LOGBACK", RumConstants.LOG_PROPERTIES);
        TrackerTask.trackingFileLastModTime.put("LOGBACK", TrackerTask.getLastModifiedTime(RumConstants.LOG_PROPERTIES));
        Properties logProps = new Properties();
        try (BufferedInputStream logPropsStream = new BufferedInputStream(new FileInputStream(RumConstants.LOG_PROPERTIES))) {
            logProps.load(logPropsStream);
            LogbackManager.updateLogProps(logProps);
        } catch (IOException ex) {
            logger.error("Error in loading log levels file {} ", RumConstants.LOG_PROPERTIES, ex);
        }
        IPAddressRangeSet.getMasterInstance();
        // Without the file the updater is not run, so startup logs no error and the shared reader
        // stays null.
        if (new File(RumConstants.GEO_MMDB_FILE).exists()) {
            new GeoMaxMindUpdater().run();
        }
        schedule(readTrackingPeriod());
    }

    @Override
    public void contextDestroyed(ServletContextEvent event) {
        // Uses the same lock as the static synchronized methods, so cancelling cannot interleave
        // with schedule building a new timer.
        synchronized (PropFilesTracker.class) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Re-reads rum_properties_file_track_delay from rum.properties and, when it changed,
     * schedules the tracker tasks again at the new period.
     */
    public static synchronized void updateTrackingPeriod() {
        RumPropsManager.update("rum_properties_file_track_delay");
        long period = readTrackingPeriod();
        // A null timer means tracking has not started yet or has already stopped, and then nothing
        // is scheduled.
        if (timer != null && period != trackingPeriod) {
            schedule(period);
        }
    }

    /**
     * Returns the tracking period in seconds, or the default when it is unset or no positive
     * number.
     */
    private static long readTrackingPeriod() {
        String trackDelay = RumPropsManager.getProperty("rum_properties_file_track_delay");
        // Examples: " 30 " gives 30. "0" or "-5" falls through to the default of 60. A missing key
        // (null, hence a NullPointerException) or "abc" is caught and also ends at the default.
        try {
            long period = Long.parseLong(trackDelay.trim());
            if (period > 0) {
                return period;
            }
        } catch (NullPointerException | NumberFormatException ex) {
            // the default below is taken
        }
        logger.error("rum_properties_file_track_delay {} is no positive number of seconds, {} taken", trackDelay, DEFAULT_TRACKING_PERIOD);
        return DEFAULT_TRACKING_PERIOD;
    }

    /**
     * Cancels the running timer, if any, and schedules the four tracker tasks on a new one.
     */
    private static synchronized void schedule(long period) {
        if (timer != null) {
            timer.cancel();
        }
        trackingPeriod = period;
        // A daemon thread, so the timer never keeps the JVM from exiting.
        timer = new Timer("PropFilesTracker", true);
        for (String action : new String[] {"LOGBACK", "MMDB", "XML", "RUM_PROP"}) {
            // The first run comes one full period after scheduling, not at once. A period of 60
            // seconds gives a delay and an interval of 60000 ms.
            timer.schedule(new TrackerTask(action), period * 1000, period * 1000);
        }
        logger.info("Tracking the config files every {} seconds", period);
    }
}
