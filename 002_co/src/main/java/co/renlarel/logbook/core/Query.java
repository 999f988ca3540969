/*
 * Parses a whitespace-separated key=value string into an immutable query holding a time window, a
 * page limit, an optional coordinate box and a source scope, then tests evidence records against
 * it. parse checks every cross-field rule up front, so matching only compares values.
 * includesAction and matchesPlayer also work without a full record, for checking index summaries.
 */
package co.renlarel.logbook.core;

import java.time.DateTimeException;
import java.time.Instant;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/** Parsed evidence filter and page request. */
public record Query(Map<String, String> filters, long after, long before, int limit, double[] box, String cursor, boolean activityOnly) {
    /**
     * Only these keys are accepted by parse, and each may appear once.
     */
    public static final Set<String> KEYS = Set.of("after", "before", "since", "player", "action", "outcome", "mod", "object", "dimension", "world", "limit", "box", "source", "servers", "cluster");

    private static final Function<String,String> NO_NAMES = identity -> "";
    public Query(Map<String,String> filters,long after,long before,int limit,double[] box,String cursor){this(filters,after,before,limit,box,cursor,false);}
    public Query{filters=Map.copyOf(filters);box=box==null?null:box.clone();}
    /**
     * A local-source query becomes activity-only, which hides player.state and logbook.access
     * unless an explicit action filter is given.
     */
    public Query forInvestigation(){return filters.getOrDefault("source","local").equals("local")?new Query(filters,after,before,limit,box,cursor,true):this;}

    public static Query parse(String input, long now) {
        if (input.length() > 2_048) throw new IllegalArgumentException("Query is limited to 2048 characters");
        Map<String,String> f = new LinkedHashMap<>();
        // Terms split on runs of whitespace. A term with no '=' or a leading '=' is rejected, and
        // the value keeps any later '=' characters.
        if (!input.isBlank()) for (var term : input.strip().split("\\s+")) {
            int equals = term.indexOf('=');
            if (equals < 1) throw new IllegalArgumentException("Use key=value; example: since=2h action=block.break");
            String key = term.substring(0, equals), value = term.substring(equals + 1);
            if (!KEYS.contains(key) || value.isEmpty() || f.putIfAbsent(key, value) != null) throw new IllegalArgumentException("Unknown, empty or repeated filter: " + key);
        }
        // The blocks shorthand becomes a comma list of six actions, which includesAction later
        // splits.
        if ("blocks".equals(f.get("action"))) f.put("action", String.join(",", "block.break", "block.place", "block.change", "fluid.change", "fire.change", "explosion.block"));
        // Defaults give the 24 hours up to and including now, because before is exclusive and set
        // to now+1.
        long after = f.containsKey("after") ? time(f.get("after")) : now - 86_400_000L;
        long before = f.containsKey("before") ? time(f.get("before")) : now + 1L;
        if (f.containsKey("since")) {
            if (f.containsKey("after")) throw new IllegalArgumentException("Use after or since, not both");
            after = now - CommandFilters.duration(f.get("since"));
        }
        // A non-numeric limit throws NumberFormatException, which is itself an
        // IllegalArgumentException.
        int limit = Integer.parseInt(f.getOrDefault("limit", "10"));
        if (limit<1||limit>50) throw new IllegalArgumentException("limit must be 1..50");
        if (after < 0||after>=before) throw new IllegalArgumentException("after must precede before (UTC, start inclusive/end exclusive)");
        double[] box = null;
        if (f.containsKey("box")) {
            String[] parts=f.get("box").split(",");
            if(parts.length!=6)throw new IllegalArgumentException("box=minX,minY,minZ,maxX,maxY,maxZ");
            box=new double[6];
            // Coordinates come in the order min X,Y,Z then max X,Y,Z, so index i pairs with i+3.
            // Each must be finite and at most 32,000,000 in magnitude.
            for(int i=0;i<6;i++){box[i]=Double.parseDouble(parts[i]);if(!Double.isFinite(box[i])||Math.abs(box[i])>32_000_000)throw new IllegalArgumentException("Invalid box coordinate");}
            for(int i=0;i<3;i++) if(box[i]>box[i+3]) throw new IllegalArgumentException("Box min must not exceed max");
        }
        String source=f.getOrDefault("source","local");
        if(!Set.of("local","central","combined").contains(source)) throw new IllegalArgumentException("source must be local, central or combined");
        if(source.equals("combined")&&f.containsKey("cluster"))throw new IllegalArgumentException("Combined scope uses the current server or explicit servers; cluster queries use source=central");
        if(source.equals("local")&&(f.containsKey("servers")||f.containsKey("cluster")))throw new IllegalArgumentException("Server/cluster scopes require source=central");
        return new Query(f,after,before,limit,box,"");
    }
    private static long time(String value){try{return Instant.parse(value).toEpochMilli();}catch(DateTimeException e){throw new IllegalArgumentException("Time must be UTC ISO-8601, e.g. 2026-09-14T00:00:00Z");}}

    public boolean matches(Evidence e) { return matches(e, NO_NAMES); }

    public boolean includesAction(String action) {
        String requested=filters.get("action");
        // An explicit filter is an exact list membership test, so "block.break,block.place" admits
        // block.break but a bare "block" admits nothing.
        if(requested!=null)return Arrays.asList(requested.split(",")).contains(action);
        return !activityOnly||(!action.equals("player.state")&&!action.equals("logbook.access"));
    }

    public boolean matchesPlayer(String actorId, String actorName, Function<String,String> cachedNames) {
        String requested = filters.get("player");
        return requested == null || requested.equalsIgnoreCase(actorId) || requested.equalsIgnoreCase(actorName)
            || (!actorId.isEmpty() && requested.equalsIgnoreCase(cachedNames.apply(actorId)));
    }

    public boolean matches(Evidence e, Function<String,String> cachedNames) {
        if (e.timestamp() < after || e.timestamp() >= before) return false;
        if(!includesAction(e.action())) return false;
        for (var entry : filters.entrySet()) {
            String v = entry.getValue();
            boolean match = switch (entry.getKey()) {
                case "player" -> matchesPlayer(e.actor_id(), e.actor_name(), cachedNames); case "action" -> includesAction(e.action()); case "outcome" -> v.equals(e.outcome());
                // Matches the exact id or the id followed by a bracketed state. For example,
                // object=minecraft:chest matches "minecraft:chest[facing=north]".
                case "mod" -> e.object_id().startsWith(v + ":"); case "object" -> e.object_id().equals(v) || e.object_id().startsWith(v + "[");
                // Window, limit, box, source and cluster keys fall through to default and are
                // checked elsewhere or not per record.
                case "dimension" -> e.dimension().equals(v); case "world" -> e.world_id().equals(v); case "servers"->Arrays.asList(v.split(",")).contains(e.server_id()); default -> true;
            };
            if (!match) return false;
        }
        // Box bounds are inclusive at both ends and compare the raw double coordinates.
        return box == null || (e.x() >= box[0] && e.x() <= box[3] && e.y()>=box[1] && e.y()<=box[4] && e.z()>=box[2] && e.z()<=box[5]);
    }
}
