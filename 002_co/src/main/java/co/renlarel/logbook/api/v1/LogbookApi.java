/*
 * Gives addons one entry point that returns a logger bound to a server object and an addon id.
 */
package co.renlarel.logbook.api.v1;

import co.renlarel.logbook.core.AddonLogger;

public final class LogbookApi {
    public static final int VERSION = 1;
    private LogbookApi() {}
    public static LogbookLogger logger(Object server, String addonId) {
        return new AddonLogger(server, addonId);
    }
}
