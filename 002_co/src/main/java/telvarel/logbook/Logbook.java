/*
 * Logs one startup line with the version and game version read from the bundled
 * logbook-build.properties, the loader name passed in, and the Java feature version; init() with
 * no argument reports the loader as unknown.
 */
package telvarel.logbook;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.LoggerFactory;

public final class Logbook {
	public static final String MOD_ID = "logbook";

	public static void init() {
		init("unknown");
	}

	public static void init(String loader) {
		Properties build = new Properties();
		try (InputStream input = Logbook.class.getResourceAsStream("/logbook-build.properties")) {
			// A missing resource or a read error leaves both properties at their "unknown"
			// defaults.
			if (input != null) build.load(input);
		} catch (IOException ignored) {
		}
		LoggerFactory.getLogger("Logbook").info(
			"Logbook {} starting: Minecraft={} loader={} Java={} addon_api=v1; server-only local evidence, optional central sync",
			build.getProperty("version", "unknown"),
			build.getProperty("minecraft", "unknown"),
			loader,
			Runtime.version().feature()
		);
	}
}
