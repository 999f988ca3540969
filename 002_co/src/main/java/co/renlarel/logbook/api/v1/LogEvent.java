/*
 * Defines the immutable event that addons pass to the logger, plus a fluent builder that fills it
 * in. The builder starts from defaults and checks each metadata entry as it is added. build passes
 * everything to the record constructor, which checks the entry count again and keeps its own copy
 * of the map.
 */
package co.renlarel.logbook.api.v1;

import java.util.LinkedHashMap;
import java.util.Map;

public record LogEvent(
        String action,
        ActorKind actorKind,
        String actorId,
        String actorName,
        Outcome outcome,
        String dimension,
        double x,
        double y,
        double z,
        String objectId,
        long quantity,
        Map<String, String> metadata) {

    /**
     * Runs on every construction, including from build, so events made directly through the record
     * get the same entry limit as builder-made ones.
     */
    public LogEvent {
        if (metadata == null || metadata.size() > 16) {
            throw new IllegalArgumentException("At most 16 metadata entries are allowed");
        }
        // Map.copyOf returns an unmodifiable copy and throws on null keys or values, so later
        // builder calls cannot change an event already built; its iteration order is unspecified,
        // so the builder's insertion order is not kept.
        metadata = Map.copyOf(metadata);
    }

    public enum ActorKind { PLAYER, FAKE_PLAYER, AUTOMATION, UNKNOWN }
    public enum Outcome { ATTEMPTED, DENIED, CANCELLED, COMPLETED, OBSERVED, UNKNOWN }

    public static final class Builder {
        /**
         * No default is set and the record does not check it, so action is null unless it is set.
         */
        private String action;
        private ActorKind actorKind = ActorKind.UNKNOWN;
        private String actorId = "";
        private String actorName = "";
        private Outcome outcome = Outcome.OBSERVED;
        private String dimension;
        /**
         * NaN coordinates mark an event whose location was never set; dimension likewise stays
         * null until location is called.
         */
        private double x = Double.NaN, y = Double.NaN, z = Double.NaN;
        private String objectId = "";
        private long quantity;
        private final Map<String, String> metadata = new LinkedHashMap<>();

        public Builder action(String value) { this.action = value; return this; }
        public Builder actor(ActorKind kind, String id, String name) {
            this.actorKind = kind;
            this.actorId = id;
            this.actorName = name;
            return this;
        }
        public Builder outcome(Outcome value) { this.outcome = value; return this; }
        public Builder location(String dimension, double x, double y, double z) {
            this.dimension = dimension;
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }
        public Builder object(String id, long quantity) {
            this.objectId = id;
            this.quantity = quantity;
            return this;
        }
        public Builder metadata(String key, String value) {
            if (key == null || value == null || key.length() > 128 || value.length() > 1024) {
                throw new IllegalArgumentException("Invalid metadata field");
            }
            // A new key is refused once 16 are held, but an existing key can still be overwritten:
            // with 16 entries, metadata("a", "2") replaces the value for "a" and the count stays
            // 16.
            if (metadata.size() == 16 && !metadata.containsKey(key)) {
                throw new IllegalArgumentException("At most 16 metadata entries are allowed");
            }
            metadata.put(key, value);
            return this;
        }
        public LogEvent build() {
            return new LogEvent(action, actorKind, actorId, actorName, outcome, dimension, x, y, z, objectId, quantity, metadata);
        }
    }
}
