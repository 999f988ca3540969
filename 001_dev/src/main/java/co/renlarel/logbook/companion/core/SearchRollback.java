/*
 * Drives the server through a fixed sequence, one call of tick at a time: select the scope's
 * minimum corner, wait for confirmation, select the maximum corner, check that the resulting area
 * equals the scope, then request a rewind preview. The fields step and pending carry progress
 * between ticks. A changed connection generation, dimension, corner or area stops the run with a
 * message. Once stopped or submitted, every later tick does nothing.
 */
package co.renlarel.logbook.companion.core;

import java.util.List;
import java.util.Map;

/** Low-level two-corner confirmation plus preview orchestration. */
public final class SearchRollback {
    private final ClientEngine engine; private final InvestigationScope.Rollback scope; private final long generation; private String pending="", message="";
    private String priorPlan;
    private int step; private boolean stopped, submitted;
    /**
     * The generation and the rewind plan are captured before any corner is sent, so later ticks
     * can detect a reconnect and callers can read the plan as it stood beforehand.
     */
    public SearchRollback(ClientEngine engine, InvestigationScope.Rollback scope){this.engine=engine;this.scope=scope;generation=engine.connectionGeneration();priorPlan=Models.string(engine.state().rewind(),"plan");}
    public void tick(String dimension){if(stopped||submitted)return; if(engine.connectionGeneration()!=generation||!scope.area().dimension().equals(dimension)){stop("Connection or dimension changed. Start a fresh preview.");return;}
        // While a corner request is outstanding, the tick just returns. Once answered, the rewind
        // state must echo that request id and show the requested corner. After the second corner,
        // the normalized area must also equal the scope.
        if(!pending.isEmpty()){if(engine.requestPending(pending))return; Map<String,Object> selection=engine.state().rewind(); if(!pending.equals(Models.string(selection,"selectionRequestId"))){stop("The server did not confirm the requested corner. Retry when ready.");return;} pending=""; if(!confirmed(selection,step==1?"first":"second",step==1?first():second())){stop("The server did not confirm the requested area. Retry when the connection is ready.");return;} if(step==2&&!SelectedArea.from(selection,dimension).filter(scope.area()::equals).isPresent()){stop("The selected area changed. Start a fresh preview.");return;}}
        // Later ticks re-verify earlier confirmations, so a selection changed elsewhere stops the
        // run instead of previewing the wrong area.
        if(step>=1&&!confirmed(engine.state().rewind(),"first",first())){stop("The first corner changed. Start a fresh preview.");return;}
        if(step==2&&!SelectedArea.from(engine.state().rewind(),dimension).filter(scope.area()::equals).isPresent()){stop("The selected area changed. Start a fresh preview.");return;}
        Models.Submission sent=step<2?engine.request("selection",Map.of("corner",step==0?"first":"second","position",step==0?first():second())):engine.rewindPreview(scope.query());
        // A deferred send (retryAfterMillis above zero) leaves step and pending untouched, so the
        // next tick repeats the same send. Any other refusal stops the run with the server's
        // message.
        if(sent.sent()){if(step==2){submitted=true;message="Preview requested. No blocks changed.";}else{step++;pending=sent.requestId();message="Confirming area corner "+step+" of 2…";}}else if(sent.retryAfterMillis()>0)message="Preparing preview…";else stop(sent.message());
    }
    private List<Integer> first(){var area=scope.area();return List.of(area.minX(),area.minY(),area.minZ());} private List<Integer> second(){var area=scope.area();return List.of(area.maxX(),area.maxY(),area.maxZ());}
    /**
     * Coordinates are compared as doubles, so a reported 10.0 matches an expected 10 but 10.5 does
     * not.
     */
    private boolean confirmed(Map<String,Object>selection,String corner,List<Integer>expected){if(!Boolean.TRUE.equals(selection.get("selectionConfirmed"))||!scope.area().dimension().equals(selection.get("dimension"))||!(selection.get(corner) instanceof List<?> actual)||actual.size()!=3)return false;for(int i=0;i<3;i++)if(!(actual.get(i) instanceof Number n)||n.doubleValue()!=expected.get(i))return false;return true;}
    private void stop(String reason){stopped=true;message=reason;} public void cancel(){stop("Preview preparation cancelled. No blocks changed.");}
    public boolean submitted(){return submitted;} public boolean stopped(){return stopped;} public String message(){return message;} public String priorPlan(){return priorPlan;}
}
