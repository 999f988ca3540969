package co.renlarel.logbook.core;

/** Position telemetry (player.state) is kept only for the configured retention window. */
final class TelemetryRetention {
    /** Set by the runtime from its settings. */
    static volatile long window = 30L * 86_400_000L;

    private TelemetryRetention() {}

    /**
     * Only player.state expires. An event exactly window milliseconds old is still kept.
     */
    static boolean expired(Evidence event, long now) {
        return event.action().equals("player.state") && now - event.timestamp() > window;
    }
}
