/*
 * Logs blocks placed through an external PlacementHandler class, targeted by name with @Pseudo and
 * require = 0. A HEAD injection on tryPlaceBlock snapshots two positions, the given pos and its
 * method_10093 neighbour on face. A RETURN injection pops the snapshot and records a
 * "carryon.block_place" event for each position whose state object changed. Snapshots sit on a
 * per-thread stack, so nested calls pair last-in, first-out.
 */
package co.renlarel.logbook.mixin;

import co.renlarel.logbook.core.IntegrationStatus;
import co.renlarel.logbook.server.CaptureHooks;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.function.BiFunction;

import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo @Mixin(targets = "tschipp/carryon/common/carry/PlacementHandler", remap = false) public class CarryPlacementHook {
	// [pos, before, pos, before]
	@Unique private static final ThreadLocal<ArrayDeque<Object[]>> logbook$contexts=ThreadLocal.withInitial(ArrayDeque::new);
	@Unique private static final ThreadLocal<Integer> logbook$depth=ThreadLocal.withInitial(()->0);
	@Inject(method = "tryPlaceBlock", at = @At("HEAD"), remap = false, require = 0) private static void logbook$before(class_3222 player, class_2338 pos, class_2350 face, BiFunction<class_2338,class_2680,Boolean> allowed, CallbackInfoReturnable<Boolean> ci){
		int depth=logbook$depth.get()+1;
		logbook$depth.set(depth);
		// Past depth 32 no context is pushed, and RETURN, reading the same depth, skips its pop.
		if(depth>32){IntegrationStatus.HOOKS.put("carryon.place","degraded: recursion/context limit");return;}
		// The context is pushed before any check, so each counted HEAD leaves an entry for RETURN.
		// When the server check fails, the slots stay null and RETURN skips the entry.
		Object[]context=new Object[4];logbook$contexts.get().push(context);
		// If a read throws, the catch clears slot 0 so RETURN drops the partly filled context.
		try{
			if(player.method_5682()==null||!player.method_5682().method_18854())return;
			class_2338 alt=pos.method_10093(face);
			context[0]=pos.method_10062();context[1]=player.method_37908().method_8320(pos);
			context[2]=alt;context[3]=player.method_37908().method_8320(alt);
		}catch(RuntimeException|LinkageError e){context[0]=null;CaptureHooks.failure(player,"carryon.place",e);}
	}
	@Inject(method = "tryPlaceBlock", at = @At("RETURN"), remap = false, require = 0) private static void logbook$after(class_3222 player, class_2338 pos, class_2350 face, BiFunction<class_2338,class_2680,Boolean> allowed, CallbackInfoReturnable<Boolean> ci) {
		int depth=logbook$depth.get();
		logbook$depth.set(Math.max(0,depth-1));
		// The clicked block and its neighbour on the clicked side are compared; each changed one is recorded.
		if(depth>32||logbook$contexts.get().isEmpty())return;Object[]context=logbook$contexts.get().pop();if(context[0]==null)return;
		try{boolean changed=false;
		// Each changed position is recorded as "completed" on a true return and "observed" on a
		// false one; the block name is taken from the after state.
		for(int i=0;i<4;i+=2){class_2338 target=(class_2338)context[i];class_2680 before=(class_2680)context[i+1],after=player.method_37908().method_8320(target);if(before!=after){changed=true;CaptureHooks.capture(player,"carryon.block_place",ci.getReturnValueZ()?"completed":"observed",class_243.method_24953(target),CaptureHooks.block(after),1L,"carryon:placement_handler",Map.of("before",CaptureHooks.state(before),"after",CaptureHooks.state(after),"return_value",Boolean.toString(ci.getReturnValueZ()),"evidence_limit","Only clicked and adjacent blocks inspected; carried contents not enumerated"));}}
		// When neither position changed but the handler returned true, one fallback event is
		// recorded at pos. Example: a true return where only the neighbour changed gives one event
		// at the neighbour and no fallback.
		if(!changed&&ci.getReturnValueZ())CaptureHooks.capture(player,"carryon.block_place","observed",class_243.method_24953(pos),"carryon:carried_block",1L,"carryon:placement_handler",Map.of("evidence_limit","Handler accepted; no changed block observed at the two candidate positions"));}
		catch(RuntimeException|LinkageError e){CaptureHooks.failure(player,"carryon.place",e);}
	}
}
