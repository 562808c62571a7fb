/*
 * Applies logger levels from a Properties map to the running Logback context, one entry at a time,
 * logging each level that it sets.
 */
package com.eg;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;

import org.slf4j.LoggerFactory;

import java.util.Map;
import java.util.Properties;

/**
 * Sets the levels of the running Logback context from the log-levels file.
 */
public class LogbackManager {

    /**
     * Each entry names a logger (ROOT for the root logger) and the Logback level to set on it.
     * An entry whose value is no level is logged and left out.
     */
    public static void updateLogProps(Properties logProps) {
        LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        for (Map.Entry<Object, Object> entry : logProps.entrySet()) {
            String name = entry.getKey().toString();
            // With a null default, toLevel returns null for an unknown name. A typo such as LOUD
            // is therefore skipped instead of silently becoming DEBUG. The name is matched
            // ignoring case, so warn and WARN both work.
            Level level = Level.toLevel(entry.getValue().toString().trim(), null);
            if (level == null) {
                PropFilesTracker.logger.warn("Level {} for logger {} is no Logback level", entry.getValue(), name);
                continue;
            }
            // getLogger creates the named logger if it does not exist yet, so a level can be set
            // before any code asks for that logger.
            loggerContext.getLogger(name).setLevel(level);
            PropFilesTracker.logger.info("Log level of {} set to {}", name, level);
        }
    }
}
