/*
 * Defines the stored evidence record and the validating capture form it is built from. A Capture
 * is created from caller data, and its constructor rejects out-of-range numbers, bad positions,
 * unknown actor kinds or outcomes, malformed identifiers and malformed text. It also estimates the
 * escaped JSON size against Journal.MAX_FRAME, so oversized events are refused at capture time.
 * identify then stamps a capture with server, world, producer and sequence to produce a schema-2
 * Evidence, the only schema the journal readers accept.
 */
package co.renlarel.logbook.core;

import java.util.Map;

/**
 * Gson writes the component names as-is as JSON keys, so renaming one changes the stored format
 * and stops existing journals from reading back.
 */
public record Evidence(
        int schema,
        String event_id,
        String server_id,
        String world_id,
        String producer_id,
        long sequence,
        long timestamp,
        String actor_id,
        String actor_name,
        String actor_kind,
        String action,
        String outcome,
        String dimension,
        double x,
        double y,
        double z,
        String object_id,
        long quantity,
        String integration,
        Map<String, String> metadata) {
    public Evidence {
        // Stores an unmodifiable copy; Map.copyOf throws NullPointerException for a null map or
        // for any null key or value.
        metadata = Map.copyOf(metadata);
    }

    /**
     * Caller-supplied event without identity fields. Every check runs in the compact constructor,
     * so any Capture instance already satisfies them.
     */
    public record Capture(
            long timestamp,
            String actorId,
            String actorName,
            String actorKind,
            String action,
            String outcome,
            String dimension,
            double x,
            double y,
            double z,
            String objectId,
            long quantity,
            String integration,
            Map<String, String> metadata) {
        /**
         * 2^53 - 1, the largest integer a double holds exactly, so values survive JSON readers
         * that parse numbers as doubles.
         */
        private static final long MAX_INTEGER = 9_007_199_254_740_991L;

        public Capture {
            if (timestamp < 0 || timestamp > MAX_INTEGER || quantity < 0 || quantity > MAX_INTEGER) {
                throw new IllegalArgumentException("Evidence timestamp/quantity must be exact nonnegative JSON integers");
            }
            if (!position(x) || !position(y) || !position(z)) {
                throw new IllegalArgumentException("Evidence position must be finite and within +/-32000000");
            }
            // A null actorKind or outcome is rejected, as is any value outside the listed words.
            if (actorKind == null || !(actorKind.equals("player")
                    || actorKind.equals("fake_player")
                    || actorKind.equals("automation")
                    || actorKind.equals("unknown"))) {
                throw new IllegalArgumentException("Invalid evidence actor kind");
            }
            if (outcome == null || !(outcome.equals("attempted")
                    || outcome.equals("denied")
                    || outcome.equals("cancelled")
                    || outcome.equals("completed")
                    || outcome.equals("observed")
                    || outcome.equals("unknown"))) {
                throw new IllegalArgumentException("Invalid evidence outcome");
            }
            identifier(action);
            identifier(dimension);
            identifier(integration);
            // Running size estimate: 2,048 bytes reserved for the fixed fields and keys, plus the
            // escaped size of each free-text field. These three text fields also reject control
            // characters.
            int bytes = 2_048
                    + jsonBytes(actorId, 160, true)
                    + jsonBytes(actorName, 64, true)
                    + jsonBytes(objectId, 512, true);
            // Identifiers and the enum words hold only plain ASCII that Gson does not escape, so
            // their length is their byte count.
            bytes += action.length() + dimension.length() + integration.length()
                    + actorKind.length() + outcome.length() + 10;
            if (metadata == null || metadata.size() > 16) {
                throw new IllegalArgumentException("Evidence metadata exceeds limits");
            }
            try {
                // Copied before measuring, so the checked map is the stored one. A null key or
                // value surfaces as NullPointerException and is reported as a type error.
                metadata = Map.copyOf(metadata);
            } catch (NullPointerException error) {
                throw new IllegalArgumentException("Evidence metadata fields must be strings", error);
            }
            for (var field : metadata.entrySet()) {
                bytes += jsonBytes(field.getKey(), 64, false)
                        + jsonBytes(field.getValue(), 512, false)
                        + 8;
                // Checked per entry so a large map stops as soon as the budget is passed.
                if (bytes > Journal.MAX_FRAME) {
                    throw new IllegalArgumentException("Evidence payload exceeds 8 KiB capture budget");
                }
            }
            // Repeats the check for an empty metadata map, where the loop never runs.
            if (bytes > Journal.MAX_FRAME) {
                throw new IllegalArgumentException("Evidence payload exceeds 8 KiB capture budget");
            }
        }

        /**
         * Coordinates must be finite (no NaN or infinity) with magnitude at most 32,000,000.
         */
        private static boolean position(double value) {
            return Double.isFinite(value) && Math.abs(value) <= 32_000_000.0D;
        }

        /**
         * Accepts 1 to 160 characters drawn only from letters, digits and _ . : @ / + -.
         */
        private static void identifier(String value) {
            if (value == null || value.isEmpty() || value.length() > 160) {
                throw new IllegalArgumentException("Invalid evidence identifier");
            }
            for (int index = 0; index < value.length(); index++) {
                char character = value.charAt(index);
                if (!((character >= 'A' && character <= 'Z')
                        || (character >= 'a' && character <= 'z')
                        || (character >= '0' && character <= '9')
                        || character == '_'
                        || character == '.'
                        || character == ':'
                        || character == '@'
                        || character == '/'
                        || character == '+'
                        || character == '-')) {
                    throw new IllegalArgumentException("Invalid evidence identifier");
                }
            }
        }

        /**
         * Returns the escaped JSON size of value including its two quotes, and enforces limit as a
         * count of code points. The early check at limit * 2 UTF-16 units bounds the loop.
         * Example: "a<" gives 2 + 1 + 6 = 9.
         */
        private static int jsonBytes(String value, int limit, boolean noControls) {
            if (value == null || value.length() > limit * 2) {
                throw new IllegalArgumentException("Evidence field exceeds limits");
            }
            int bytes = 2;
            int characters = 0;
            for (int index = 0; index < value.length(); index++) {
                char character = value.charAt(index);
                characters++;
                // A surrogate pair advances index twice but characters once, so characters counts
                // code points.
                if (characters > limit || (noControls && character < 0x20)) {
                    throw new IllegalArgumentException("Invalid evidence text field");
                }
                if (Character.isHighSurrogate(character)) {
                    if (index + 1 >= value.length() || !Character.isLowSurrogate(value.charAt(index + 1))) {
                        throw new IllegalArgumentException("Evidence contains invalid Unicode");
                    }
                    bytes += 12;
                    index++;
                } else if (Character.isLowSurrogate(character)) {
                    throw new IllegalArgumentException("Evidence contains invalid Unicode");
                } else {
                    bytes += character < 0x7f && character >= 0x20
                            && character != '"' && character != '\\'
                            && character != '<' && character != '>' && character != '&'
                            && character != '=' && character != '\'' ? 1 : 6;
                }
            }
            return bytes;
        }

        /**
         * Builds the stored event with event_id = producer + ":" + seq; for example producer
         * "node" and seq 42 give "node:42". seq must be in the same exact-integer range as the
         * other numeric fields.
         */
        Evidence identify(String server, String world, String producer, long seq) {
            if (seq < 0 || seq > MAX_INTEGER) {
                throw new IllegalArgumentException("Evidence sequence exceeds exact JSON integer range");
            }
            return new Evidence(
                    2, producer + ":" + seq, server, world, producer, seq, timestamp, actorId, actorName,
                    actorKind, action, outcome, dimension, x, y, z, objectId, quantity, integration, metadata);
        }
    }
}
