/*
 * Starts the tracker as the webapp would. Each test then rewrites one tracked file and runs the
 * matching TrackerTask directly instead of waiting for the timer. Startup reads the one-hour
 * period from TestConfig, so the timer itself does not fire during the tests. The tests share the
 * static GeoMaxMindUpdater reader, the IPAddressRangeSet instance and the RumPropsManager
 * settings, which is why the rum.properties test restores the file in finally.
 */
package com.eg;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import com.maxmind.geoip2.DatabaseReader;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import java.util.List;

/**
 * Each tracked file, changed on disk and picked up by TrackerTask.run() as the timer runs it.
 */
class TrackerTaskTest {
    private static final PropFilesTracker propFilesTracker = new PropFilesTracker();

    @BeforeAll
    static void start() {
        TestConfig.init();
        // A null event is enough, since contextInitialized and contextDestroyed never read it.
        propFilesTracker.contextInitialized(null);
    }

    @AfterAll
    static void stop() {
        propFilesTracker.contextDestroyed(null);
    }

    @Test
    void logLevelsAreSet() {
        TestConfig.write("logback.properties", "com.eg.sample=WARN\n");
        new TrackerTask("LOGBACK").run();
        assertEquals(Level.WARN, ((Logger) LoggerFactory.getLogger("com.eg.sample")).getLevel());
    }

    @Test
    void aTaskWithoutActionDoesNothing() {
        // A task built without an action is expected to run without throwing.
        assertDoesNotThrow(() -> new TrackerTask().run());
    }

    @Test
    void maxMindDatabaseIsReplacedAndABrokenOneKeepsTheOld() throws Exception {
        TestConfig.copyResource("/test-a.mmdb", "GeoLite2-City.mmdb");
        new TrackerTask("MMDB").run();
        TestConfig.copyResource("/test-b.mmdb", "GeoLite2-City.mmdb");
        new TrackerTask("MMDB").run();
        // Polls up to 100 times, 100 ms apart (about ten seconds), until the second database is
        // the one in use.
        for (int i = 0; i < 100 && !databaseTypeInUse().equals("Test-City-b"); i++) {
            Thread.sleep(100);
        }
        assertEquals("Test-City-b", databaseTypeInUse());

        DatabaseReader readerInUse = GeoMaxMindUpdater.reader.get();
        // A text file under the database name makes the builder fail, and the updater must then
        // keep the reader it already had.
        TestConfig.write("GeoLite2-City.mmdb", "no database");
        new GeoMaxMindUpdater().run();
        assertSame(readerInUse, GeoMaxMindUpdater.reader.get());
    }

    private static String databaseTypeInUse() {
        DatabaseReader reader = GeoMaxMindUpdater.reader.get();
        return reader == null ? "" : reader.getMetadata().getDatabaseType();
    }

    @Test
    void geoMapRangesAreReplacedAndBrokenXmlKeepsTheOld() {
        TestConfig.write("geomap.xml", "<geomap><range first=\"192.0.2.0\" last=\"192.0.2.255\" location=\"Test A\"/>"
                + "<range first=\"198.51.100.0\" last=\"198.51.100.255\" location=\"Test B\"/></geomap>");
        new TrackerTask("XML").run();
        List<IPAddressRangeSet.IPAddressRange> ranges = IPAddressRangeSet.getMasterInstance().ranges;
        assertEquals(List.of(new IPAddressRangeSet.IPAddressRange("192.0.2.0", "192.0.2.255", "Test A"),
                new IPAddressRangeSet.IPAddressRange("198.51.100.0", "198.51.100.255", "Test B")), ranges);

        // Truncated XML makes refresh throw before it assigns, so assertSame expects the very same
        // list object.
        TestConfig.write("geomap.xml", "<geomap><range first=");
        new TrackerTask("XML").run();
        assertSame(ranges, IPAddressRangeSet.getMasterInstance().ranges);
    }

    @Test
    void rumPropertiesApplyWithoutRestart() {
        try {
            // Properties.load keeps the last value of a duplicated key, so the appended lines
            // override the period, the header and the index. The first entry of X-Real-IP is
            // expected to be taken, and the task is expected to reschedule the timer at 1800
            // seconds.
            TestConfig.write("rum.properties", TestConfig.RUM_PROPERTIES + "rum_properties_file_track_delay=1800\n"
                    + "Client_IP_Header_To_Read=X-Real-IP\nindex_position_of_ip_to_be_considered=0\n");
            new TrackerTask("RUM_PROP").run();
            assertEquals("198.51.100.4", Utility.getUtilityInstance().getIpFromRequest(
                    TestConfig.request("192.0.2.1", "X-Real-IP", "198.51.100.4, 198.51.100.5")));
            assertEquals(1800, PropFilesTracker.trackingPeriod);

            // With the header key removed, the header is expected to be ignored and the remote
            // address returned instead.
            TestConfig.write("rum.properties", TestConfig.RUM_PROPERTIES.replace("Client_IP_Header_To_Read=X-Forwarded-For\n", ""));
            new TrackerTask("RUM_PROP").run();
            assertEquals("192.0.2.1", Utility.getUtilityInstance().getIpFromRequest(
                    TestConfig.request("192.0.2.1", "X-Real-IP", "198.51.100.4")));
        } finally {
            // Restores the shared settings for the other tests, even when an assertion above
            // fails.
            TestConfig.write("rum.properties", TestConfig.RUM_PROPERTIES);
            new TrackerTask("RUM_PROP").run();
        }
    }
}
