/*
 * Builds a Settings record by loading the bundled /logbook.properties first and then the override
 * file into one Properties object, so any key in the override replaces the shipped value while the
 * others keep theirs; a missing resource or a path that is not a regular file is skipped.
 */
package co.renlarel.logbook.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * Runtime settings: the shipped /logbook.properties, overridden key by key by a
 * logbook.properties in the server's config folder. Text values are never null.
 */
record Settings(String centralUrl, String centralToken, String centralQueryToken, boolean telemetry,
                long telemetryRetentionMillis) {
    static Settings load(Path override) throws IOException {
        Properties values = new Properties();
        try (InputStream shipped = Settings.class.getResourceAsStream("/logbook.properties")) {
            if (shipped != null) values.load(shipped);
        }
        if (override != null && Files.isRegularFile(override)) {
            try (Reader reader = Files.newBufferedReader(override)) {
                values.load(reader);
            }
        }
        // Absent keys give empty text, telemetry on and 30 days; Boolean.parseBoolean reads
        // anything but "true" in any letter case as false, and retention days become milliseconds,
        // so 7 gives 604,800,000.
        return new Settings(values.getProperty("central.url", "").strip(),
                values.getProperty("central.token", "").strip(),
                values.getProperty("central.query_token", "").strip(),
                Boolean.parseBoolean(values.getProperty("telemetry", "true").strip()),
                Long.parseLong(values.getProperty("telemetry.retention_days", "30").strip()) * 86_400_000L);
    }
}
