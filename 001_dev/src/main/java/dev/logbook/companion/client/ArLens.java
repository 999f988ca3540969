/*
 * Holds client-side lens state: filters, range, time window, and a projection of received evidence
 * around the player. tick runs synchronize, adopts any finished result and, when throttling
 * allows, hands copied records and settings to a single background worker. That worker calls
 * ActivityLens and publishes a Prepared result through READY. Each result records the generation,
 * session, revision and dimension it was built for, and is dropped if any of these changed
 * meanwhile. aim and cycleFocus choose the focused hotspot, and hud draws the panel from the
 * adopted state.
 */
package dev.logbook.companion.client;

import co.renlarel.logbook.companion.core.ActivityLens;
import co.renlarel.logbook.companion.core.EvidenceText;
import co.renlarel.logbook.companion.core.Models;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.phys.Vec3;

public final class ArLens {
    public record Option(String id,String label){} public record Hotspot(Map<String,Object>event,int count,double x,double y,double z,String title,String subtitle){}
    /**
     * Carries a worker result together with the four keys that tick compares before adopting it.
     */
    private record Prepared(long generation,String session,long revision,String dimension,List<Option>actors,List<Option>actions,ActivityLens.View view,List<Hotspot>hotspots,Set<String>ids){}
    /**
     * A single daemon thread, so builds run one after another and never hold the JVM open.
     */
    private static final ExecutorService WORKER=Executors.newSingleThreadExecutor(r->{Thread t=new Thread(r,"Logbook AR evidence");t.setDaemon(true);return t;});
    private static final AtomicReference<Prepared>READY=new AtomicReference<>();
    /**
     * Written by the worker in its finally block and read by tick, which will not submit a new
     * build while one is running.
     */
    private static volatile boolean working;
    /**
     * firstEnable makes the first enable after a reset also turn ghost models on.
     */
    private static boolean enabled,autoFocus=true,firstEnable=true;
    private static String mode="activity",actor="",action="",session="",dimension="";
    /**
     * revision is bumped on every filter or session change so that in-flight results become stale.
     * lastRefresh and lastAgeRefresh throttle rebuilds.
     */
    private static long generation=-1,revision,lastRefresh,lastAgeRefresh;
    private static int range=32,timeIndex,total;
    /**
     * Entries pair by index with TIMES: 1,800,000 ms is 30m, 7,200,000 is 2h, 86,400,000 is 24h,
     * and index 0 is labelled "All received".
     */
    private static final long[]AGES={0,30*60_000,2*60*60_000,24*60*60_000};
    private static final String[]TIMES={"All received","30m","2h","24h"};
    /**
     * The snapshot last handed to the worker. Setting it to null forces a rebuild on the next
     * tick.
     */
    private static Models.Snapshot preparedSnapshot;
    /**
     * A NaN lastX means no position is recorded yet, which counts as moved.
     */
    private static double lastX=Double.NaN,lastY,lastZ;
    private static List<Option>actors=List.of(),actions=List.of();
    private static List<Map<String,Object>>events=List.of();
    private static List<Hotspot>hotspots=List.of();
    private static Set<String>ids=Set.of();
    private static Hotspot focused;
    private static int unknownLocations,unknownTimes;
    private ArLens(){}
    public static boolean enabled(){return enabled;} public static String mode(){return mode;} public static boolean autoFocus(){return autoFocus;} public static void setAutoFocus(boolean value){autoFocus=value;}
    public static List<Option>actors(){return actors;} public static List<Option>actions(){return actions;} public static String actorFilter(){return actor;} public static String actionFilter(){return action;}
    public static int range(){return range;} public static String timeWindow(){return TIMES[timeIndex];}
    public static int visibleCount(){return events.size();} public static int totalCount(){return total;} public static List<Map<String,Object>>filteredEvents(){return events;}
    /**
     * matches tests membership by event_id in the set from the last adopted result.
     */
    public static List<Hotspot>hotspots(){return hotspots;} public static Hotspot focusedHotspot(){return focused;} public static boolean matches(Map<String,Object>event){return ids.contains(Models.string(event,"event_id"));}
    public static void setActorFilter(String value){actor=Objects.requireNonNullElse(value,"");invalidate();} public static void setActionFilter(String value){action=Objects.requireNonNullElse(value,"");invalidate();}
    /**
     * Range cycles 16, 32, 64, then back to 16, and any other value goes to 16. The time window
     * wraps from 24h back to "All received".
     */
    public static void cycleRange(){range=range==16?32:(range==32?64:16);invalidate();} public static void cycleTimeWindow(){timeIndex=(timeIndex+1)%TIMES.length;invalidate();}
    public static void clearFilters(){actor="";action="";timeIndex=0;autoFocus=true;invalidate();}
    /**
     * Bumping revision discards any in-flight result, and the cleared projection stays empty until
     * a rebuild for the new settings arrives.
     */
    private static void invalidate(){revision++;preparedSnapshot=null;clearProjection();CompanionClient.setFocusedEvidence(Map.of());}
    private static void clearProjection(){events=List.of();hotspots=List.of();ids=Set.of();focused=null;unknownLocations=0;unknownTimes=0;}
    /**
     * Enabling succeeds only while the engine is READY. The mode toggles are applied before the
     * projection is cleared or rebuilt, and enabling forces an immediate tick.
     */
    public static void setEnabled(boolean value){enabled=value&&CompanionClient.engine().state().availability()==Models.Availability.READY;if(enabled){CompanionClient.setPinnedHudEnabled(false);if(firstEnable){CompanionClient.setGhostModelsEnabled(true);firstEnable=false;}}applyMode();if(!enabled)clearProjection();else{preparedSnapshot=null;tick();}}
    /**
     * Any value other than "historical" selects activity. Focused evidence is published only in
     * activity mode.
     */
    public static void setMode(String value){mode="historical".equals(value)?"historical":"activity";CompanionClient.setFocusedEvidence(mode.equals("activity")&&focused!=null?focused.event():Map.of());applyMode();}
    /**
     * Overlays need historical mode and at least one rewind step.
     */
    private static void applyMode(){CompanionClient.setActivityMarkersEnabled(enabled&&mode.equals("activity"));CompanionClient.setOverlaysEnabled(enabled&&mode.equals("historical")&&!CompanionClient.engine().state().rewindSteps().isEmpty());}
    /**
     * Clearing READY drops a finished result, and bumping revision drops one still running. Marker
     * and overlay toggles are switched off only if the lens had been enabled.
     */
    public static void reset(){boolean wasEnabled=enabled;enabled=false;mode="activity";actor="";action="";timeIndex=0;range=32;autoFocus=true;firstEnable=true;revision++;preparedSnapshot=null;READY.set(null);actors=List.of();actions=List.of();total=0;clearProjection();CompanionClient.setGhostModelsEnabled(false);HistoricalOverlay.clearCaches();if(wasEnabled){CompanionClient.setActivityMarkersEnabled(false);CompanionClient.setOverlaysEnabled(false);}}
    /**
     * A new generation or dimension resets everything, and the keys are recorded after the reset.
     * A new session only drops results and projection, keeping filters and the enabled flag.
     * Losing READY availability then resets an enabled lens.
     */
    public static void synchronize(){var state=CompanionClient.engine().state();String currentSession=state.snapshot()==null?"":state.snapshot().session();String currentDimension=Minecraft.m_91087_().f_91073_==null?"":Minecraft.m_91087_().f_91073_.m_46472_().m_135782_().toString();if(generation!=state.generation()||!dimension.equals(currentDimension)){reset();generation=state.generation();dimension=currentDimension;session=currentSession;}else if(!session.equals(currentSession)){revision++;preparedSnapshot=null;READY.set(null);actors=List.of();actions=List.of();clearProjection();session=currentSession;HistoricalOverlay.clearCaches();}if(state.availability()!=Models.Availability.READY&&enabled)reset();}
    /**
     * A result is adopted only if all four keys still match. The focused hotspot is re-found by
     * event_id, taken from the current focus or else from the client's focused evidence, so focus
     * survives rebuilds.
     */
    public static void tick(){synchronize();if(!enabled)return;Minecraft client=Minecraft.m_91087_();var state=CompanionClient.engine().state();var snapshot=state.snapshot();total=snapshot==null?0:snapshot.records().size();var ready=READY.getAndSet(null);if(ready!=null&&ready.generation==generation&&ready.session.equals(session)&&ready.revision==revision&&ready.dimension.equals(dimension)){String selected=focused==null?Models.string(CompanionClient.focusedEvidence(),"event_id"):Models.string(focused.event(),"event_id");actors=ready.actors;actions=ready.actions;events=ready.view.events();hotspots=ready.hotspots;ids=ready.ids;unknownLocations=ready.view.unknownLocations();unknownTimes=ready.view.unknownTimes();focused=hotspots.stream().filter(h->Models.string(h.event(),"event_id").equals(selected)).findFirst().orElse(null);}
        // Needs a player and a snapshot whose header source is "local". Moving 0.6 on x and 0.8 on
        // z gives 0.36+0.64=1.0 and counts as moved. Every value the worker reads is copied to a
        // local first. If the build throws, READY stays unset and working is still cleared.
        if(client.f_91074_==null||snapshot==null||!"local".equals(snapshot.header().get("source"))){clearProjection();return;}long now=System.currentTimeMillis();double x=client.f_91074_.m_20185_(),y=client.f_91074_.m_20186_(),z=client.f_91074_.m_20189_();boolean moved=Double.isNaN(lastX)||(x-lastX)*(x-lastX)+(y-lastY)*(y-lastY)+(z-lastZ)*(z-lastZ)>=1.0D;if(!working&&now-lastRefresh>=250&&(snapshot!=preparedSnapshot||moved||(timeIndex!=0&&now-lastAgeRefresh>=1_000))){working=true;lastRefresh=now;lastAgeRefresh=now;preparedSnapshot=snapshot;lastX=x;lastY=y;lastZ=z;var records=snapshot.records().values().stream().map(Models.EvidenceEvent::fields).toList();long taskGeneration=generation,taskRevision=revision;long age=AGES[timeIndex];String taskSession=session,taskDimension=dimension,taskActor=actor,taskAction=action;int taskRange=range;WORKER.execute(()->{try{var view=ActivityLens.build(records,taskDimension,x,y,z,taskActor,taskAction,taskRange,age,now);List<Option>optionsActor=ActivityLens.actors(records).stream().map(o->new Option(o.id(),o.label())).toList();List<Option>optionsAction=ActivityLens.actions(records).stream().map(o->new Option(o.id(),o.label())).toList();List<Hotspot>spots=view.hotspots().stream().map(h->new Hotspot(h.event(),h.count(),h.x(),h.y(),h.z(),h.title(),h.subtitle())).toList();var eventIds=new HashSet<String>();for(var event:view.events())eventIds.add(Models.string(event,"event_id"));READY.set(new Prepared(taskGeneration,taskSession,taskRevision,taskDimension,optionsActor,optionsAction,view,spots,Set.copyOf(eventIds)));}finally{working=false;}});}
        // Auto-focus runs only in activity mode while client.f_91080_ is null.
        if(autoFocus&&mode.equals("activity")&&client.f_91080_==null)aim(client);}
    /**
     * Skips spots closer than 0.15 or beyond range and divides the dot product by distance. The
     * highest value above 0.994 wins. If nothing qualifies, the previous focus is kept.
     */
    private static void aim(Minecraft client){Vec3 eye=client.f_91074_.m_146892_(),look=client.f_91074_.m_20252_(1);Hotspot best=null;double score=0.994;for(var spot:hotspots){double dx=spot.x()-eye.f_82479_,dy=spot.y()-eye.f_82480_,dz=spot.z()-eye.f_82481_,distance=Math.sqrt(dx*dx+dy*dy+dz*dz);if(distance<0.15||distance>range)continue;double dot=(dx*look.f_82479_+dy*look.f_82480_+dz*look.f_82481_)/distance;if(dot>score){score=dot;best=spot;}}if(best!=null&&best!=focused){focused=best;CompanionClient.setFocusedEvidence(best.event());}}
    /**
     * With no focus, delta +1 gives index -1+1=0, the first hotspot, and delta -1 with four
     * hotspots gives floorMod(-1,4)=3, the last. Manual cycling pins the focus by turning
     * autoFocus off.
     */
    public static void cycleFocus(int delta){if(hotspots.isEmpty())return;int index=focused==null?(delta<0?0:-1):hotspots.indexOf(focused);focused=hotspots.get(Math.floorMod(index+delta,hotspots.size()));autoFocus=false;CompanionClient.setFocusedEvidence(focused.event());}
    /**
     * Checks run in a fixed order so the first blocking reason is shown. Otherwise the message
     * reads like "12 / 40 received rows / 5 locations / local 32 blocks", followed by quality
     * flags and unlocated or excluded counts.
     */
    public static String scopeMessage(){if(!enabled)return "AR off / enable after checking server access";if(HistoricalOverlay.budgetSuppressed())return "Rendering paused by frame budget / reopen AR to retry at a lower cap";if(mode.equals("historical"))return HistoricalOverlay.previewScope();var snapshot=CompanionClient.engine().state().snapshot();if(snapshot==null)return "No snapshot / use Nearby to receive evidence first";if(!"local".equals(snapshot.header().get("source")))return "World binding unavailable / use a local Nearby search";var s=CompanionClient.engine().state();String quality=(snapshot.partial()?" / PARTIAL":"")+(s.incomplete()?" / INCOMPLETE":"")+(s.oldRows()?" / OLD":"")+(snapshot.failed()?" / FAILED":"");return visibleCount()+" / "+total+" received rows / "+hotspots.size()+" locations / local "+range+" blocks"+quality+(unknownLocations>0?" / "+unknownLocations+" unlocated":"")+(unknownTimes>0&&timeIndex!=0?" / "+unknownTimes+" times excluded":"");}
    /**
     * The panel is 132 high when a focused hotspot is shown in activity mode and 73 otherwise. Its
     * width is capped at 350, and the accent colour depends on the mode.
     */
    public static void hud(GuiGraphics context){Minecraft client=Minecraft.m_91087_();if(!enabled||client.f_91074_==null||client.f_91073_==null||client.f_91080_!=null)return;int width=Math.min(350,context.m_280182_()-16),height=focused!=null&&mode.equals("activity")?132:73,x=context.m_280182_()-width-8,y=8;int color=mode.equals("historical")?0xFFADA8FF:0xFF79DCF3;context.m_286007_(()->{context.m_280509_(x,y,x+width,y+height,0xE510202C);context.m_280509_(x,y,x+2,y+height,color);line(context,client,"HOLOGRAM LENS / "+(mode.equals("activity")?"RECEIVED ACTIVITY":"HISTORICAL PREVIEW"),x+10,y+8,width-20,color);line(context,client,scopeMessage(),x+10,y+24,width-20,0xFFC6D6E0);String filter=filterLabel(actors,actor,"All actors")+" / "+filterLabel(actions,action,"All actions")+" / "+timeWindow();line(context,client,mode.equals("activity")?filter:"Area overview within 64 blocks / ghosts within 32",x+10,y+38,width-20,0xFFA7BECF);if(focused!=null&&mode.equals("activity")){line(context,client,focused.title(),x+10,y+55,width-20,0xFFFFDEA3);line(context,client,Models.string(focused.event(),"object_id")+" / "+Models.string(focused.event(),"outcome"),x+10,y+69,width-20,0xFFE2ECF0);line(context,client,focused.subtitle()+" / "+EvidenceText.location(focused.event()),x+10,y+83,width-20,0xFFBACAD5);var capture=HistoricalOverlay.ghostEvidenceKind(focused.event());var fallback=HistoricalOverlay.ghostFallbackReason(focused.event());line(context,client,fallback.isBlank()?capture+" / "+HistoricalOverlay.ghostStateId(focused.event()):"Generic marker / "+fallback,x+10,y+97,width-20,0xFFA7BECF);line(context,client,(autoFocus?"Aim to focus":"Pinned location")+" / "+CompanionClient.AR_KEY.m_90863_().getString()+" filters & evidence",x+10,y+115,width-20,color);}else line(context,client,CompanionClient.AR_KEY.m_90863_().getString()+" tools / "+(mode.equals("activity")?"aim at a received marker":"received targets only; live blocks unchanged"),x+10,y+57,width-20,color);});}
    private static void line(GuiGraphics c,Minecraft client,String value,int x,int y,int width,int color){c.m_280056_(client.f_91062_,client.f_91062_.m_92834_(value,width),x,y,color,false);}
    /**
     * An empty id shows the "all" label, and an id missing from the options is shown as it stands.
     */
    private static String filterLabel(List<Option>options,String id,String all){if(id.isEmpty())return all;for(var option:options)if(option.id().equals(id))return option.label();return id;}
}
