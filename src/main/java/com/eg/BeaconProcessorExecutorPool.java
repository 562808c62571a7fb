/*
 * Exposes one shared SLF4J logger, created when the class loads, for beacon processing code.
 */
package com.eg;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the logger of beacon processing.
 */
public class BeaconProcessorExecutorPool {
    public static final Logger logger = LoggerFactory.getLogger(BeaconProcessorExecutorPool.class);
}
