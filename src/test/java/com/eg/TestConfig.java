/*
 * Prepares a config folder for the tests in a static initializer, which runs on first use of the
 * class. init() only triggers that initializer and does nothing itself. The initializer writes
 * rum.properties, the log levels and an empty GeoMap, and removes any MaxMind database that an
 * earlier run left. Every write is stamped with a strictly later modification time. request builds
 * a minimal HttpServletRequest stub through a dynamic proxy.
 */
package com.eg;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * The tests' own config folder, which the build names in rum.config.dir. Its files are written
 * before any class of the collector reads them.
 */
final class TestConfig {
    static final Path DIR = Path.of(RumConstants.CONFIG_DIR);
    /**
     * The settings that the tests rely on. A one-hour tracking period keeps the timer from firing
     * during a test. The header index picks the second entry of X-Forwarded-For. The file also
     * sets one blocked client and the request-limit values that UtilityTest exercises.
     */
    static final String RUM_PROPERTIES = "rum_properties_file_track_delay=3600\nadmin_password=test-secret\n"
            + "Client_IP_Header_To_Read=X-Forwarded-For\nindex_position_of_ip_to_be_considered=1\n"
            + "blocked_clients=203.0.113.9\nsamples_to_be_considered=2\nno_of_request_per_sec=3\n";
    private static long lastModified = System.currentTimeMillis();

    static {
        try {
            Files.createDirectories(DIR);
            // A database left by an earlier run would otherwise be loaded at startup.
            Files.deleteIfExists(Path.of(RumConstants.GEO_MMDB_FILE));
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        write("rum.properties", RUM_PROPERTIES);
        write("logback.properties", "com.eg.sample=INFO\n");
        write("geomap.xml", "<geomap/>");
    }

    /**
     * Writes the files, once, before the caller starts.
     */
    static void init() {
    }

    /**
     * Writes a config file and gives it a later last-modified time than any written before.
     */
    static void write(String name, String text) {
        write(name, text.getBytes(StandardCharsets.UTF_8));
    }

    static void copyResource(String resource, String name) throws IOException {
        try (InputStream in = TestConfig.class.getResourceAsStream(resource)) {
            write(name, in.readAllBytes());
        }
    }

    private static synchronized void write(String name, byte[] content) {
        try {
            Path file = Files.write(DIR.resolve(name), content);
            // Each write moves the time one second past the previous one: the first write gets
            // start+1000, the second start+2000. A change is therefore seen even when writes come
            // within the file system's timestamp resolution.
            lastModified += 1000;
            file.toFile().setLastModified(lastModified);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * A request from remoteAddr whose only header is header: value.
     */
    static HttpServletRequest request(String remoteAddr, String header, String value) {
        return (HttpServletRequest) Proxy.newProxyInstance(TestConfig.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> method.getName().equals("getHeader")
                        ? (header.equalsIgnoreCase((String) args[0]) ? value : null) : remoteAddr);
    }
}
