/*
 * Parses one JSON request line from a companion client into a flat record, rejecting anything
 * unexpected with IllegalArgumentException. object() reads the text with a strict reader: a single
 * flat object, no duplicate keys, integer-only numbers and arrays of at most three primitives.
 * parse then checks v, id and op. For version 1 only, it applies a per-op field whitelist and
 * fills shared slots: number holds page, row or radius; name holds a saved-search name or
 * aggregation group; plan holds a teleport token or rewind plan. Other versions return with only
 * version, id and op set.
 */
package co.renlarel.logbook.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.util.Set;

/**
 * position is null unless a selection request supplied one; unused text slots are empty strings
 * and number is 0.
 */
public record CompanionRequest(int version, String id, String op, String query, int number, String session,
                               String name, String caseId, int[] position, String corner, String plan) {
    public static CompanionRequest parse(String raw) {
        // Counted in UTF-16 code units via String.length, before any JSON work.
        if (raw.length() > 220) throw new IllegalArgumentException("Request exceeds 220 UTF-16 code units");
        JsonObject value = object(raw);
        // v must be a non-negative integer literal; a string "1" or a negative number fails here.
        int version = integer(value, "v", 0, Integer.MAX_VALUE);
        String id = string(value, "id");
        if (!id.matches("[A-Za-z0-9_-]{1,24}"))
            throw new IllegalArgumentException("Invalid request id");
        String op = string(value, "op");
        // Unknown versions skip op validation, so any string op is accepted and the caller still
        // gets the id to answer with.
        if (version != 1) {
            return new CompanionRequest(version, id, op, "", 0, "", "", "", null, "", "");
        }
        // Each set lists the allowed fields, not the required ones; missing required fields fail
        // later in string() or integer().
        Set<String> fields = switch (op) {
            case "hello", "cancel", "status", "coverage", "inspect" -> Set.of("v", "id", "op");
            case "servers" -> Set.of("v", "id", "op", "page");
            case "aggregate" -> Set.of("v", "id", "op", "group", "session", "page");
            case "search" -> Set.of("v", "id", "op", "query");
            case "refine" -> Set.of("v", "id", "op", "query", "session");
            case "save" -> Set.of("v", "id", "op", "name", "session");
            case "run" -> Set.of("v", "id", "op", "name");
            case "near" -> Set.of("v", "id", "op", "radius");
            case "export" -> Set.of("v", "id", "op", "session");
            case "protect" -> Set.of("v", "id", "op", "row", "session", "case");
            case "page" -> Set.of("v", "id", "op", "page", "session");
            case "detail", "teleport_preview" -> Set.of("v", "id", "op", "row", "session");
            case "teleport" -> Set.of("v", "id", "op", "row", "session", "token");
            case "wand", "selection_clear", "rewind_status", "rewind_cancel",
                    "rewind_pause", "rewind_resume" -> Set.of("v", "id", "op");
            case "selection" -> Set.of("v", "id", "op", "corner", "position");
            case "rewind_preview" -> Set.of("v", "id", "op", "query");
            case "rewind_apply" -> Set.of("v", "id", "op", "plan");
            case "rewind_page" -> Set.of("v", "id", "op", "plan", "page");
            default -> throw new IllegalArgumentException("Unknown operation");
        };
        if (!fields.containsAll(value.keySet())) {
            throw new IllegalArgumentException("Unknown field for operation");
        }
        String query = value.has("query") ? string(value, "query") : "";
        // Ranges: page 1..200, rewind_page 1..41, row 1..200, radius 1..128; servers and aggregate
        // take page 1..6 and default to 1 when absent; all other ops get 0.
        int number = Set.of("page", "rewind_page").contains(op) ? integer(value, "page", 1, op.equals("rewind_page") ? 41 : 200)
                : Set.of("servers", "aggregate").contains(op) ? value.has("page") ? integer(value, "page", 1, 6) : 1
                : Set.of("detail", "teleport", "teleport_preview", "protect").contains(op) ? integer(value, "row", 1, 200)
                : op.equals("near") ? integer(value, "radius", 1, 128) : 0;
        String session = "";
        // These ops require a session of exactly 36 characters from lowercase hex and '-', a
        // looser pattern than the plan token check below.
        if (Set.of("page", "detail", "teleport", "teleport_preview", "refine", "save", "export", "protect", "aggregate").contains(op)) {
            session = string(value, "session");
            if (!session.matches("[0-9a-f-]{36}")) throw new IllegalArgumentException("Invalid snapshot session");
        }
        String name = Set.of("save", "run").contains(op) ? string(value, "name")
                : op.equals("aggregate") ? string(value, "group") : "";
        if (Set.of("save", "run").contains(op) && !name.matches("[a-zA-Z0-9_-]{1,32}")) throw new IllegalArgumentException("Invalid saved search name");
        if (op.equals("aggregate") && !Set.of("action", "actor_id", "server_id", "namespace", "object_id", "outcome", "dimension", "time").contains(name)) throw new IllegalArgumentException("Unsupported aggregation group");
        String caseId = op.equals("protect") ? string(value, "case") : "";
        if (op.equals("protect") && (caseId.isBlank() || caseId.length() > 128)) throw new IllegalArgumentException("Case ID must be 1..128 characters");
        String corner = op.equals("selection") ? string(value, "corner") : "";
        int[] position = null;
        if (op.equals("selection")) {
            if (!Set.of("first", "second").contains(corner)) throw new IllegalArgumentException("corner must be first or second");
            // position is optional; each entry must be a number whose text has at most 8 digits,
            // so getAsInt cannot wrap, and its absolute value must be at most 32,000,000.
            // Negatives are allowed here, unlike in integer().
            if (value.has("position")) {
                if (!value.get("position").isJsonArray()) throw new IllegalArgumentException("position needs x,y,z");
                var coordinates = value.getAsJsonArray("position");
                if (coordinates.size() != 3) throw new IllegalArgumentException("position needs x,y,z");
                position = new int[3];
                for (int i = 0; i < 3; i++) {
                    var coordinate = coordinates.get(i);
                    if (!coordinate.isJsonPrimitive() || !coordinate.getAsJsonPrimitive().isNumber()
                            || !coordinate.getAsString().matches("-?[0-9]{1,8}"))
                        throw new IllegalArgumentException("position requires integer block coordinates");
                    position[i] = coordinate.getAsInt();
                    if (Math.abs((long) position[i]) > 32_000_000L) throw new IllegalArgumentException("position outside world limits");
                }
            }
        }
        // teleport reads its token into the plan slot; all three ops require the lowercase hex
        // 8-4-4-4-12 layout.
        String plan = op.equals("teleport") ? string(value, "token") : Set.of("rewind_apply", "rewind_page").contains(op) ? string(value, "plan") : "";
        if (Set.of("rewind_apply", "rewind_page", "teleport").contains(op)
                && !plan.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"))
            throw new IllegalArgumentException("Invalid plan token");
        return new CompanionRequest(version, id, op, query, number, session, name, caseId, position, corner, plan);
    }

    /**
     * Only JSON strings are accepted, so a number, boolean or null in a string field fails.
     */
    private static String string(JsonObject value, String key) {
        JsonElement e = value.get(key);
        if (e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isString())
            throw new IllegalArgumentException("Expected string: " + key);
        return e.getAsString();
    }

    /**
     * Builds the JsonObject by hand because JsonObject.add would silently overwrite a duplicate
     * key. Any key may hold an array here; the op whitelist later limits where arrays are
     * accepted. Reader IOExceptions, including malformed input, become IllegalArgumentException.
     */
    private static JsonObject object(String raw) {
        try (JsonReader reader = new JsonReader(new StringReader(raw))) {
            reader.setLenient(false);
            reader.beginObject();
            JsonObject result = new JsonObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (result.has(name)) throw new IllegalArgumentException("Duplicate request field: " + name);
                if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                    reader.beginArray();
                    var values = new JsonArray();
                    while (reader.hasNext()) {
                        // The check runs before each add, so a fourth element is rejected as soon
                        // as it appears.
                        if (values.size() >= 3) throw new IllegalArgumentException("Array exceeds 3 coordinates");
                        values.add(primitive(reader));
                    }
                    reader.endArray();
                    result.add(name, values);
                    continue;
                }
                result.add(name, primitive(reader));
            }
            reader.endObject();
            // A second top-level value or other trailing token is rejected, either here or by the
            // strict reader's own malformed-input exception.
            if (reader.peek() != JsonToken.END_DOCUMENT) {
                throw new IllegalArgumentException("Trailing request data");
            }
            return result;
        } catch (IOException e) {
            throw new IllegalArgumentException("Malformed JSON request", e);
        }
    }

    /**
     * Numbers are kept as text and must be plain integers of up to 10 digits, so 1.0 or 1e3 are
     * rejected; storing them as Long avoids overflow.
     */
    private static JsonElement primitive(JsonReader reader) throws IOException {
        return switch (reader.peek()) {
            case STRING -> new JsonPrimitive(reader.nextString());
            case NUMBER -> {
                String value = reader.nextString();
                if (!value.matches("-?[0-9]{1,10}")) {
                    throw new IllegalArgumentException("Request numbers must be integers");
                }
                yield new JsonPrimitive(Long.parseLong(value));
            }
            case BOOLEAN -> new JsonPrimitive(reader.nextBoolean());
            case NULL -> {
                reader.nextNull();
                yield JsonNull.INSTANCE;
            }
            default -> throw new IllegalArgumentException("Nested objects/arrays are not supported in requests");
        };
    }

    /**
     * No minus sign is allowed, and a value of up to 10 digits may exceed int, so it is parsed as
     * long and range-checked before the cast: 9999999999 is reported out of range instead of
     * wrapping.
     */
    private static int integer(JsonObject value, String key, int min, int max) {
        JsonElement e = value.get(key);
        if (e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber() || !e.getAsString().matches("[0-9]{1,10}"))
            throw new IllegalArgumentException("Expected integer: " + key);
        long n = Long.parseLong(e.getAsString());
        if (n < min || n > max) throw new IllegalArgumentException("Out of range: " + key);
        return (int) n;
    }

}
