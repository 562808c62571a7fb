/*
 * Replaces the MaxMind GeoIP2 reader, shared through a static atomic reference, with one newly
 * built from the configured database file. Any thread may read the reference. run() is the only
 * writer here: it swaps in the new reader first and closes the one it displaced afterwards.
 */
package com.eg;

import com.maxmind.db.Metadata;
import com.maxmind.db.Reader;
import com.maxmind.geoip2.DatabaseReader;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Loads the MaxMind database at RumConstants.GEO_MMDB_FILE in place of the one in use.
 */
public class GeoMaxMindUpdater implements Runnable {

    /**
     * The reader of the database in use, or null while none has been loaded.
     */
    static final AtomicReference<DatabaseReader> reader = new AtomicReference<>();

    /**
     * Opens the file, puts its reader in place and closes the old one. A file that cannot be
     * opened is logged and the old reader stays in use.
     */
    @Override
    public void run() {
        // If building the reader throws, the swap is never reached, so the reference and the old
        // reader stay untouched.
        try {
            // Read into memory, so that the file can be replaced while this reader is in use.
            DatabaseReader newReader = new DatabaseReader.Builder(new File(RumConstants.GEO_MMDB_FILE))
                    .fileMode(Reader.FileMode.MEMORY).build();
            // getAndSet swaps in one step, so a reading thread gets either the old or the new
            // reader. If two runs overlap, each closes only the reader that it displaced itself.
            DatabaseReader oldReader = reader.getAndSet(newReader);
            if (oldReader != null) {
                oldReader.close();
            }
            // The metadata is read from the new reader, so the log shows which database file is
            // now in use.
            Metadata metadata = newReader.getMetadata();
            PropFilesTracker.logger.info("Loaded MaxMind database {} of type {} built {}", RumConstants.GEO_MMDB_FILE,
                    metadata.getDatabaseType(), metadata.getBuildDate());
        } catch (Exception ex) {
            PropFilesTracker.logger.error("Error in loading MaxMind database {}, the one in use stays ", RumConstants.GEO_MMDB_FILE, ex);
        }
    }
}
