/*
 * Logs item movement in one slot of a class_1703 around method_7593. HEAD stores the slot stack's
 * item string and count, plus those of the method_34255 stack. RETURN compares them with the new
 * values and records a slot change, or a deposit or withdrawal when the two moves balance. The
 * context stack and depth counter belong to each instance, so nested calls on it pair last-in,
 * first-out.
 */
package co.renlarel.logbook.mixin;

import co.renlarel.logbook.core.IntegrationStatus;
import co.renlarel.logbook.server.CaptureHooks;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.class_1657;
import net.minecraft.class_1703;
import net.minecraft.class_1713;
import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_2371;
import net.minecraft.class_243;
import net.minecraft.class_2586;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1703.class)
public class ContainerHook {
	@Shadow @Final public class_2371<class_1735> field_7761;
	@Shadow public class_1799 method_34255(){throw new AssertionError();}
	/**
	 * Each context is [slot item, slot count, cursor item, cursor count]. A non-null slot 0 means
	 * all four were filled, because the catch clears slot 0 on any failure.
	 */
	@Unique private final ArrayDeque<Object[]> logbook$contexts=new ArrayDeque<>();
	@Unique private int logbook$depth;
	@Inject(method="method_7593(IILnet/minecraft/class_1713;Lnet/minecraft/class_1657;)V",at=@At("HEAD"))private void logbook$before(int id,int button,class_1713 type,class_1657 player,CallbackInfo ci){
		// Past depth 32 nothing is pushed, and RETURN, reading the same depth, pops nothing.
		if(++logbook$depth>32){IntegrationStatus.HOOKS.put("ContainerHook","degraded: recursion/context limit");return;}
		Object[]context=new Object[4];logbook$contexts.push(context);
		// Only class_3222 players with an id inside field_7761 are snapshotted; other calls leave
		// slot 0 null.
		try{if(player instanceof class_3222&&id>=0&&id<field_7761.size()){class_1799 stack=field_7761.get(id).method_7677(),cursor=method_34255();context[0]=CaptureHooks.item(stack);context[1]=stack.method_7947();context[2]=CaptureHooks.item(cursor);context[3]=cursor.method_7947();}}catch(RuntimeException|LinkageError e){context[0]=null;CaptureHooks.failure(player,"minecraft:screen_slot_click",e);}}
	@Inject(method="method_7593(IILnet/minecraft/class_1713;Lnet/minecraft/class_1657;)V",at=@At("RETURN"))private void logbook$after(int id,int button,class_1713 type,class_1657 player,CallbackInfo ci){
		int depth=logbook$depth;logbook$depth=Math.max(0,depth-1);
		if(depth>32||logbook$contexts.isEmpty())return;
		Object[]context=logbook$contexts.pop();
		// The entry is popped before these checks, so skipped calls still keep the stack paired.
		if(context[0]==null||!(player instanceof class_3222 serverPlayer)||id<0||id>=field_7761.size())return;
		try{
			String before=(String)context[0],cursorBefore=(String)context[2];int beforeCount=(Integer)context[1],cursorBeforeCount=(Integer)context[3];
			class_1799 after=field_7761.get(id).method_7677();String afterItem=CaptureHooks.item(after);
			// A call that leaves the slot's item string and count unchanged is not logged, even
			// when the cursor changed.
			if(before.equals(afterItem)&&beforeCount==after.method_7947())return;
			class_1799 cursor=method_34255();String cursorItem=CaptureHooks.item(cursor);
			int delta=after.method_7947()-beforeCount,cursorDelta=cursor.method_7947()-cursorBeforeCount;
			// When method_7960 is true for the new slot stack, the old item string names the moved
			// item.
			String item=after.method_7960()?before:afterItem,action="container.slot_change";String outcome="observed";
			// A pickup click whose slot and cursor changes balance on a non-player inventory is a deposit or withdrawal.
			boolean stable=before.equals(afterItem)||beforeCount==0||after.method_7960(),cursorStable=cursorBefore.equals(cursorItem)||cursorBeforeCount==0||cursor.method_7960();String cursorObject=cursor.method_7960()?cursorBefore:cursorItem;
			// Example: the slot count goes 0 to 16 and the cursor count 16 to 0 for the same item,
			// with method_7960 true for the cursor afterwards. Then delta is 16 and cursorDelta is
			// -16; they balance, giving container.deposit with quantity 16. Slots whose field_7871
			// is the player's own method_31548 never qualify.
			if(type==class_1713.field_7790&&field_7761.get(id).field_7871!=player.method_31548()&&stable&&cursorStable&&item.equals(cursorObject)&&delta==-cursorDelta&&delta!=0){
				action=delta>0?"container.deposit":"container.withdraw";outcome="completed";}
			// The position is the block entity's position when the slot's field_7871 is a
			// class_2586; otherwise it is the player's method_19538.
			class_243 pos=player.method_19538();String location="player position; container location unavailable";if(field_7761.get(id).field_7871 instanceof class_2586 blockEntity){pos=class_243.method_24953(blockEntity.method_11016());location="container block";}
			// LinkedHashMap keeps the metadata keys in insertion order, and screen_class is the
			// runtime class of this instance.
			Map<String,String> meta=new LinkedHashMap<>();meta.put("slot",Integer.toString(id));meta.put("click",type.name());meta.put("before_item",before);meta.put("before_count",Integer.toString(beforeCount));meta.put("after_item",afterItem);meta.put("after_count",Integer.toString(after.method_7947()));meta.put("cursor_before",cursorBefore+" x"+cursorBeforeCount);meta.put("cursor_after",cursorItem+" x"+cursor.method_7947());meta.put("location_kind",location);meta.put("screen_class",getClass().getName());meta.put("evidence_limit",outcome.equals("completed")?"Balanced selected-container-slot/cursor movement by registry ID. Components not compared; not a whole-inventory snapshot.":"Selected slot observation; no proven destination. Other slots or remote network may differ.");CaptureHooks.capture(serverPlayer,action,outcome,pos,item,Math.abs(delta),"minecraft:screen_slot_click",meta);
		}catch(RuntimeException|LinkageError e){CaptureHooks.failure(player,"minecraft:screen_slot_click",e);}
	}
}
