/*
 * Builds short human-readable status strings about the central sync setup and its failures.
 * endpoint reduces a configured URL to scheme, host and optional port. configuration combines that
 * with whether each credential is set, and failure searches a cause chain for an HTTP status.
 */
package co.renlarel.logbook.core;

import java.io.IOException;
import java.net.URI;

/** Side-effect-free status text; never contains secrets or request/response bodies. */
final class CentralDiagnostics {
    static String endpoint(String configured) {
        if (configured == null || configured.isEmpty()) return "disabled";
        try {
            URI uri = URI.create(configured);
            if (uri.getHost() == null || !("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))) {
                return "invalid";
            }
            return uri.getScheme() + "://" + uri.getHost()
                    + (uri.getPort() < 0 ? "" : ":" + uri.getPort());
        } catch (IllegalArgumentException error) {
            return "invalid";
        }
    }

    /**
     * Credentials are only reported as missing or configured; config strings are expected to be
     * non-null because isEmpty is called on them directly.
     */
    static String configuration(Settings config) {
        return "Central configuration: endpoint=" + endpoint(config.centralUrl())
                + " ingest_credential=" + (config.centralToken().isEmpty() ? "missing" : "configured")
                + " query_credential=" + (config.centralQueryToken().isEmpty()
                ? "missing"
                : "configured (not yet verified)")
                + (config.centralUrl().isEmpty()
                ? "; synchronization disabled; local logging active"
                : "; connection not yet verified");
    }

    static String failure(Throwable failure) {
        Throwable current = failure;
        // At most 8 levels of cause are examined, which bounds long or cyclic chains; the first
        // HttpFailure found wins, e.g. an IOException caused by HttpFailure(403) yields "HTTP 403
        // (check ingest credential and scope)".
        for (int i = 0; current != null && i < 8; current = current.getCause(), i++) {
            if (current instanceof HttpFailure http) {
                return "HTTP " + http.status + (http.status == 401 || http.status == 403
                        ? " (check ingest credential and scope)"
                        : "");
            }
        }
        // Without an HTTP status, only the outermost throwable's simple class name is returned,
        // never its message.
        return failure.getClass().getSimpleName();
    }

    /**
     * An IOException that carries the HTTP status code so failure() can report it.
     */
    static final class HttpFailure extends IOException {
        private final int status;

        HttpFailure(int status) {
            super("Central HTTP " + status);
            this.status = status;
        }
    }
}
