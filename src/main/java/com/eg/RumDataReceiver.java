/*
 * Exposes one shared SLF4J logger, created at class load, for request handling code.
 */
package com.eg;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the logger of the collector's request handling.
 */
public class RumDataReceiver {
    public static final Logger logger = LoggerFactory.getLogger(RumDataReceiver.class);
}
