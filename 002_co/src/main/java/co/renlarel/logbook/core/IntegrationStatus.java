/*
 * Exposes a single static concurrent String-to-String map shared by every caller.
 */
package co.renlarel.logbook.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class IntegrationStatus {
    public static final Map<String, String> HOOKS = new ConcurrentHashMap<>();
}
