/*
 * Derives the config file paths once, when the class loads, from the rum.config.dir system
 * property, so setting the property later has no effect. For example, with the property set to
 * conf, the properties file is conf/rum.properties on Unix-like systems.
 */
package com.eg;

import java.io.File;

/**
 * Paths of the tracked configuration files. All of them lie in one config folder: the folder
 * that the system property "rum.config.dir" names, else "config" under the working directory.
 */
public class RumConstants {
    static final String CONFIG_DIR = System.getProperty("rum.config.dir", "config");
    public static final String GEO_MAP_XML = CONFIG_DIR + File.separator + "geomap.xml";
    public static final String GEO_MMDB_FILE = CONFIG_DIR + File.separator + "GeoLite2-City.mmdb";
    public static final String RUM_PROPERTIES = CONFIG_DIR + File.separator + "rum.properties";
    public static final String LOG_PROPERTIES = CONFIG_DIR + File.separator + "logback.properties";
}
