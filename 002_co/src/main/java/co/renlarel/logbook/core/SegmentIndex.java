/*
 * Records a per-segment summary of time span, actors, actions and per dimension/action bounding
 * boxes, so queries can skip segments that cannot match. add gathers the summary while events are
 * written, and save stores it beside the segment with a digest. mightMatch answers true whenever
 * the sidecar is missing, stale, unverifiable or incomplete.
 */
package co.renlarel.logbook.core;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/** Coverage sidecar for a segment; corruption or uncertainty means scan the segment. */
public final class SegmentIndex {
    private static final int MAX_REGIONS = 128;
    public record Region(String dimension, String action, double[] bounds) {
        boolean valid() {
            if(dimension==null||dimension.isEmpty()||action==null||action.isEmpty()||bounds==null||bounds.length!=6)return false;
            for(double v:bounds)if(!Double.isFinite(v)||Math.abs(v)>32_000_000)return false;
            for(int i=0;i<3;i++)if(bounds[i]>bounds[i+3])return false;
            return true;
        }
        /**
         * A region misses when the dimension filter differs, its action is excluded, or the boxes
         * are disjoint on some axis. Touching faces still count as intersecting.
         */
        boolean intersects(Query q){String dim=q.filters().get("dimension");
            if((dim!=null&&!dim.equals(dimension))||!q.includesAction(action))return false;
            var box=q.box();if(box!=null)for(int i=0;i<3;i++)if(bounds[i+3]<box[i]||bounds[i]>box[i+3])return false;
            return true;}
    }
    public record Data(long bytes, long first, long last, Set<String> actors, Set<String> actions, boolean actorsOverflow, int spatialVersion, List<Region> regions, boolean spatialOverflow) {}
    private record Key(String dimension,String action){}
    private long first=Long.MAX_VALUE,last=Long.MIN_VALUE;private final Set<String> actors=new HashSet<>(),actions=new HashSet<>();private boolean overflow;
    private final Map<Key,Region> regions=new LinkedHashMap<>();private boolean spatialOverflow;
    /**
     * Ids and names are both stored lowercased until 256 entries, and after that overflow turns
     * off the actor check. Actions cap at 64, but logbook.gap is always recorded.
     */
    public void add(Evidence e){first=Math.min(first,e.timestamp());last=Math.max(last,e.timestamp());if(actors.size()<256){actors.add(e.actor_id().toLowerCase(Locale.ROOT));actors.add(e.actor_name().toLowerCase(Locale.ROOT));}else overflow=true;if(actions.size()<64||e.action().equals("logbook.gap"))actions.add(e.action());
        if(spatialOverflow)return;var key=new Key(e.dimension(),e.action());var region=regions.get(key);
        // A 129th distinct dimension/action pair, or invalid bounds, clears every region and stops
        // spatial tracking for the rest of the segment.
        if(region==null){if(regions.size()>=MAX_REGIONS){spatialOverflow=true;regions.clear();return;}
            region=new Region(e.dimension(),e.action(),new double[]{e.x(),e.y(),e.z(),e.x(),e.y(),e.z()});regions.put(key,region);}
        else{var b=region.bounds();b[0]=Math.min(b[0],e.x());b[1]=Math.min(b[1],e.y());b[2]=Math.min(b[2],e.z());
            b[3]=Math.max(b[3],e.x());b[4]=Math.max(b[4],e.y());b[5]=Math.max(b[5],e.z());}
        if(!region.valid()){spatialOverflow=true;regions.clear();}}
    /**
     * The stored segment size makes the sidecar stale after any later append. The data JSON is
     * kept as a string so its digest can be checked exactly.
     */
    public void save(Path segment)throws IOException{var json=Journal.JSON.toJson(new Data(Files.size(segment),first,last,actors,actions,overflow,1,new ArrayList<>(regions.values()),spatialOverflow));Journal.atomicText(EvidenceRuntime.sidecar(segment, ".index"),Journal.JSON.toJson(Map.of("data",json,"sha256",LegacyReader.digest(json,new byte[0]))));}
    /** False only when a verified sidecar made the segment irrelevant or no covering region intersects. */
    public static boolean mightMatch(Path segment,Query q){return mightMatch(segment,q,id->"");}
    public static boolean mightMatchRewind(Path segment,Query q){return mightMatch(segment,q,id->"");}
    public static boolean mightMatch(Path segment,Query q,Function<String,String> cachedNames){var path=EvidenceRuntime.sidecar(segment, ".index");try{
        if(!Files.isRegularFile(path)||Files.size(path)>65_536)return true;var envelope=JsonParser.parseString(Files.readString(path)).getAsJsonObject();var json=envelope.get("data").getAsString();
        if(!LegacyReader.digest(json,new byte[0]).equals(envelope.get("sha256").getAsString()))return true;var d=Journal.JSON.fromJson(json,Data.class);
        // A recorded gap or a full action set means the summary may be incomplete, so the segment
        // gets scanned.
        if(d.bytes()!=Files.size(segment)||d.first()>d.last())return true;if(d.actions().contains("logbook.gap")||d.actions().size()>=64)return true;
        if(d.last()<q.after()||d.first()>=q.before())return false;
        if(d.actions().stream().noneMatch(q::includesAction))return false;
        // Each stored entry may be an id or a name, so it is tried as both, and matchesPlayer
        // compares case-insensitively.
        String actor=q.filters().get("player");if(actor!=null&&!d.actorsOverflow()&&d.actors().stream().noneMatch(value->q.matchesPlayer(value,value,cachedNames)))return false;
        if(d.spatialVersion()!=1||d.spatialOverflow()||d.regions()==null||d.regions().isEmpty()||d.regions().size()>MAX_REGIONS||d.regions().stream().anyMatch(r->r==null||!r.valid()))return true;
        // Regions can prove absence only if every recorded action has one. Otherwise an unindexed
        // action could match anywhere.
        Set<String> covered=new HashSet<>();for(var r:d.regions())covered.add(r.action());if(!covered.containsAll(d.actions()))return true;
        return d.regions().stream().anyMatch(r->r.intersects(q));
    }catch(IOException|RuntimeException ex){return true;}}
}
